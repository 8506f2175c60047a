/*
 * Robolectric tests of backup and restore, driven as a user would. SetAlarm, started from the
 * launcher, opens Activity_BackupRestore, whose buttons open DirectoryPicker for a folder or file,
 * and the picker's result is handed back by hand. The tests check the backup file, the restored
 * rows and their scheduling, the refusal of a file that is not a backup, and what the picker lists
 * under each extra.
 */
package com.fennobex.svegliaparlante;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import com.fennobex.svegliaparlante.backup.DirectoryPicker;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
	private final File root = Environment.getExternalStorageDirectory();
	private final AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
	private final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

	private AlarmNoPro store(String text, int hour, int year) {
		AlarmNoPro a = new AlarmNoPro(RuntimeEnvironment.getApplication());
		a.text = text;
		a.hour = hour;
		a.year = year;
		// A year of -1 marks an undated alarm, so month and day follow it; otherwise both are 1.
		a.month = a.dayofmonth = year == -1 ? -1 : 1;
		a.label = text + "!";
		// Setting pitch, label and weather too makes the getValues comparisons cover more than
		// text and time.
		a.pitch = 1.5f;
		a.weather = true;
		a.id = (int) ContentUris.parseId(cr.insert(AlarmProvider.CONTENT_URI, a.getValues()));
		return a;
	}

	private static SetAlarm launcher() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), SetAlarm.class);
		return Robolectric.buildActivity(SetAlarm.class, main).setup().get();
	}

	private static Activity_BackupRestore openFromLauncher() {
		SetAlarm s = launcher();
		PreferenceScreen ps = s.getPreferenceScreen();
		// The second preference group holds the entry titled Backup and restore; every entry with
		// that title is clicked.
		PreferenceGroup g = (PreferenceGroup) ps.getPreference(1);
		for (int i = 0; i < g.getPreferenceCount(); i++) {
			if ("Backup and restore".equals(g.getPreference(i).getTitle())) g.getPreference(i).performClick(ps);
		}
		Intent i = shadowOf(s).getNextStartedActivity();
		return Robolectric.buildActivity(Activity_BackupRestore.class, i).setup().get();
	}

	/** Opens the picker parent asked for, taps names in turn (a folder opens a nested picker), chooses, returns up. */
	private static DirectoryPicker pick(Activity parent, String... names) {
		// Takes the pending request and clears the queue, so the next call looks up a nested
		// picker's request on that picker rather than here.
		IntentForResult req = shadowOf(parent).getNextStartedActivityForResult();
		shadowOf(parent).clearNextStartedActivities();
		DirectoryPicker p = Robolectric.buildActivity(DirectoryPicker.class, req.intent).setup().get();
		if (names.length > 0) {
			// Items must be populated before a click by text can find them.
			shadowOf(p.getListView()).populateItems();
			shadowOf(p.getListView()).clickFirstItemContainingText(names[0]);
		}
		// Tapping a folder starts a nested picker for result, which gets the remaining names.
		// Otherwise the current folder is chosen with the button.
		if (shadowOf(p).peekNextStartedActivityForResult() != null) {
			pick(p, Arrays.copyOfRange(names, 1, names.length));
		} else {
			p.findViewById(R.id.btnChoose).performClick();
		}
		// The result reaches the parent only if the picker finished; a picker left open, as in the
		// restore-without-a-tap case, delivers nothing.
		if (p.isFinishing()) shadowOf(parent).callOnActivityResult(req.requestCode, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		return p;
	}

	private static List<String> listed(DirectoryPicker p) {
		ListAdapter ad = p.getListAdapter();
		List<String> l = new ArrayList<>();
		for (int i = 0; i < ad.getCount(); i++) l.add(((File) ad.getItem(i)).getName());
		return l;
	}

	@Test
	public void backupThenRestoreThroughPickerBringsAlarmsBack() throws Exception {
		AlarmNoPro a = store("First", 7, 2099), b = store("Second", 8, 2000);
		new File(root, "bk").mkdir();
		Activity_BackupRestore br = openFromLauncher();
		br.findViewById(R.id.btnBackup).performClick();
		pick(br, "bk");
		File f = new File(root, "bk/" + Activity_BackupRestore.BACKUP_FILE);
		assertEquals("Backup saved to " + f.getPath(), ShadowToast.getTextOfLatestToast());
		assertTrue(f.isFile());
		// All rows are deleted and another alarm is scheduled first, so the checks below show
		// restore replaces both table and schedule rather than merging.
		cr.delete(AlarmProvider.CONTENT_URI, null, null);
		assertNull(AlarmsPro.getAlarm(cr, a.id));
		AlarmsPro.enableAlert(br, store("Replaced", 9, -1), System.currentTimeMillis() + 60000);
		br.findViewById(R.id.btnRestore).performClick();
		pick(br, "bk", Activity_BackupRestore.BACKUP_FILE);
		assertEquals("Alarms restored", ShadowToast.getTextOfLatestToast());
		// only the restored alarm still to come is scheduled, at its date and time
		List<ScheduledAlarm> scheduled = shadowOf(am).getScheduledAlarms();
		assertEquals(1, scheduled.size());
		assertEquals(a.id, shadowOf(scheduled.get(0).operation).getSavedIntent().getIntExtra("alarm_id", -1));
		// Month 1 in GregorianCalendar is February, matching store's month of 1. b, dated 2000, is
		// in the past and not scheduled.
		assertEquals(new GregorianCalendar(2099, 1, 1, 7, a.minutes).getTimeInMillis(), scheduled.get(0).triggerAtTime);
		assertNotNull("status icon", shadowOf(nm).getNotification(0));
		assertEquals(a.getValues(), AlarmsPro.getAlarm(cr, a.id).getValues());
		assertEquals(b.getValues(), AlarmsPro.getAlarm(cr, b.id).getValues());
		// The launcher summary shows the restored alarm's phrase.
		assertEquals("First", launcher().findPreference("phrase").getSummary());
	}

	@Test
	public void restoreOfFileThatIsNoBackupChangesNothing() throws Exception {
		AlarmNoPro a = store("Kept", 9, -1);
		File txt = new File(root, "notes.txt");
		try (FileWriter w = new FileWriter(txt)) {
			w.write("not a database\n");
		}
		Activity_BackupRestore br = openFromLauncher();
		br.findViewById(R.id.btnRestore).performClick();
		pick(br, "notes.txt");
		// A file that fails to restore as a backup leaves the existing row unchanged.
		assertEquals("Could not restore from " + txt.getPath(), ShadowToast.getTextOfLatestToast());
		assertEquals(a.getValues(), AlarmsPro.getAlarm(cr, a.id).getValues());
	}

	@Test
	public void pickerListsFoldersOnlyOrFilesHidesHiddenAndReturnsTappedFileOrFolder() throws Exception {
		new File(root, "dir").mkdir();
		new File(root, ".hid").mkdir();
		new File(root, "b.txt").createNewFile();
		new File(root, ".g").createNewFile();
		Activity_BackupRestore br = openFromLauncher();
		br.findViewById(R.id.btnBackup).performClick();
		DirectoryPicker p = pick(br);
		// Backup mode lists folders only and hides dot names. Choosing without a tap returns the
		// folder shown, the storage root.
		assertEquals(Arrays.asList("dir"), listed(p));
		assertEquals(root.getAbsolutePath(), shadowOf(p).getResultIntent().getStringExtra(DirectoryPicker.CHOSEN_DIRECTORY));
		br.findViewById(R.id.btnRestore).performClick();
		p = pick(br);
		// Restore mode lists files too, sorted by name. Without a tap the picker stays open and
		// shows a dialog instead of returning.
		assertEquals(Arrays.asList("b.txt", "dir", Activity_BackupRestore.BACKUP_FILE), listed(p));
		assertFalse(p.isFinishing());
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		br.findViewById(R.id.btnRestore).performClick();
		p = pick(br, "b.txt");
		assertEquals(root.getAbsolutePath() + "/b.txt", shadowOf(p).getResultIntent().getStringExtra(DirectoryPicker.CHOSEN_DIRECTORY));
		// SHOW_HIDDEN with files allowed shows dot-named files and folders as well.
		Intent hidden = new Intent().putExtra(DirectoryPicker.SHOW_HIDDEN, true).putExtra(DirectoryPicker.ONLY_DIRS, false);
		p = Robolectric.buildActivity(DirectoryPicker.class, hidden).setup().get();
		assertEquals(Arrays.asList(".g", ".hid", "b.txt", "dir", Activity_BackupRestore.BACKUP_FILE), listed(p));
		// an extension asked for: only files with it, and folders, which hand it on
		Intent txt = new Intent().putExtra(DirectoryPicker.ONLY_DIRS, false).putExtra(DirectoryPicker.EXT_FILTER, ".TXT");
		p = Robolectric.buildActivity(DirectoryPicker.class, txt).setup().get();
		assertEquals(Arrays.asList("b.txt", "dir"), listed(p));
		shadowOf(p.getListView()).populateItems();
		shadowOf(p.getListView()).clickFirstItemContainingText("dir");
		// The extension filter matches regardless of case and is passed on to the picker that a
		// folder tap starts.
		assertEquals(".TXT", shadowOf(p).getNextStartedActivityForResult().intent.getStringExtra(DirectoryPicker.EXT_FILTER));
	}
}
