package com.gmail.g30310.HachuDen01;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Test
	public void everyScreenStarts() {
		for (Class<? extends Activity> c : new Class[] {HelpActivity.class, HachuDen01.class, ConfigActivity.class,
				ConfigActivity0.class, OnlineBackupActivity.class, PermissionActivity.class, FirstActivity.class}) {
			Activity a = Robolectric.buildActivity(c).setup().get();
			assertNotNull(c.getName(), a);
		}
	}
}
