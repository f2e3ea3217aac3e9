/*
 * Checks the battery widgets with real pixels. Widgets of each provider class are created on the
 * shadow AppWidgetManager and WidgetService is started. Battery, update, ringer and tap events are
 * then sent, and single pixels of each widget's bitmap are compared with the named colours, or the
 * prefs and started intents are checked. setUp resets the service's static last-reading fields,
 * which otherwise carry over between tests and could make a reading count as a repeat.
 */
package com.gmail.g30310.HachuDen01;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.gmail.g30310.HachuDen01.HachuDenProvider.WidgetService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The widgets draw real pixels: the placeholder meter is green, charging orange, charged teal. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WidgetTest.Launcher.class)
public class WidgetTest {
	/** The home screen: applies an update by provider to each of its widgets (Robolectric's shadow lacks it). */
	@Implements(AppWidgetManager.class)
	public static class Launcher extends ShadowAppWidgetManager {
		/**
		 * Looks up every widget id of that provider and applies the views to each one through the
		 * id-based overload, which the shadow supports.
		 */
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/**
	 * Opaque ARGB colours compared with single pixels; WHITE and CYAN show the edge setting, and
	 * MAGENTA is used as the percent colour.
	 */
	static final int GREEN = 0xff28aa3c, ORANGE = 0xfff09614, TEAL = 0xff14a0c8, WHITE = 0xffffffff, CYAN = 0xff00ffff, MAGENTA = 0xffff00ff;
	SharedPreferences prefs;
	ShadowAppWidgetManager widgets;

	@Before
	public void setUp() {
		Host.device();
		prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
		widgets = shadowOf(AppWidgetManager.getInstance(Host.app()));
		// These statics persist across tests in one JVM. -1 in mPercent and mStatus matches no
		// reading a test sends, so the first battery event is not taken as a repeat.
		HachuDenProvider.mReqStartService = true;
		WidgetService.mPercent = -1;
		WidgetService.mStatus = -1;
	}

