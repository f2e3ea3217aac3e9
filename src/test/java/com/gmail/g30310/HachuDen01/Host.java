package com.gmail.g30310.HachuDen01;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.RuntimeEnvironment;

/** What the host (Android, the user, the GPU) does for the tests. */
class Host {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The device's app data directory (/data/data/<package>), where the app keeps its save and logs. */
	static void device() {
		new File(GamedataManager.GetLocalDirectory(app())).mkdirs();
	}

	/** The user grants storage and the battery optimisation exemption, as PermissionActivity asks. */
	static void grant() {
		device();
		shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app().getPackageName(), true);
	}

	/** The GL10 the renderer is handed: answers every call, with "stand-in" for the GL strings. */
	static GL10 gl() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
			Class<?> r = method.getReturnType();
			if (r == String.class) return "stand-in";
			if (r == int.class) return 0;
			if (r == boolean.class) return false;
			return null;
		});
	}

	/** The user taps a dialog button; its listener runs through the main thread's handler. */
	static void click(android.app.AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Removes what a test wrote under the storage root GamedataManager picked on this machine. */
	static void cleanStorage() {
		String root = GamedataManager.GetStorageDirectoryRootCache();
		if (root.length() > 0) {
			delete(new File(GamedataManager.GetStorageDirectory(app(), root)));
			delete(new File(GamedataManager.GetStorageTempDirectory(app(), root)));
		}
	}

	static void delete(File f) {
		File[] list = f.listFiles();
		for (int i = 0; list != null && i < list.length; i++) delete(list[i]);
		f.delete();
	}
}
