/*
 * Robolectric tests that drive the game activity and its GL surface view as the host would: they
 * create the surface with the proxy GL10, run renderer frames, feed engine responses in through
 * SendDebugCommand, and idle the main looper so posted work runs. EngineProbe.commands reads back
 * what the app sent to the native engine. Each test calls it once to discard earlier output, so
 * every assertion sees only what was sent after that call. start must run before frame, respond or
 * rotate, because those work on the game and controller fields it sets. Dialogs are reached
 * through their DialogFragment tags, and private sound-player state is reached by reflection.
 */
package com.gmail.g30310.HachuDen01;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	/**
	 * A single proxy GL10 serves every surface the tests create. It returns 0, false or null for
	 * each call and the same fixed text for any call that returns a String.
	 */
	GL10 gl = Host.gl();
	ActivityController<HachuDen01> controller;
	HachuDen01 game;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		// Creates the app data directory that the save and logs go into, and grants storage
		// permission and the battery optimisation exemption before any activity starts.
		Host.grant();
		// This is the default preference file the app itself reads and writes, so values put here
		// before start are what the game sees.
		prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
	}

	@After
	public void tearDown() {
		// Deletes what this test wrote under the external storage root, such as dated backups, so
		// later tests start without them.
		Host.cleanStorage();
		// Drains any commands still buffered on the native side, so the next test's first read
		// does not see this test's output.
		EngineProbe.commands();
	}

	/** Starts the game screen and the GL surface, and hands over what start-up queued. */
	void start() {
		// setup runs create, start and resume. The surface calls below come after it because the
		// GL view exists only once the activity has been created.
		controller = Robolectric.buildActivity(HachuDen01.class).setup();
		game = controller.get();
		game.glView.onSurfaceCreated(gl, null);
		// Portrait size; rotate passes the swapped size 800 x 480.
		game.glView.onSurfaceChanged(gl, 480, 800);
		// The first frame delivers what start-up queued, such as the package code, and commands()
		// then throws it away.
		frame();
		EngineProbe.commands();
	}

	/** One frame of the renderer, then the main thread handles what it posted. */
	void frame() {
		// The renderer runs first, because what it posts to the main thread only runs when the
		// looper is idled.
		game.glView.onDrawFrame(gl);
		Host.idle();
	}

	/** The engine answers with this text on the next frame. */
	void respond(String response) {
		// The text is handed to the view as if the engine had answered, and it is handled during
		// the following frame.
		game.glView.SendDebugCommand(response);
		frame();
	}

	/** The screen turns: the activity is built anew, with a new GL surface. */
	void rotate() {
		// recreate destroys the activity and builds a new one, so the old game and glView
		// references are stale and must be read again before the new surface is set up.
		controller.recreate();
		game = controller.get();
		game.glView.onSurfaceCreated(gl, null);
		game.glView.onSurfaceChanged(gl, 800, 480);
		frame();
		EngineProbe.commands();
	}

	Dialog fragmentDialog(String tag) {
		// Throws a ClassCastException if the tag names a fragment that is not a DialogFragment,
		// and a NullPointerException if no fragment has that tag.
		return ((DialogFragment) game.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	@Test
	public void firstStartStoresVersionAndSendsPackageCode() {
		// No stored version code, so this counts as a first start: no dialog is shown, and the
		// current code 530 is stored at once.
		controller = Robolectric.buildActivity(HachuDen01.class).setup();
		game = controller.get();
		assertNotNull(game.findViewById(R.id.MyView01));
		assertEquals(530, prefs.getInt("version_code", 0));
		game.glView.onSurfaceCreated(gl, null);
		// Output from surface creation is discarded here, which shows that package_code is sent on
		// the first frame, not during onSurfaceCreated.
		EngineProbe.commands();
		frame();
		assertEquals("package_code,530\n", EngineProbe.commands());
	}

	@Test
	public void versionUpShowsInformationThenUpdateBonus() {
		// From stored version 500 only the update bonus dialog appears, and nothing reaches the
		// engine until its positive button is clicked.
		prefs.edit().putInt("version_code", 500).commit();
		start();
		AlertDialog bonus = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Update bonus", shadowOf(bonus).getTitle());
		assertEquals("", EngineProbe.commands());
		Host.click(bonus, DialogInterface.BUTTON_POSITIVE);
		frame();
		// The package code is sent only after the click and the next frame.
		assertEquals("package_code,530\n", EngineProbe.commands());
		assertEquals(530, prefs.getInt("version_code", 0));

		Locale locale = Locale.getDefault();
		// The default locale is changed for this half of the test and restored in finally, so
		// later tests keep the JVM's default locale.
		Locale.setDefault(Locale.JAPAN);
		try {
			// From stored version 508 the information dialog comes first, and the bonus dialog
			// appears only after its positive button.
			prefs.edit().putInt("version_code", 508).commit();
			start();
			AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("What is new", shadowOf(info).getTitle());
			assertEquals("The app was updated.\n\n1.5.6: Battery optimisation setting.\n1.5.5: Online backup.\n1.5.4: Report mail.\n1.5.3: Fixes.\nThank you for playing.",
					shadowOf(info).getMessage());
			Host.click(info, DialogInterface.BUTTON_POSITIVE);
			assertEquals("Update bonus", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void optionsMenuOpensSettingsAndHelpAndTogglesSound() {
		start();
		// RoboMenu lets the game inflate its menu without a real window. The test expects item 0
		// to be Settings, item 1 Help and item 2 the sound toggle.
		Menu menu = new RoboMenu(game);
		game.onCreateOptionsMenu(menu);
		assertEquals("Settings", menu.getItem(0).getTitle().toString());
		game.onOptionsItemSelected(menu.getItem(0));
		Intent config = shadowOf(game).getNextStartedActivity();
		assertEquals(ConfigActivity.class.getName(), config.getComponent().getClassName());
		// Both screens are opened with the extra "menu" set to false. The test reads it with a
		// default of true, so a missing extra would fail.
		assertFalse(config.getBooleanExtra("menu", true));
		game.onOptionsItemSelected(menu.getItem(1));
		Intent help = shadowOf(game).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		assertFalse(help.getBooleanExtra("menu", true));

		// The icon shows the sound-on drawable while "se" is true and switches to the silent
		// drawable after the toggle.
		assertEquals(android.R.drawable.ic_lock_silent_mode_off, shadowOf(menu.getItem(2).getIcon()).getCreatedFromResId());
		game.onOptionsItemSelected(menu.getItem(2));
		assertFalse(prefs.getBoolean("se", true));
		assertEquals("sound,false\n", EngineProbe.commands());
		assertEquals(android.R.drawable.ic_lock_silent_mode, shadowOf(menu.getItem(2).getIcon()).getCreatedFromResId());

		// leaving manner mode always turns the sound on
		prefs.edit().putBoolean("manner_mode", true).commit();
		// se is false at this point, so the toggle also has to clear manner_mode, and the engine
		// receives sound,true.
		game.onOptionsItemSelected(menu.getItem(2));
		assertTrue(prefs.getBoolean("se", false));
		assertFalse(prefs.getBoolean("manner_mode", true));
		assertEquals("sound,true\n", EngineProbe.commands());
	}

	@Test
	public void surfaceStartSendsSettingsAndLoadsTheSaveThatWriteSerialNames() throws Exception {
		// The preference values chosen here (rotate 1, fps on, write_serial 7) show up in the
		// settings sent when the surface is created, and the save's serial line is set to match.
		prefs.edit().putString("rotate", "1").putBoolean("fps", true).putInt("write_serial", 7).commit();
		Files.write(new File(GamedataManager.GetLocalPath(Host.app())).toPath(), "lv=1\nct=4\nserial=7\n".getBytes());
		controller = Robolectric.buildActivity(HachuDen01.class).setup();
		game = controller.get();
		EngineProbe.commands();
		game.glView.onSurfaceCreated(gl, null);
		// All settings arrive in one batch during onSurfaceCreated, before any frame is drawn.
		assertEquals("#create\nbrake_scale,0.3\nfps_on\nstatus_on\nsound,true\n", EngineProbe.commands());
		// The renderer name is read from the proxy GL10, which answers every String call with the
		// same text, and is stored in preferences.
		assertEquals("stand-in", prefs.getString("GL_RENDERER", ""));

		// queued commands reach the engine one a frame
		game.glView.SendCommandEx("a");
		game.glView.SendCommandEx("b");
		frame();
		assertEquals("package_code,530\n", EngineProbe.commands());
		frame();
		assertEquals("a\n", EngineProbe.commands());

		// Pausing saves the game. The test expects ct to go from 4 to 5 and serial from 7 to 8.
		controller.pause();
		assertEquals("lv=1\nct=5\nserial=8\n", new String(Files.readAllBytes(new File(GamedataManager.GetLocalPath(Host.app())).toPath())));
	}

	@Test
	public void pauseSavesWithRotatingSerialAndBacksUpOnceADay() throws Exception {
		// Starting at 999, the next serial written is 0: the write counter wraps around instead of
		// reaching 1000.
		prefs.edit().putInt("write_serial", 999).commit();
		start();
		controller.pause();
		assertEquals(0, prefs.getInt("write_serial", -1));
		File save = new File(GamedataManager.GetLocalPath(Host.app()));
		String saved = new String(Files.readAllBytes(save.toPath()));
		assertTrue(saved, saved.endsWith("serial=0\n"));

		// The automatic backup is named after today's date in yyyyMMdd form plus the auto suffix,
		// inside the external storage directory.
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		File backup = new File(GamedataManager.GetStorageDirectory(Host.app()), day + Host.app().getString(R.string.gamedata_suffix_auto));
		assertEquals(saved, new String(Files.readAllBytes(backup.toPath())));

		// A second pause the same day saves with serial 1, but the dated backup keeps the first
		// save, which ended with serial=0. So there is at most one automatic backup per day.
		controller.resume().pause();
		assertTrue(new String(Files.readAllBytes(save.toPath())).endsWith("serial=1\n"));
		assertEquals(saved, new String(Files.readAllBytes(backup.toPath())));
	}

	@Test
	public void alertAndToastResponses() {
		start();
		// The title and message are resource keys. "$LV-=5" fills the level into the requirement
		// text, which gives "Level 5 is needed.".
		respond("=AlertDialog\n[AlertDialog]\nTitle=title_sphere\nMessage=dialog_market_alert_req_lev\n$LV-=5\n");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Planet", shadowOf(alert).getTitle());
		assertEquals("Level 5 is needed.", shadowOf(alert).getMessage());

		// Item and Count are made into a toast: the translated item name followed by +3.
		respond("[Toast]\nTag=item\nItem=NegiMax\nCount=3\n");
		assertEquals("Leek +3", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void statusDialogShowsStarsAndBonusesAndAnswersTheEngine() {
		start();
		// The log line has to come before the status dialog so that its bonuses are listed. Each
		// entry appears to read name, percent, count, limit: tulip with 2 of 4 shows +10%x2, while
		// house with 4 of 4 shows +10%x4 followed by (max).
		respond("@log,Bonus_Exp,20,(tulip,10,2,4;house,10,4,4)");
		// The test expects StarQuality 5 to show as three stars.
		respond("[Dialog]\nTag=status\n$StarQuality=5\n$LV=3\n$EXP=120\n$WOOD=7\n$FOOD=9\n");
		String text = shadowOf((AlertDialog) fragmentDialog("StatusDialog")).getMessage().toString();
		assertTrue(text, text.startsWith("Lv 3 ★★★\nExp 120\nWood 7 Food 9\n"));
		assertTrue(text, text.contains("\nExp bonus +20%\n +10%x2 tulips\n +10%x4 (max) house\n"));
		EngineProbe.commands();
		Host.click(((AlertDialog) fragmentDialog("StatusDialog")), DialogInterface.BUTTON_POSITIVE);
		frame();
		// The answer sent on the positive button echoes the values the engine supplied, carries
		// Result=-1 because no row was chosen, and repeats the request's Tag.
		String answer = EngineProbe.commands();
		assertTrue(answer, answer.contains("[Dialog]\n$EXP=120\n") && answer.contains("Result=-1\n") && answer.contains("Tag=status\n"));

		// A msgbox request is shown in the same StatusDialog fragment, with its title and text
		// looked up and filled in the same way as for an alert.
		respond("[Dialog]\nTag=msgbox\nTitle=update_bonus_title\nText=dialog_market_alert_req_lev\n$LV-=5\n");
		assertEquals("Update bonus", shadowOf((AlertDialog) fragmentDialog("StatusDialog")).getTitle());
		assertEquals("Level 5 is needed.", shadowOf((AlertDialog) fragmentDialog("StatusDialog")).getMessage());
	}

	@Test
	public void twoQuickDialogRequestsCloseBothLoadingDialogs() throws Exception {
		start();
		// Each dialog request first shows a loading ProgressDialog and stores it in
		// game.progressDialog. The second request replaces the field before the first dialog is
		// closed.
		respond("[Dialog]\nTag=status\n$StarQuality=1\n");
		ProgressDialog first = game.progressDialog;
		respond("[Dialog]\nTag=itemlist\nCount=0\n");
		ProgressDialog second = game.progressDialog;
		// Real time is needed because the dialogs are closed after a delay. Both must be closed,
		// so replacing the field must not leave the first dialog showing.
		Thread.sleep(1500);
		Host.idle();
		assertFalse(first.isShowing());
		assertFalse(second.isShowing());
	}

	@Test
	public void dialogsKeepTheirContentAndAnswerWhenTheScreenTurns() {
		start();
		// A market with two rows is rebuilt after rotation from the saved request, so the list
		// still has both rows.
		respond("[Dialog]\nTag=market\nCount=2\nCurSel=0\nAlert=Rebuild\n[Item0]\nTag=house\n[Item1]\nTag=house_lv02_01\n");
		rotate();
		ListView list = (ListView) fragmentDialog("MarketDialog").findViewById(R.id.listview_items);
		assertEquals(2, list.getAdapter().getCount());
		// Choosing a second house while Alert=Rebuild is set opens a confirmation. That
		// confirmation also has to survive a rotation and still send the choice, Result=1, when
		// its positive button is clicked.
		list.performItemClick(null, 1, 1);
		Host.idle();
		rotate();
		AlertDialog confirm = (AlertDialog) fragmentDialog("IconYesNoDialog");
		assertEquals("Rebuild the House into a Wooden house?", shadowOf(confirm).getMessage());
		Host.click(confirm, DialogInterface.BUTTON_POSITIVE);
		frame();
		assertTrue(EngineProbe.commands().contains("Result=1\n"));

		// The status dialog rebuilds its text after rotation, and its button still answers with
		// the request's Tag.
		respond("[Dialog]\nTag=status\n$StarQuality=5\n$LV=3\n$EXP=120\n$WOOD=7\n$FOOD=9\n");
		rotate();
		AlertDialog status = (AlertDialog) fragmentDialog("StatusDialog");
		assertTrue(shadowOf(status).getMessage().toString().startsWith("Lv 3 ★★★"));
		Host.click(status, DialogInterface.BUTTON_POSITIVE);
		frame();
		assertTrue(EngineProbe.commands().contains("Tag=status\n"));
	}

	@Test
	public void backpackListsItemsAndAnswersTheChosenRow() {
		start();
		// Item tags are looked up as display names and descriptions: NegiMax is shown as "Leek
		// x3", and Fertilizer gets its description text.
		respond("[Dialog]\nTag=itemlist\nCount=2\n[Item0]\nTag=NegiMax\nCount=3\n[Item1]\nTag=Fertilizer\nCount=1\n");
		ListView list = (ListView) fragmentDialog("BackpackDialog").findViewById(R.id.listview_items);
		TextView top = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textview_toptext);
		assertEquals("Leek x3", top.getText().toString());
		assertEquals("Makes plants grow", ((BackpackItem) list.getAdapter().getItem(1)).getText());
		EngineProbe.commands();
		// Clicking row 1 answers the engine with that row index as the Result.
		list.performItemClick(null, 1, 1);
		frame();
		assertTrue(EngineProbe.commands().contains("Result=1\n"));
	}

	@Test
	public void marketChecksRequirementsAndConfirmsRebuilding() {
		start();
		// The player has level 3, wood 10 and food 10. Item1 needs level 5, which the player
		// lacks. Item2 needs wood 5, which the player has.
		String market = "[Dialog]\nTag=market\nCount=4\nCurSel=0\nAlert=Rebuild\n$LV=3\n$WOOD=10\n$FOOD=10\n"
				+ "[Item0]\nTag=house\n[Item1]\nTag=house_lv03_01\n$LV-=5\n[Item2]\nTag=house_lv02_01\n$WOOD-=5\n[Item3]\nTag=well\n";
		respond(market);
		Dialog dialog = fragmentDialog("MarketDialog");
		ListView list = (ListView) dialog.findViewById(R.id.listview_items);
		assertEquals("Lv 3 Wood 10 Food 10", ((TextView) dialog.findViewById(R.id.textview_status)).getText().toString());
		MarketItem item2 = (MarketItem) list.getAdapter().getItem(2);
		assertEquals("Wooden house", item2.getScreenName());
		// The row text starts with the requirement line and then the item's own description.
		assertEquals("Needs wood 5\nSomebody may move in", item2.getText());
		assertEquals(R.drawable.dialog_market_house_lv02_01_icon, item2.getIcon());
		// a recycled row that showed an icon shows none for an item without one
		View row = list.getAdapter().getView(2, null, list);
		row = list.getAdapter().getView(3, row, list);
		assertNull(((ImageView) row.findViewById(R.id.imageview_icon)).getDrawable());

		// level too low: the requirement alert, and no choice for the engine
		EngineProbe.commands();
		// Level 3 is below the required 5, so a requirement alert is shown in the IconYesNoDialog,
		// and the engine is answered with Result=-1, not the row.
		list.performItemClick(null, 1, 1);
		Host.idle();
		assertEquals("Level 5 is needed.", shadowOf((AlertDialog) fragmentDialog("IconYesNoDialog")).getMessage());
		frame();
		assertTrue(EngineProbe.commands().contains("Result=-1\n"));

		// another house: rebuilding asks first
		respond(market);
		list = (ListView) fragmentDialog("MarketDialog").findViewById(R.id.listview_items);
		// Wood 10 covers the required 5, so choosing this house only asks for confirmation.
		// Confirming sends its row index, 2.
		list.performItemClick(null, 2, 2);
		Host.idle();
		AlertDialog confirm = (AlertDialog) fragmentDialog("IconYesNoDialog");
		assertEquals("Rebuild the House into a Wooden house?", shadowOf(confirm).getMessage());
		EngineProbe.commands();
		Host.click(confirm, DialogInterface.BUTTON_POSITIVE);
		frame();
		assertTrue(EngineProbe.commands().contains("Result=2\n"));
	}

	@Test
	public void activityResponsesOpenScreensToggleSoundAndLog() throws Exception {
		start();
		// Engine responses starting with @ open the settings and help screens and toggle the sound
		// setting, just as the menu items do.
		respond("@config");
		assertEquals(ConfigActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		respond("@help");
		assertEquals(HelpActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		respond("@sound");
		assertFalse(prefs.getBoolean("se", true));
		// Log lines go into files named hachune_sp_ in the local directory, so the test gathers
		// every such file before checking.
		respond("@log,Hello planet");
		respond("@log,Bonus_Res,5,(oak,5,1,1)");
		respond("@log,Bonus_Res,5,(oak,5,1,1)");
		String log = "";
		for (File f : new File(GamedataManager.GetLocalDirectory(Host.app())).listFiles())
			if (f.getName().startsWith("hachune_sp_")) log += new String(Files.readAllBytes(f.toPath()));
		assertTrue(log, log.contains("@log,Hello planet"));
		// The Bonus_Res line was sent twice with the same content but is written only once.
		assertEquals(1, log.split("Bonus_Res", -1).length - 1);
	}

	@Test
	public void photoIsSavedAndOpenedOrReportsTheFailure() throws Exception {
		// Registers MediaHost as the media store, so the album entry the photo code inserts can be
		// read back from MediaHost.added.
		Robolectric.setupContentProvider(MediaHost.class, MediaStore.AUTHORITY);
		start();
		// The photo response writes a .PNG file into Pictures/Screenshots and adds an image/png
		// entry whose DATA is that file's path.
		respond(";@photo\n[Photo]\n$Lv=3\n$Exp=120\n$Wood=7\n$Food=9\n$Days=12\n");
		File[] pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots").listFiles();
		assertEquals(1, pictures.length);
		assertTrue(pictures[0].getName().endsWith(".PNG"));
		assertEquals(pictures[0].getPath(), MediaHost.added.getAsString(MediaStore.Images.Media.DATA));
		assertEquals("image/png", MediaHost.added.getAsString(MediaStore.Images.Media.MIME_TYPE));
		Intent view = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The view intent points at the content URI that MediaHost's insert returned, with id 1,
		// and the game finishes after starting the viewer.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1", view.getDataString());
		assertTrue(game.isFinishing());
		Host.delete(pictures[0]);

		// the pictures folder cannot take the file: no album entry, no viewer, the failure alert
		File screenshots = pictures[0].getParentFile();
		screenshots.delete();
		Files.write(screenshots.toPath(), new byte[0]);
		MediaHost.added = null;
		start();
		respond(";@photo\n[Photo]\n$Lv=3\n");
		// The blocking file is removed again so that later runs can create the directory.
		screenshots.delete();
		assertNull(MediaHost.added);
		assertNull(shadowOf(game).getNextStartedActivity());
		assertEquals("The photo could not be saved.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		start();
		// A 0 x 0 surface leaves nothing to capture. The alert is expected only after one more
		// frame.
		game.glView.onSurfaceChanged(gl, 0, 0);
		respond(";@photo\n[Photo]\n$Lv=3\n");
		frame();
		assertEquals("The photo could not be saved.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/**
	 * Arguments are x, y pairs, one pair per pointer. Each pointer gets its index as its id, and
	 * pressure and size are 1.
	 */
	static MotionEvent touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesBecomeEngineCommandsAndBackCloses() {
		start();
		MyGLSurfaceView v = game.glView;
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 15, 25));
		// Moves with a single finger go to the engine as a drag rather than as queued commands, so
		// they are read through lastDrag.
		assertEquals("15,25", EngineProbe.lastDrag());
		// A second finger sends a touch at the first finger's position. Spreading the fingers from
		// 100 px to 150 px apart (200 to 250 on x) gives pinch,50.0, the change in distance.
		// Lifting it sends touch_up at the first finger.
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_2_DOWN, 100, 100, 200, 100));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 250, 100));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_2_UP, 100, 100, 250, 100));
		assertEquals("touch,10,20\ntouch,100,100\npinch,50.0\ntouch_up,100,100\n", EngineProbe.commands());

		// A full down and up of the back key finishes the activity.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(game.isFinishing());
	}

	@Test
	public void soundEffectsPlayUnlessMuted() throws Exception {
		// Every media source reports a length of 200 ms and no preparation delay, so playback can
		// be finished by advancing the clock.
		ShadowMediaPlayer.setMediaInfoProvider(DataSource -> new ShadowMediaPlayer.MediaInfo(200, 0));
		start();
		// Short effects are played through the SoundPool from raw resources; pi.ogg maps to
		// pi_200ms.
		respond("pi.ogg");
		assertTrue(shadowOf(game.glView.mSoundPool).wasResourcePlayed(R.raw.pi_200ms));
		// Longer sounds go through a private player controller instead. Its name and player arrays
		// are read by reflection: photo.ogg takes slot 0.
		respond("photo.ogg");
		Field controllerField = MyGLSurfaceView.class.getDeclaredField("mMediaPlayerController");
		controllerField.setAccessible(true);
		Object players = controllerField.get(game.glView);
		Field names = players.getClass().getDeclaredField("_Fnames");
		names.setAccessible(true);
		assertEquals("photo.ogg", ((String[]) names.get(players))[0]);
		// a finished player's slot taken by another sound: the old player is released
		Field slots = players.getClass().getDeclaredField("_Players");
		slots.setAccessible(true);
		MediaPlayer photo = ((MediaPlayer[]) slots.get(players))[0];
		// Advancing one second lets the 200 ms photo sound finish. voice.ogg then reuses slot 0,
		// and the old player must have been released (END).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		respond("voice.ogg");
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(photo).getState());

		// manner mode with auto mute, then sound off: nothing plays
		prefs.edit().putBoolean("manner_mode", true).commit();
		// SendSoundStatus(true) reads the preferences again. With manner_mode on, or with se off,
		// syupon.ogg plays nothing; with se back on, it plays pon3_200ms.
		game.glView.SendSoundStatus(true);
		respond("syupon.ogg");
		prefs.edit().putBoolean("manner_mode", false).putBoolean("se", false).commit();
		game.glView.SendSoundStatus(true);
		respond("syupon.ogg");
		assertFalse(shadowOf(game.glView.mSoundPool).wasResourcePlayed(R.raw.pon3_200ms));
		prefs.edit().putBoolean("se", true).commit();
		game.glView.SendSoundStatus(true);
		respond("syupon.ogg");
		assertTrue(shadowOf(game.glView.mSoundPool).wasResourcePlayed(R.raw.pon3_200ms));
	}

	@Test
	public void sharedGameDataIsRestored() throws Exception {
		byte[] data = new byte[1500];
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;
		File shared = new File(Host.app().getCacheDir(), "shared.txt");
		Files.write(shared.toPath(), Base64.encode(data, Base64.DEFAULT));
		Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "file://" + shared.getPath());
		Robolectric.buildActivity(HachuDen01.class, send).setup();
		File save = new File(GamedataManager.GetLocalPath(Host.app()));
		// The restored save must equal the decoded bytes, not the Base64 text.
		assertArrayEquals(data, Files.readAllBytes(save.toPath()));
		assertEquals("Restored the game data from " + shared.getPath(), ShadowToast.getTextOfLatestToast());

		// A plain path without the file scheme, naming this temporary file in the files directory,
		// is copied byte for byte without decoding, and the toast names a different source.
		File dropbox = new File(Host.app().getFilesDir(), "dropbox.tmp");
		Files.write(dropbox.toPath(), "lv=1\nct=9\n".getBytes());
		Robolectric.buildActivity(HachuDen01.class, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, dropbox.getPath())).setup();
		assertEquals("lv=1\nct=9\n", new String(Files.readAllBytes(save.toPath())));
		assertEquals("Restored the game data from Dropbox", ShadowToast.getTextOfLatestToast());
	}
}
