/*
 * Checks that launching the app's launcher intent on a fresh install opens IntroActivityAdd with
 * the intro text shown.
 */
package com.bravotro.android.ipinfodetective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.AppRunner;
import standin.Device;

@RunWith(AppRunner.class)
public class StartTest {

	@Test
	public void firstLaunchReachesTheIntroSlides() {
		Context app = RuntimeEnvironment.getApplication();
		// Device.start returns the activity on top once the launch settles.
		Activity top = Device.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

		assertTrue(top instanceof IntroActivityAdd);
		assertTrue(Device.texts(top.getWindow().getDecorView()).contains(app.getString(R.string.eq_info_at_fingertips)));
	}
}
