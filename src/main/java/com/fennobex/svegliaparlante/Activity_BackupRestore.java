package com.fennobex.svegliaparlante;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.fennobex.svegliaparlante.backup.DirectoryPicker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Backs the stored alarms up into a folder chosen with DirectoryPicker, or restores them from a
 * backup file chosen with it and schedules them.
 */
public class Activity_BackupRestore extends Activity {

	/** The name of the backup in the chosen folder. */
	public static final String BACKUP_FILE = "svegliaparlante_alarms.db";
	private static final int REQUEST_BACKUP = 1;
	private static final int REQUEST_RESTORE = 2;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.backup_restore);

		findViewById(R.id.btnBackup).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Activity_BackupRestore.this, DirectoryPicker.class);
				intent.putExtra(DirectoryPicker.ONLY_DIRS, true);
				startActivityForResult(intent, REQUEST_BACKUP);
			}
		});
		findViewById(R.id.btnRestore).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Activity_BackupRestore.this, DirectoryPicker.class);
				intent.putExtra(DirectoryPicker.ONLY_DIRS, false);
				intent.putExtra(DirectoryPicker.RETURN_FILE_ONLY, true);
				startActivityForResult(intent, REQUEST_RESTORE);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		String path = data.getStringExtra(DirectoryPicker.CHOSEN_DIRECTORY);
		String message;
		if (requestCode == REQUEST_BACKUP) {
			path = new File(path, BACKUP_FILE).getPath();
			message = call("backup", path) ? getString(R.string.backup_done, path)
					: getString(R.string.backup_failed);
		} else {
			message = restore(path) ? getString(R.string.restore_done)
					: getString(R.string.restore_failed, path);
		}
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Replaces the alarms by those of the backup at path. Then the schedules of the alarms stored
	 * before are cancelled, each restored alarm whose next time is still to come is scheduled at
	 * that time, and the status icon shows when any was. False when the restore failed.
	 */
	private boolean restore(String path) {
		Cursor c = getContentResolver().query(AlarmProvider.CONTENT_URI, new String[] { AlarmProvider._ID },
				null, null, null);
		List<Integer> before = new ArrayList<Integer>();
		while (c.moveToNext()) {
			before.add(c.getInt(0));
		}
		c.close();
		if (!call("restore", path)) {
			return false;
		}
		for (int id : before) {
			AlarmsPro.disableAlert(this, id);
		}
		int scheduled = 0;
		c = getContentResolver().query(AlarmProvider.CONTENT_URI, null, null, null, null);
		while (c.moveToNext()) {
			AlarmNoPro alarm = new AlarmNoPro(c);
			long at = AlarmsPro.nextTime(alarm).getTimeInMillis();
			if (at > System.currentTimeMillis()) {
				AlarmsPro.enableAlert(this, alarm, at);
				scheduled++;
			}
		}
		c.close();
		AlarmsPro.initMyStatusBarIcon(this, scheduled > 0, scheduled);
		return true;
	}

	private boolean call(String method, String path) {
		return getContentResolver().call(AlarmProvider.CONTENT_URI, method, path, null) != null;
	}
}
