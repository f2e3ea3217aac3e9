/*
 * Drives the settings-related screens through their clicks and dialogs, then checks what ends up
 * in the default SharedPreferences, in started intents, in toasts and in files. Each test starts
 * with storage granted and the prefs handle taken from the application, and storage is cleaned
 * afterwards. The helpers find the dialog currently shown by a support DialogFragment, read an
 * ImageView's drawable resource or a TextView's text, and register a package that the screens then
 * treat as the 3D app being installed. The tests cover the help page, the first-run question,
 * ConfigActivity with its checkboxes, colour and list dialogs, backup, restore and report mail,
 * and the older preference screen ConfigActivity0.
 */
package com.gmail.g30310.HachuDen01;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Default shared preferences of the application, read back after each click to check what a
	 * screen stored.
	 */
	SharedPreferences prefs;

	@Before
	public void setUp() {
		Host.grant();
		prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
	}

	@After
	public void tearDown() {
		Host.cleanStorage();
	}

	/**
	 * Returns the newest showing dialog held by a support DialogFragment, or null if none is
	 * showing. It idles first so pending fragment transactions are committed. It walks the
	 * fragment list from the end, so the most recently added dialog wins when several are open. It
	 * casts both the activity to FragmentActivity and the dialog to AlertDialog, so other kinds
	 * fail here with a ClassCastException.
	 */
	static AlertDialog shown(Activity a) {
		Host.idle();
		ArrayList<Fragment> fragments = new ArrayList<Fragment>(((android.support.v4.app.FragmentActivity) a).getSupportFragmentManager().getFragments());
		for (int i = fragments.size() - 1; i >= 0; i--)
			if (fragments.get(i) instanceof DialogFragment && ((DialogFragment) fragments.get(i)).getDialog().isShowing())
				return (AlertDialog) ((DialogFragment) fragments.get(i)).getDialog();
		return null;
	}

	static int image(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Registers a package with the name the screens look for, at version code 3. From then on, for
	 * the rest of the calling test, ConfigActivity and FirstActivity behave as if the 3D app were
	 * present.
	 */
	static void install3dPlanet() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.gmail.g30310.planet.app01";
		info.versionCode = 3;
		shadowOf(Host.app().getPackageManager()).installPackage(info);
	}

	@Test
	public void helpStartsServiceShowsPageAndOpensSettings() {
		ActivityController<HelpActivity> controller = Robolectric.buildActivity(HelpActivity.class).setup();
		HelpActivity help = controller.get();
		// Creating the help screen starts the widget service, which is the first service start
		// recorded in this test.
		assertEquals(HachuDenProvider.WidgetService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
		// The page is loaded with a base URL in the help asset folder, so relative links and
		// images inside it resolve there.
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) help.findViewById(R.id.WebView01)).getLastLoadDataWithBaseURL();
		assertEquals("file:///android_asset/help/", page.baseUrl);
		assertTrue(page.data.contains("<p>Ver. 1.5.6</p>"));
		assertTrue(page.data.contains("Your device: " + Build.MANUFACTURER + " " + Build.MODEL + "</p>"));
		// The loaded page must contain no "<!--", whatever the asset source holds.
		assertFalse(page.data.contains("<!--"));
		// The page links use the app's own scheme; ConfigActivity's handling of both links is
		// checked in reportMailSharesTheZipAndTheHelpLinksWork.
		assertTrue(page.data.contains("href=\"hachuden01://config/mail\"") && page.data.contains("href=\"hachuden01://config/openFocusDown\""));

		Menu menu = new RoboMenu(help);
		help.onCreateOptionsMenu(menu);
		// The first menu item opens the settings. The started intent carries menu=false, the same
		// extra that leaves the help screen's own menu empty further down.
		help.onOptionsItemSelected(menu.getItem(0));
		Intent config = shadowOf(help).getNextStartedActivity();
		assertEquals(ConfigActivity.class.getName(), config.getComponent().getClassName());
		assertFalse(config.getBooleanExtra("menu", true));
		// Pausing the help screen broadcasts ACTION_UPDATE, checked here as the first broadcast of
		// the test.
		controller.pause();
		assertEquals(HachuDen01.ACTION_UPDATE, shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());

		HelpActivity fromGame = Robolectric.buildActivity(HelpActivity.class, new Intent().putExtra("menu", false)).setup().get();
		menu = new RoboMenu(fromGame);
		fromGame.onCreateOptionsMenu(menu);
		assertEquals(0, menu.size());
	}

	@Test
	public void helpShowsLoadingPageFirstOnAndroid40() {
		// Reporting release 4.0.3 selects the path that loads a "Loading" page first and the real
		// page later; two seconds of main-looper time is enough for the swap here.
		org.robolectric.shadows.ShadowBuild.setVersionRelease("4.0.3");
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		ShadowWebView web = shadowOf((WebView) help.findViewById(R.id.WebView01));
		assertTrue(web.getLastLoadDataWithBaseURL().data.contains("Loading"));
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<p>Ver. 1.5.6</p>"));
	}

	@Test
	public void firstRunAsksOncePerVersion() {
		// cancel saves nothing
		ActivityController<FirstActivity> first = Robolectric.buildActivity(FirstActivity.class).setup();
		// Cancelling stores no version, so the question would be asked again on the next start,
		// and the screen still finishes.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		Host.idle();
		assertTrue(first.get().isFinishing());
		assertFalse(prefs.contains("sphere_alert_ver"));

		// No: the settings
		first = Robolectric.buildActivity(FirstActivity.class).setup();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Host.app().getString(R.string.alert_sphere), shadowOf(ask).getMessage());
		// No turns sphere off, records the current version as asked and opens the settings.
		Host.click(ask, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(prefs.getBoolean("sphere", true));
		assertEquals("1.5.6", prefs.getString("sphere_alert_ver", ""));
		assertEquals(ConfigActivity.class.getName(), shadowOf(first.get()).getNextStartedActivity().getComponent().getClassName());
		// back from there: the same version is not asked again
		first.pause().resume();
		assertTrue(first.get().isFinishing());

		// Yes: the game
		prefs.edit().clear().commit();
		first = Robolectric.buildActivity(FirstActivity.class).setup();
		Host.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(prefs.getBoolean("sphere", false));
		// Without the 3D app, Yes sets sphere and clears sphere2 before starting the game.
		assertFalse(prefs.getBoolean("sphere2", true));
		assertEquals(HachuDen01.class.getName(), shadowOf(first.get()).getNextStartedActivity().getComponent().getClassName());

		// Yes with the 3D app installed: it asks which planet
		install3dPlanet();
		prefs.edit().clear().commit();
		first = Robolectric.buildActivity(FirstActivity.class).setup();
		Host.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		AlertDialog which = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("3D planet app", which.getListView().getAdapter().getItem(0).toString());
		shadowOf(which).clickOnItem(0);
		// Idling lets the item click handler run before the prefs and the started activity are
		// checked.
		Host.idle();
		assertTrue(prefs.getBoolean("sphere2", false));
		assertFalse(prefs.getBoolean("sphere", true));
		// Picking the first item sets the two flags the other way round and starts the other app's
		// startup activity instead of the game.
		assertEquals("com.gmail.g30310.planet.core01.StartupActivity", shadowOf(first.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void configCheckboxesStoreAndEnable() {
		ActivityController<ConfigActivity> controller = Robolectric.buildActivity(ConfigActivity.class).setup();
		ConfigActivity config = controller.get();
		// Defaults on a fresh install: percent is on, and fps and sphere2 are off.
		assertEquals(R.drawable.checkmark_checked, image(config, R.id.percent_checkmark_key));
		assertEquals(R.drawable.checkmark_unchecked, image(config, R.id.fps_checkmark_key));
		assertEquals(R.drawable.checkmark_unchecked, image(config, R.id.sphere2_checkmark_key));
		// Each pair is a row and its checkmark. These three start checked, so one click must store
		// false and show the unchecked drawable; keys[i] labels the failing row in the assert
		// message.
		int[][] boxes = {{R.id.charging_key, R.id.charging_checkmark_key}, {R.id.se_key, R.id.se_checkmark_key},
				{R.id.auto_mute_key, R.id.auto_mute_checkmark_key}};
		String[] keys = {"charging", "se", "auto_mute"};
		for (int i = 0; i < keys.length; i++) {
			config.findViewById(boxes[i][0]).performClick();
			assertFalse(keys[i], prefs.getBoolean(keys[i], true));
			assertEquals(R.drawable.checkmark_unchecked, image(config, boxes[i][1]));
		}
		config.findViewById(R.id.fps_key).performClick();
		assertTrue(prefs.getBoolean("fps", false));

		// Turning percent off disables its colour row; turning bg off stores false and likewise
		// disables the background colour row.
		config.findViewById(R.id.percent_key).performClick();
		assertFalse(config.findViewById(R.id.percent_color_key).isEnabled());
		config.findViewById(R.id.bg_key).performClick();
		assertFalse(prefs.getBoolean("bg", true));
		assertFalse(config.findViewById(R.id.bg_color_key).isEnabled());

		// without the 3D app: the store dialog, whose detail button opens the store page
		config.findViewById(R.id.sphere2_key).performClick();
		// Without the 3D app, tapping sphere2 shows a dialog instead of toggling. Its neutral
		// button opens the store URL from resources, and sphere2 stays false.
		Host.click(shown(config), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Uri.parse(Host.app().getString(R.string.tamapla_url)), shadowOf(config).getNextStartedActivity().getData());
		assertFalse(prefs.getBoolean("sphere2", false));

		// with it: sphere2 and sphere exclude each other
		install3dPlanet();
		// Now the same tap toggles: sphere2 on forces sphere off and unchecks it, and disables the
		// sound-effect and local-backup rows.
		config.findViewById(R.id.sphere2_key).performClick();
		assertTrue(prefs.getBoolean("sphere2", false));
		assertFalse(prefs.getBoolean("sphere", true));
		assertEquals(R.drawable.checkmark_unchecked, image(config, R.id.sphere_checkmark_key));
		assertFalse(config.findViewById(R.id.se_key).isEnabled());
		assertFalse(config.findViewById(R.id.gamedata_backup_key).isEnabled());
		// Turning sphere back on clears sphere2 and leaves online backup enabled.
		config.findViewById(R.id.sphere_key).performClick();
		assertFalse(prefs.getBoolean("sphere2", true));
		assertEquals(R.drawable.checkmark_unchecked, image(config, R.id.sphere2_checkmark_key));
		assertTrue(config.findViewById(R.id.online_backup_key).isEnabled());

		Menu menu = new RoboMenu(config);
		config.onCreateOptionsMenu(menu);
		config.onOptionsItemSelected(menu.getItem(0));
		assertEquals(HelpActivity.class.getName(), shadowOf(config).getNextStartedActivity().getComponent().getClassName());
		// Pausing ConfigActivity broadcasts ACTION_UPDATE, the action that WidgetTest shows makes
		// the widgets redraw.
		controller.pause();
		assertEquals(HachuDen01.ACTION_UPDATE, shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void configColourAndListDialogsStoreTheirValue() {
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		// The summaries show the default choices before any dialog is used.
		assertEquals("White", text(config, R.id.edge_summary_key));
		assertEquals("Celsius", text(config, R.id.temperature_summary_key));
		assertEquals("Normal", text(config, R.id.rotate_summary_key));

		config.findViewById(R.id.bg_color_key).performClick();
		AlertDialog rgba = shown(config);
		// The background colour dialog opens with alpha at 3, and red at 10 reads "Red 100%", so
		// each step is 10%. Storing gives 0x4cff0000: alpha 3 of 10 is 0x4c (76, about 30% of 255)
		// and red 10 of 10 is 0xff.
		assertEquals(3, ((SeekBar) rgba.findViewById(R.id.SeekBarAlpha)).getProgress());
		((SeekBar) rgba.findViewById(R.id.SeekBarRed)).setProgress(10);
		assertEquals("Red 100%", ((TextView) rgba.findViewById(R.id.TextView01)).getText().toString());
		Host.click(rgba, DialogInterface.BUTTON_POSITIVE);
		assertEquals(0x4cff0000, prefs.getInt("bg_color", 0));

		// Each row holds the list row id, its summary id and the item index to click. expected
		// holds the pref key, the stored value and the summary shown. Edge stores a name ("blue"
		// at index 1); temperature and rotate store their index as a string.
		int[][] lists = {{R.id.edge_key, R.id.edge_summary_key, 1}, {R.id.temperature_key, R.id.temperature_summary_key, 3},
				{R.id.rotate_key, R.id.rotate_summary_key, 2}};
		String[][] expected = {{"edge", "blue", "Blue"}, {"temperature", "3", "Kelvin"}, {"rotate", "2", "Stopped"}};
		for (int i = 0; i < lists.length; i++) {
			config.findViewById(lists[i][0]).performClick();
			// clickOnItem posts the choice; idling lets it be stored and the summary refreshed
			// before the asserts.
			shadowOf(shown(config)).clickOnItem(lists[i][2]);
			Host.idle();
			assertEquals(expected[i][1], prefs.getString(expected[i][0], ""));
			assertEquals(expected[i][2], text(config, lists[i][1]));
		}
	}

	@Test
	public void backupAndRestoreThroughStorage() throws Exception {
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		// Both summaries name the storage directory that GamedataManager reports.
		String dir = GamedataManager.GetStorageDirectory(Host.app());
		assertEquals("Saves the game data under " + dir, text(config, R.id.gamedata_backup_summary_key));
		assertEquals("Restores game data saved under " + dir, text(config, R.id.gamedata_restore_summary_key));
		File save = new File(GamedataManager.GetLocalPath(Host.app()));
		// Writing a save first gives the backup a file to copy.
		Files.write(save.toPath(), "lv=1\nct=3\n".getBytes());
		config.findViewById(R.id.gamedata_backup_key).performClick();
		assertEquals("Saved the game data in " + dir, ShadowToast.getTextOfLatestToast());
		// An auto-backup file named with a date prefix and the auto suffix is added by hand, and
		// its modification time is fixed so that the list label can be compared exactly.
		File auto = new File(dir, "20200102" + Host.app().getString(R.string.gamedata_suffix_auto));
		Files.write(auto.toPath(), "lv=1\nct=1\n".getBytes());
		auto.setLastModified(new java.text.SimpleDateFormat("yyyyMMddHHmm").parse("202001021030").getTime());

		config.findViewById(R.id.gamedata_restore_key).performClick();
		AlertDialog list = shown(config);
		// The list has two entries: the manual backup just made, and the auto file second. The
		// auto file's label comes from the file time followed by an "(auto)" marker.
		assertEquals(2, list.getListView().getAdapter().getCount());
		assertEquals("2020/01/02 10:30:00  (auto)", list.getListView().getAdapter().getItem(1).toString());
		shadowOf(list).clickOnItem(1);
		Host.idle();
		// Choosing it overwrites the local save with that file's contents, giving ct=1 instead of
		// ct=3.
		assertEquals("lv=1\nct=1\n", new String(Files.readAllBytes(save.toPath())));
		assertEquals("Restored the game data from 2020/01/02 10:30:00  (auto)", ShadowToast.getTextOfLatestToast());
	}

	/** The entries of the zip that the FileProvider serves from cache/share/. */
	static ArrayList<String> zipEntries(Uri uri) throws Exception {
		ArrayList<String> names = new ArrayList<String>();
		// Reads the file straight from the cache, mapping the URI's last segment to cache/share/
		// rather than going through a content resolver.
		try (ZipInputStream zip = new ZipInputStream(new java.io.FileInputStream(new File(Host.app().getCacheDir(), "share/" + uri.getLastPathSegment())))) {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) names.add(e.getName());
		}
		return names;
	}

	@Test
	public void reportMailSharesTheZipAndTheHelpLinksWork() throws Exception {
		// A save and a config_0.log in the local directory are prepared so the report zip has
		// known entries to check.
		Files.write(new File(GamedataManager.GetLocalPath(Host.app())).toPath(), "lv=1\nct=3\n".getBytes());
		Files.write(new File(GamedataManager.GetLocalDirectory(Host.app()), "config_0.log").toPath(), "log\n".getBytes());
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		config.findViewById(R.id.gamedata_sendmail_key).performClick();
		AlertDialog ask = shown(config);
		// The neutral button of the mail question opens the URL from resources instead of
		// composing a mail.
		Host.click(ask, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Uri.parse(Host.app().getString(R.string.sendmail_url)), shadowOf(config).getNextStartedActivity().getData());
		config.findViewById(R.id.gamedata_sendmail_key).performClick();
		// The positive button composes an ACTION_SEND whose stream is a content URI from the app's
		// FileProvider, under the share path.
		Host.click(shown(config), DialogInterface.BUTTON_POSITIVE);
		Intent mail = shadowOf(config).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Report/"));
		assertEquals("Please describe the problem here.", mail.getStringExtra(Intent.EXTRA_TEXT));
		Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(zip.toString(), zip.toString().startsWith("content://com.gmail.g30310.HachuDen01.fileprovider/share/report_"));
		ArrayList<String> entries = zipEntries(zip);
		// The first entry is a text file, the report text is named after the device model, and the
		// log from the local directory is included too.
		assertTrue(entries.toString(), entries.get(0).endsWith(".txt") && entries.contains("report (" + Build.MODEL + ").txt"));
		assertTrue(entries.toString(), entries.contains("config_0.log"));

		// the help page's links
		Activity mailLink = Robolectric.buildActivity(ConfigActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("hachuden01://config/mail"))).setup().get();
		// The mail link composes a question mail at once and finishes the screen; its subject
		// prefix tells it apart from a report.
		assertTrue(mailLink.isFinishing());
		assertTrue(shadowOf(mailLink).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Question/"));
		ConfigActivity down = Robolectric.buildActivity(ConfigActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("hachuden01://config/openFocusDown"))).setup().get();
		Host.idle();
		// The openFocusDown link scrolls the settings down, so the test idles before reading
		// scrollY. Opened from a link, the screen shows no menu.
		assertTrue(((ScrollView) down.findViewById(R.id.scroll_key)).getScrollY() > 0);
		Menu menu = new RoboMenu(down);
		down.onCreateOptionsMenu(menu);
		assertEquals(0, menu.size());
	}

	@Test
	public void oldSettingsScreenShowsSummariesAndHandlesItsItems() throws Exception {
		// Stored values are strings: rotate 1 reads Slow and temperature 2 reads Fahrenheit, and
		// se off disables auto_mute.
		prefs.edit().putString("rotate", "1").putString("edge", "blue").putString("temperature", "2").putBoolean("se", false).commit();
		ConfigActivity0 old = Robolectric.buildActivity(ConfigActivity0.class).setup().get();
		assertEquals("Slow", old.findPreference("rotate").getSummary());
		assertEquals("Blue", old.findPreference("edge").getSummary());
		assertEquals("Fahrenheit", old.findPreference("temperature").getSummary());
		assertFalse(old.findPreference("auto_mute").isEnabled());
		String root = GamedataManager.GetStorageDirectoryRoot(Host.app());
		assertEquals("Saves the game data under " + GamedataManager.GetStorageDirectory(Host.app()), old.findPreference("gamedata_backup").getSummary());
		// Under the default locale the old screen has no report mail entry; under the Japanese
		// locale below it does.
		assertNull(old.findPreference("gamedata_sendmail"));

		// the colour dialog
		DialogPreference colour = (DialogPreference) old.findPreference("percent_color");
		// showDialog is protected in DialogPreference, so it is called by reflection with a null
		// saved state to open the colour dialog.
		ReflectionHelpers.callInstanceMethod(colour, "showDialog", ReflectionHelpers.ClassParameter.from(Bundle.class, null));
		AlertDialog rgba = (AlertDialog) colour.getDialog();
		((SeekBar) rgba.findViewById(R.id.SeekBarGreen)).setProgress(5);
		Host.click(rgba, DialogInterface.BUTTON_POSITIVE);
		// Green at progress 5 of 10 gives 0x7f (127, about half of 255); red and blue are 0 and
		// alpha ends at 0xff.
		assertEquals(0xff007f00, prefs.getInt("percent_color", 0));

		// Dropbox without the plug-in
		old.findPreference("gamedata_dropbox").getOnPreferenceClickListener().onPreferenceClick(null);
		// No plug-in package is installed, so a "Plug-in not found" dialog appears, and its
		// positive button opens the plug-in URL from resources.
		AlertDialog notFound = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Plug-in not found", shadowOf(notFound).getTitle());
		Host.click(notFound, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Uri.parse(Host.app().getString(R.string.dropbox_plugin_url)), shadowOf(old).getNextStartedActivity().getData());

		old.findPreference("online_backup").getOnPreferenceClickListener().onPreferenceClick(null);
		assertEquals(OnlineBackupActivity.class.getName(), shadowOf(old).getNextStartedActivity().getComponent().getClassName());
		Files.write(new File(GamedataManager.GetLocalPath(Host.app())).toPath(), "lv=1\nct=3\n".getBytes());
		old.findPreference("gamedata_backup").getOnPreferenceClickListener().onPreferenceClick(null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved the game data in "));
		old.findPreference("gamedata_restore").getOnPreferenceClickListener().onPreferenceClick(null);
		Dialog restore = ShadowAlertDialog.getLatestDialog();
		// Only the backup made just above exists, so the restore list has one entry.
		assertEquals(1, ((AlertDialog) restore).getListView().getAdapter().getCount());
		old.findPreference("test_widget").getOnPreferenceClickListener().onPreferenceClick(null);
		// The test widget entry stores 0 under test_widget and closes the old screen.
		assertEquals(0, prefs.getInt("test_widget", -1));
		assertTrue(old.isFinishing());

		// the device's home screen app, which the report names
		android.content.pm.ResolveInfo home = new android.content.pm.ResolveInfo();
		// A home activity with its application info set is registered for the MAIN/HOME intent, so
		// the launcher lookup for the report has something to find.
		home.activityInfo = new android.content.pm.ActivityInfo();
		home.activityInfo.packageName = "com.example.home";
		home.activityInfo.name = "com.example.home.Launcher";
		home.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
		shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
		Locale locale = Locale.getDefault();
		// Under the Japanese locale the screen shows the report entry, which mails a zip under the
		// storage root's Temp folder. The previous default locale is restored in finally so that
		// later tests run unaffected.
		Locale.setDefault(Locale.JAPAN);
		try {
			ConfigActivity0 ja = Robolectric.buildActivity(ConfigActivity0.class).setup().get();
			String summary = ja.findPreference("gamedata_sendmail").getSummary().toString();
			assertTrue(summary, summary.startsWith("Mails " + root + "/Temp/report_") && summary.endsWith(".zip with the game data and logs"));
			ja.findPreference("gamedata_sendmail").getOnPreferenceClickListener().onPreferenceClick(null);
			Intent mail = shadowOf(ja).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, mail.getAction());
			// The file path is taken back out of the summary: substring(6) skips "Mails " and the
			// cut stops at " with". The attached file URI must therefore be exactly the zip the
			// summary names.
			assertEquals("file://" + summary.substring(6, summary.indexOf(" with")), mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		} finally {
			Locale.setDefault(locale);
		}
	}
}
