/*
 * Checks the permission gate under Robolectric. Started with neither storage permission nor the
 * battery exemption, the game and settings screens finish at once and start PermissionActivity,
 * passing their own class name as the screen to return to. PermissionActivity then shows two
 * unchecked rows and a disabled OK button, and each row asks for its setting when tapped. After
 * Host.grant() and a pause and resume, both rows show checked and OK is enabled; OK starts the
 * named screen again and closes the permission screen.
 */
package com.gmail.g30310.HachuDen01;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
	/**
	 * Returns the drawable resource the ImageView with this id was built from, so a checkmark's
	 * state can be compared with R.drawable ids; the Robolectric shadow records that id, which a
	 * plain Drawable does not expose.
	 */
	static int image(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void missingPermissionLeadsToPermissionScreenAndBack() {
		Host.device();
		// Both screens must redirect the same way; the return class name carried in the extra is
		// what PermissionActivity later starts when OK is pressed.
		for (Class<? extends Activity> c : new Class[] {HachuDen01.class, ConfigActivity.class}) {
			Activity screen = Robolectric.buildActivity(c).create().get();
			assertTrue(screen.isFinishing());
			Intent asked = shadowOf(screen).getNextStartedActivity();
			assertEquals(PermissionActivity.class.getName(), asked.getComponent().getClassName());
			assertEquals(c.getName(), asked.getStringExtra(PermissionActivity.RETURN_CLASSNAME_KEY));
		}

		Intent intent = new Intent(Host.app(), PermissionActivity.class).putExtra(PermissionActivity.RETURN_CLASSNAME_KEY, HachuDen01.class.getName());
		// setup() runs create, start and resume, so the rows already show the ungranted state when
		// they are read.
		ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class, intent).setup();
		PermissionActivity p = controller.get();
		assertEquals(R.drawable.checkmark_unchecked, image(p, R.id.permission_checkbox_key));
		assertEquals(R.drawable.checkmark_unchecked, image(p, R.id.battery_opt_checkbox_key));
		assertFalse(p.findViewById(R.id.ok_key).isEnabled());

		// each row asks for its setting
		p.findViewById(R.id.permission_key).performClick();
		// The storage row requests WRITE_EXTERNAL_STORAGE under the screen's own request code, and
		// the battery row starts the system exemption request aimed at this package.
		ShadowActivity.PermissionsRequest request = shadowOf(p).getLastRequestedPermission();
		assertEquals(PermissionActivity.REQUEST_CODE_PERMISSION, request.requestCode);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		p.findViewById(R.id.battery_opt_key).performClick();
		Intent exemption = shadowOf(p).getNextStartedActivity();
		assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", exemption.getAction());
		assertEquals("package:" + p.getPackageName(), exemption.getDataString());

		// the user grants both, and the screen follows on resume
		Host.grant();
		// The rows are refreshed on resume, so granting alone is not enough; pausing and resuming
		// mirrors the user coming back from the system dialogs.
		controller.pause().resume();
		assertEquals(R.drawable.checkmark_checked, image(p, R.id.permission_checkbox_key));
		assertEquals(R.drawable.checkmark_checked, image(p, R.id.battery_opt_checkbox_key));
		assertTrue(p.findViewById(R.id.ok_key).isEnabled());
		p.findViewById(R.id.ok_key).performClick();
		assertEquals(HachuDen01.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		assertTrue(p.isFinishing());
		// With both granted, the static check returns true for a game activity that was never
		// created, so no redirect is needed.
		assertTrue(PermissionActivity.CheckAndRequestPermissions(Robolectric.buildActivity(HachuDen01.class).get()));
	}
}
