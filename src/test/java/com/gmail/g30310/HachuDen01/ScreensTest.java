/*
 * Smoke tests for the app's screens, with storage access granted before each test and storage
 * cleaned after it. Every listed activity must get through setup without finishing. The game must
 * write its save file on pause and count on from an existing save. The game-info screen must
 * return the level, the count and the raw save text as result extras, or zeros and an empty text
 * when no save exists.
 */
package com.gmail.g30310.HachuDen01;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Before
	public void setUp() {
		Host.grant();
	}

	@After
	public void tearDown() {
		Host.cleanStorage();
	}

	@Test
	public void everyScreenStarts() {
		// PermissionActivity is in this list as well; with everything granted it must stay open
		// rather than finishing.
		for (Class<? extends Activity> c : new Class[] {HelpActivity.class, FirstActivity.class, HachuDen01.class,
				ConfigActivity.class, ConfigActivity0.class, OnlineBackupActivity.class, PermissionActivity.class}) {
			Activity a = Robolectric.buildActivity(c).setup().get();
			assertFalse(c.getName(), a.isFinishing());
		}
	}

	@Test
	public void engineSavesOnPauseAndLoadsOnSurfaceCreated() throws Exception {
		File save = new File(GamedataManager.GetLocalPath(Host.app()));
		// Deleting the save first makes the first save start from the initial counters rather than
		// from a file left by another test.
		save.delete();
		HachuDen01 game = Robolectric.buildActivity(HachuDen01.class).setup().get();
		// The surface callback is called directly because no GL thread runs under Robolectric; the
		// test relies on the save being read at this point.
		game.glView.onSurfaceCreated(Host.gl(), null);
		game.onPause();
		assertEquals("lv=1\nct=1\nserial=1\n", new String(java.nio.file.Files.readAllBytes(save.toPath())));

		// a new start loads that save: the next save counts on from it
		HachuDen01 again = Robolectric.buildActivity(HachuDen01.class).setup().get();
		again.glView.onSurfaceCreated(Host.gl(), null);
		again.onPause();
		// ct and serial have each gone from 1 to 2 while lv stayed at 1, which shows the first
		// save was read back and then incremented.
		assertEquals("lv=1\nct=2\nserial=2\n", new String(java.nio.file.Files.readAllBytes(save.toPath())));
	}

	@Test
	public void gameInfoAnswersFromTheSaveFile() throws Exception {
		File save = new File(GamedataManager.GetLocalPath(Host.app()));
		save.delete();
		// With no save file the result is still RESULT_OK, with both counters "0" and an empty
		// result text.
		Activity none = Robolectric.buildActivity(GameInfoActivity.class).setup().get();
		Intent empty = shadowOf(none).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(none).getResultCode());
		assertEquals("0", empty.getStringExtra("lv"));
		assertEquals("0", empty.getStringExtra("ct"));
		assertEquals("", empty.getStringExtra("result"));

		java.nio.file.Files.write(save.toPath(), "lv=1\nct=7\nserial=3\n".getBytes());
		Activity a = Robolectric.buildActivity(GameInfoActivity.class).setup().get();
		Intent info = shadowOf(a).getResultIntent();
		assertEquals("1", info.getStringExtra("lv"));
		assertEquals("7", info.getStringExtra("ct"));
		assertEquals("lv=1\nct=7\nserial=3\n", info.getStringExtra("result"));
		assertTrue(a.isFinishing());
	}
}
