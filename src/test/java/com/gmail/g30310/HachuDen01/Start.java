/*
 * System properties choose the activity, HelpActivity by default, plus an optional action, data
 * URI and EXTRA_TEXT. The class is looked up in this test's own package, so only simple class
 * names work. After setup the main looper is idled so that posted work and dialogs appear before
 * anything is printed or drawn. The starts recorded on the application are then drained and
 * printed until none is left.
 */
package com.gmail.g30310.HachuDen01;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start example (the host's part): starts one screen under Robolectric, prints the texts it
 * shows and writes PNGs of its window and of its dialog under target/.
 *   mvn -q test -Dtest=Start [-Dactivity=ConfigActivity] [-Daction=ACTION] [-Ddata=URI] [-Dtext=EXTRA_TEXT]
 * Storage permission and the battery optimisation exemption are granted first, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The shadow PowerManager reports this package as exempt, the same state a user would set
		// in the system settings.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);

		String name = System.getProperty("activity", "HelpActivity");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + name);
		Intent intent = new Intent(app, c);
		if (System.getProperty("action") != null) intent.setAction(System.getProperty("action"));
		if (System.getProperty("data") != null) intent.setData(Uri.parse(System.getProperty("data")));
		if (System.getProperty("text") != null) intent.putExtra(Intent.EXTRA_TEXT, System.getProperty("text"));

		Activity activity = Robolectric.buildActivity(c, intent).setup().get();
		// Idling runs work posted during setup, such as delayed dialogs or page loads, before the
		// window is printed and drawn.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + name + (activity.isFinishing() ? " (finished)" : ""));
		show(activity.getWindow().getDecorView(), "target/start-" + name + ".png");
		// Only the latest dialog is drawn, and only if it is still showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			show(dialog.getWindow().getDecorView(), "target/start-" + name + "-dialog.png");
		}
		Intent next = shadowOf(app).getNextStartedActivity();
		// Each call removes the intent it returns, so the loop prints every start in order and
		// stops at null.
		for (; next != null; next = shadowOf(app).getNextStartedActivity())
			System.out.println("== started " + next);
	}

	/**
	 * A view that has never been laid out is measured at exactly 480 wide and at most 800 tall,
	 * then laid out at that size. Its texts are printed, and it is drawn into an ARGB bitmap saved
	 * as a PNG; Math.max(1, …) keeps createBitmap from getting a zero size.
	 */
	static void show(View root, String png) throws Exception {
		if (root.getWidth() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
			root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
		}
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("(picture: " + png + ")");
	}

	/**
	 * Walks the view tree depth first. A WebView prints its last loaded HTML without the head or
	 * tags and with blank lines collapsed; any other non-empty TextView prints its text, marked
	 * when disabled.
	 */
	static void print(View v) {
		// Returning here also skips the children, so a hidden container keeps its whole subtree
		// out of the output.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof WebView) {
			org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) v).getLastLoadDataWithBaseURL();
			String html = (page == null) ? null : page.data;
			// (?s) lets the head pattern span lines; the second replace turns each run of blank
			// lines into a single newline.
			if (html != null) System.out.println(html.replaceAll("(?s)<head>.*</head>|<[^>]*>", "").replaceAll("\\n\\s*\\n+", "\n").trim());
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println((v.isEnabled() ? "" : "(disabled) ") + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
	}
}
