package com.fennobex.svegliaparlante;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherShowsNewAlarmAndSettings() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.fennobex.svegliaparlante");
		ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		assertEquals(SetAlarm.class.getName(), ri.activityInfo.name);
		SetAlarm a = Robolectric.buildActivity(SetAlarm.class, main).setup().get();
		print(a.getPreferenceScreen(), "");
	}

	static void print(PreferenceGroup g, String indent) {
		for (int i = 0; i < g.getPreferenceCount(); i++) {
			Preference p = g.getPreference(i);
			System.out.println(indent + p.getTitle() + ": " + p.getSummary());
			if (p instanceof PreferenceGroup) print((PreferenceGroup) p, indent + "  ");
		}
	}
}