	/** The device reports its battery (a sticky broadcast, as Android sends it). */
	static void battery(int level, int status) {
		// Sticky, so a receiver registered later still gets the latest reading. Scale 100 makes
		// level a percentage, and temperature 250 is in tenths of a degree, 25.0. The idle lets
		// the receivers run before the caller checks pixels.
		Host.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100)
				.putExtra("status", status).putExtra("temperature", 250));
		Host.idle();
	}

	static void broadcast(String action) {
		Host.app().sendBroadcast(new Intent(action));
		Host.idle();
	}

	Bitmap picture(int widget) {
		// Reads the ImageView from the views last applied to that widget; the service draws into a
		// bitmap, hence the BitmapDrawable cast.
		ImageView image = (ImageView) widgets.getViewFor(widget).findViewById(R.id.ImageView);
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	/**
	 * Scans every pixel and returns true on the first exact match, so shades close to the colour
	 * do not count.
	 */
	static boolean has(Bitmap b, int color) {
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				if (b.getPixel(x, y) == color) return true;
		return false;
	}

	@Test
	public void widgetsStartTheServiceAndAskForRedraws() {
		// Creating a widget starts the service. A first onUpdate starts it too, and a second
		// onUpdate broadcasts ACTION_UPDATE instead.
		widgets.createWidget(WidgetProvider2x2.class, R.layout.appwidget2x2);
		assertEquals(WidgetService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
		HachuDenProvider provider = new HachuDenProvider();
		provider.onUpdate(Host.app(), AppWidgetManager.getInstance(Host.app()), new int[] {1});
		assertEquals(WidgetService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
		provider.onUpdate(Host.app(), AppWidgetManager.getInstance(Host.app()), new int[] {1});
		assertEquals(HachuDen01.ACTION_UPDATE, shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());
		shadowOf(Host.app()).clearBroadcastIntents();
		// Each provider answers the ready action with one ACTION_UPDATE, giving two broadcasts
		// after the clear.
		provider.onReceive(Host.app(), new Intent("com.example.planet.ACTION_READY"));
		new WidgetProvider1x1().onReceive(Host.app(), new Intent("com.example.planet.ACTION_READY"));
		assertEquals(2, shadowOf(Host.app()).getBroadcastIntents().size());
		assertEquals(HachuDen01.ACTION_UPDATE, shadowOf(Host.app()).getBroadcastIntents().get(1).getAction());
	}

	@Test
	public void batteryEventsRedrawAllFiveWidgetsAsTheServiceDecides() {
		prefs.edit().putBoolean("percent", false).commit();
		Class<?>[] providers = {HachuDenProvider.class, WidgetProvider1x1.class, WidgetProvider2x1.class, WidgetProvider2x2.class, WidgetProvider3x3.class};
		int[] layouts = {R.layout.appwidget, R.layout.appwidget1, R.layout.appwidget2, R.layout.appwidget2x2, R.layout.appwidget3x3};
		int[] ids = new int[5];
		for (int i = 0; i < 5; i++) {
			@SuppressWarnings("unchecked")
			Class<? extends android.appwidget.AppWidgetProvider> c = (Class<? extends android.appwidget.AppWidgetProvider>) providers[i];
			ids[i] = widgets.createWidget(c, layouts[i]);
		}
		// The service is created after all five widgets exist, then one discharging reading of 57%
		// is sent.
		Robolectric.buildService(WidgetService.class).create();
		battery(57, BatteryManager.BATTERY_STATUS_DISCHARGING);
		for (int i = 0; i < 5; i++) {
			// At 57% the green meter covers the sampled point at y 100 but not the one at y 50 in
			// every layout; at 80% further down, it reaches y 40 in the 1x1 layout.
			assertEquals(GREEN, picture(ids[i]).getPixel(60, 100));
			assertNotEquals(GREEN, picture(ids[i]).getPixel(60, 50));
		}

		// the same reading is skipped; UPDATE and USER_PRESENT always redraw
		prefs.edit().putString("edge", "blue").commit();
		// The same 57% reading again: the edge change to blue is not drawn, so the pixel at (34,
		// 100) stays white until ACTION_UPDATE turns it cyan.
		battery(57, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals(WHITE, picture(ids[3]).getPixel(34, 100));
		broadcast(HachuDen01.ACTION_UPDATE);
		assertEquals(CYAN, picture(ids[3]).getPixel(34, 100));
		prefs.edit().putString("edge", "none").commit();
		// USER_PRESENT redraws too, picking up edge none.
		broadcast(Intent.ACTION_USER_PRESENT);
		assertNotEquals(CYAN, picture(ids[3]).getPixel(34, 100));
		battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals(GREEN, picture(ids[1]).getPixel(60, 40));
	}

	@Test
	public void pictureFollowsTheSettings() {
		int id = widgets.createWidget(WidgetProvider2x1.class, R.layout.appwidget2);
		Robolectric.buildService(WidgetService.class).create();
		// With temperature 0 and percent off, magenta must not appear anywhere, and the background
		// pixel at (60, 30) is 0x60000000.
		prefs.edit().putBoolean("percent", false).putString("temperature", "0").putInt("percent_color", MAGENTA).commit();
		battery(57, BatteryManager.BATTERY_STATUS_DISCHARGING);
		Bitmap plain = picture(id);
		assertEquals(0x60000000, plain.getPixel(60, 30));
		assertEquals(WHITE, plain.getPixel(34, 100));
		assertFalse(has(plain, MAGENTA));

		// bg off makes that pixel fully transparent (0), and percent on draws magenta somewhere in
		// the picture.
		prefs.edit().putBoolean("bg", false).putBoolean("percent", true).commit();
		broadcast(HachuDen01.ACTION_UPDATE);
		assertEquals(0, picture(id).getPixel(60, 30));
		assertTrue(has(picture(id), MAGENTA));

		// temperature: none, Celsius and Kelvin draw differently
		prefs.edit().putBoolean("percent", false).putString("temperature", "1").commit();
		broadcast(HachuDen01.ACTION_UPDATE);
		Bitmap celsius = picture(id);
		assertTrue(has(celsius, MAGENTA));
		prefs.edit().putString("temperature", "3").commit();
		broadcast(HachuDen01.ACTION_UPDATE);
		assertFalse(celsius.sameAs(picture(id)));

		// charging and charged, unless the charging setting is off
		battery(50, BatteryManager.BATTERY_STATUS_CHARGING);
		// Charging turns the meter pixel orange and full turns it teal; with charging off, the
		// same full reading is drawn green again.
		assertEquals(ORANGE, picture(id).getPixel(60, 100));
		battery(100, BatteryManager.BATTERY_STATUS_FULL);
		assertEquals(TEAL, picture(id).getPixel(60, 100));
		prefs.edit().putBoolean("charging", false).commit();
		broadcast(HachuDen01.ACTION_UPDATE);
		assertEquals(GREEN, picture(id).getPixel(60, 100));
	}

	@Test
	public void tapOpensFirstQuestionThenGameOrSettings() {
		Robolectric.buildService(WidgetService.class).create();
		battery(57, BatteryManager.BATTERY_STATUS_DISCHARGING);
		Intent tap = new Intent(Host.app(), WidgetService.class).setAction(HachuDen01.ACTION_BTNCLICK);
		// The tap's PendingIntent must already exist after the service's first draw; with
		// FLAG_NO_CREATE, getService returns null otherwise.
		assertNotNull(PendingIntent.getService(Host.app(), 0, tap, PendingIntent.FLAG_NO_CREATE));

		WidgetService service = Robolectric.buildService(WidgetService.class, tap).create().get();
		// onStart is called directly with rising start ids, and each tap chooses its target from
		// the prefs at that moment. No recorded version opens the first-run question, a recorded
		// version opens the game, and sphere off opens the settings.
		service.onStart(tap, 1);
		assertEquals(FirstActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
		prefs.edit().putString("sphere_alert_ver", "1.5.6").commit();
		service.onStart(tap, 2);
		assertEquals(HachuDen01.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
		prefs.edit().putBoolean("sphere", false).commit();
		service.onStart(tap, 3);
		assertEquals(ConfigActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void ringerChangesReachTheGameSound() {
		Robolectric.buildService(WidgetService.class).create();
		// The serial is read first because its static value carries over from earlier tests, so
		// only the increase by one is checked.
		int serial = WidgetService.mMannerModeSerial;
		AudioManager audio = (AudioManager) Host.app().getSystemService(android.content.Context.AUDIO_SERVICE);
		// Vibrate stores manner_mode true and bumps the serial; switching back to normal stores
		// false.
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		broadcast(AudioManager.RINGER_MODE_CHANGED_ACTION);
		assertTrue(prefs.getBoolean("manner_mode", false));
		assertEquals(serial + 1, WidgetService.mMannerModeSerial);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		broadcast(AudioManager.RINGER_MODE_CHANGED_ACTION);
		assertFalse(prefs.getBoolean("manner_mode", true));
	}
}
