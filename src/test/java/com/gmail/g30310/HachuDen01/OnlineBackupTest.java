/*
 * Tests online backup and restore from the settings screen and from the online backup screen
 * against a local HTTP server started as a separate Java process. Each test starts from a known
 * save written in setUp. The account chooser is answered by handing back a result, and the work
 * threads report through toasts, which the tests poll for while idling the main looper. One test
 * checks that a download over HTTPS fails against the plain-HTTP server, and one checks the daily
 * cloud copy made for FileBackupAgent and its restore on a new install.
 */
package com.gmail.g30310.HachuDen01;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OnlineBackupTest {
	static Process server;

	/** The online backup stand-in, with the port and credentials of the app's network.ini. */
	@BeforeClass
	public static void startServer() throws Exception {
		// The server keeps its uploads in a fresh temporary directory, so every run starts with no
		// stored backups.
		File storage = Files.createTempDirectory("online-backup").toFile();
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/OnlineBackupServer.java",
				"src/main/assets/network.ini", storage.getPath()).inheritIO().start();
		// Polls the server's port every 100 ms, up to 300 tries or about 30 seconds. The port has
		// to be the one network.ini points the app at.
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("localhost", 18080)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		fail("the online backup stand-in did not start");
	}

	@AfterClass
	public static void stopServer() {
		// Stops the server process once the whole class has run.
		server.destroy();
	}

	File save;

	@Before
	public void setUp() throws Exception {
		Host.grant();
		save = new File(GamedataManager.GetLocalPath(Host.app()));
		// ct=42 and serial=3 mark this save, so a later restore can be told apart from the
		// overwritten file.
		Files.write(save.toPath(), "lv=1\nct=42\nserial=3\n".getBytes());
	}

	@After
	public void tearDown() {
		Host.cleanStorage();
	}

	/** The account chooser (the host's) answers with this account. */
	static void answer(Activity screen, int button, String account) {
		// The click starts the account chooser for a result, and receiveResult returns the account
		// name as if the user had picked it.
		screen.findViewById(button).performClick();
		Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
	}

	/** Waits for the work threads until this many toasts were shown. */
	static void awaitToasts(int count) throws Exception {
		// At most 300 rounds of 50 ms, about 15 seconds. Each round idles the main looper so that
		// toasts posted by the work threads are shown and counted.
		for (int i = 0; i < 300 && ShadowToast.shownToastCount() < count; i++) {
			Thread.sleep(50);
			Host.idle();
		}
	}

	/** The chosen account, then the work thread's toast. */
	static String choose(Activity screen, int button, String account) throws Exception {
		// Clears earlier toasts so that the wait ends on this request's toast.
		ShadowToast.reset();
		answer(screen, button, account);
		awaitToasts(1);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void backupAndRestoreFromTheSettings() throws Exception {
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		assertEquals("The game data was backed up online", choose(config, R.id.online_backup_key, "player@example.com"));
		// The save is overwritten after the backup, so only a real restore brings ct=42 back.
		Files.write(save.toPath(), "lv=1\nct=1\n".getBytes());
		assertEquals("The game data was restored", choose(config, R.id.online_restore_key, "player@example.com"));
		assertEquals("lv=1\nct=42\nserial=3\n", new String(Files.readAllBytes(save.toPath())));
		// another account has nothing on the server
		assertEquals("Online restore failed (1000)", choose(config, R.id.online_restore_key, "stranger@example.com"));
	}

	@Test
	public void backupAndRestoreFromTheOnlineBackupScreen() throws Exception {
		OnlineBackupActivity screen = Robolectric.buildActivity(OnlineBackupActivity.class).setup().get();
		assertEquals("The game data was backed up online", choose(screen, R.id.button_backup, "friend@example.com"));
		Files.write(save.toPath(), "lv=1\nct=1\n".getBytes());
		assertEquals("The game data was restored", choose(screen, R.id.button_restore, "friend@example.com"));
		assertEquals("lv=1\nct=42\nserial=3\n", new String(Files.readAllBytes(save.toPath())));
		// With no save file there is nothing to upload, and the test expects code 100.
		save.delete();
		assertEquals("Online backup failed (100)", choose(screen, R.id.button_backup, "friend@example.com"));
	}

	@Test
	public void aCancelledRequestAndTheNextOneEachCloseTheirOwnDialog() throws Exception {
		OnlineBackupActivity screen = Robolectric.buildActivity(OnlineBackupActivity.class).setup().get();
		ShadowToast.reset();
		// The first request's dialog is cancelled while its work continues, and the second request
		// replaces progressDialog. Both requests must still end with a toast each, and the second
		// dialog must be closed.
		answer(screen, R.id.button_backup, "friend@example.com");
		ProgressDialog first = screen.progressDialog;
		first.cancel();
		answer(screen, R.id.button_restore, "friend@example.com");
		ProgressDialog second = screen.progressDialog;
		awaitToasts(2);
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(second.isShowing());
	}

	@Test
	public void aFailedSecureRequestIsNotRepeatedOverPlainHttp() throws Exception {
		IniProfile ini = new IniProfile(new String(Files.readAllBytes(new File("src/main/assets/network.ini").toPath())));
		// The account name and password used by the app are read from the same network.ini, and
		// the save is zipped and uploaded over plain HTTP first.
		String an = ini.getString("OnlineBackup", "AN", ""), ap = ini.getString("OnlineBackup", "AP", "");
		File zip = File.createTempFile("backup", ".zip");
		AppNet.Compress("gamedata.dat", save.getPath(), zip.getPath());
		AppNet.Upload(Host.app(), an, ap, ini.getString("OnlineBackup", "UL", ""), "HachuDen01", "player", zip.getPath());
		// Only the scheme of the download address is changed. The server speaks only plain HTTP,
		// so the download has to throw.
		String secure = ini.getString("OnlineBackup", "DL", "").replace("http:", "https:");
		try {
			// the stand-in speaks plain HTTP only, so the secure request fails and must stay failed
			AppNet.Download(Host.app(), an, ap, secure, "HachuDen01", "player", zip.getPath() + ".down", 512000);
			fail("downloaded over plain HTTP");
		} catch (Exception expected) {
		}
	}

	@Test
	public void cloudBackupCopiesTheSaveOnceADayAndRestoresIt() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
		File cloud = new File(Host.app().getFilesDir(), FileBackupAgent.FILENAME);
		assertEquals(FileBackupAgent.class.getName(), Host.app().getApplicationInfo().backupAgentName);

		// the first day seen is only recorded
		GamedataManager.Backup(Host.app(), GamedataManager.BackupMode.AUTO);
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), prefs.getString("backup_google_cloud", ""));
		assertFalse(cloud.exists());
		// With an earlier date recorded, the next automatic backup copies the save into the file
		// FileBackupAgent backs up.
		prefs.edit().putString("backup_google_cloud", "20200101").commit();
		GamedataManager.Backup(Host.app(), GamedataManager.BackupMode.AUTO);
		assertEquals("lv=1\nct=42\nserial=3\n", new String(Files.readAllBytes(cloud.toPath())));
		// once a day
		Files.write(save.toPath(), "lv=1\nct=43\n".getBytes());
		GamedataManager.Backup(Host.app(), GamedataManager.BackupMode.AUTO);
		assertEquals("lv=1\nct=42\nserial=3\n", new String(Files.readAllBytes(cloud.toPath())));

		// a new install without a save takes the cloud copy
		save.delete();
		// InitEnvironment does its work only once per process, so the flag is cleared to simulate
		// a fresh start. With no local save, it restores the cloud copy.
		ReflectionHelpers.setStaticField(GamedataManager.class, "mInitEnvironment", false);
		GamedataManager.InitEnvironment(Host.app());
		assertEquals("lv=1\nct=42\nserial=3\n", new String(Files.readAllBytes(save.toPath())));
	}
}
