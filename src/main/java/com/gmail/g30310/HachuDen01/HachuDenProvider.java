/*
 * Keeps a battery meter drawn on every home-screen widget of this app. A background service
 * listens for battery, screen, power, boot, unlock, ringer-mode and custom update broadcasts, and
 * redraws when the reading changes or a redraw is forced. The provider callbacks start that
 * service only while mReqStartService is still true; after that they broadcast ACTION_UPDATE to
 * the receiver the service has already registered. The last percent, status and temperature live
 * in static fields of the service. New readings are compared against them to decide whether to
 * redraw, and the redraw pushes one bitmap to each provider class along with a click intent back
 * to the service.
 */
package com.gmail.g30310.HachuDen01;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RemoteViews;

public class HachuDenProvider extends AppWidgetProvider {

	/**
	 * Custom action that forces a redraw. The provider sends it from onUpdate and onReceive, and
	 * the service's receiver registers for it.
	 */
	private static final String ACTION_UPDATE = "com.gmail.g30310.HachuDen01.WidgetService.UPDATE";
	/**
	 * Action set on the PendingIntent attached to each widget image. A tap delivers it to the
	 * service's onStart, which passes it on to onReceive and from there to btnClicked.
	 */
	private static final String ACTION_BTNCLICK = "com.gmail.g30310.HachuDen01.WidgetService.ACTION_BTNCLICK";
	/**
	 * Version code last written to the watchdog log. It starts at 0, so the first
	 * StartServiceTest1 call normally appends the version name and code.
	 */
	private static int mPackageCode = 0;
	/**
	 * Set by CheckSmallDisplay when the service is created. It shrinks the percent text from 46 to
	 * 24 and removes the small downward shift of the number.
	 */
	static boolean mSmallDisplay;
	/**
	 * One-shot flag. Whichever of StartServiceTest1 or onUpdate runs first starts the service and
	 * clears it; later calls only broadcast ACTION_UPDATE.
	 */
	public static boolean mReqStartService = true;
	/**
	 * Provider ids start at 0 and grow by 2, so providers get even ids while the service counter,
	 * starting at 1, hands out odd ones.
	 */
	static int mInstanceId_Mst;
	int mId = -1;
	/**
	 * Created lazily in StartServiceTest1. Until then Watchdog_Write does nothing.
	 */
	static Watchdog mWatchdog = null;

	static void Watchdog_Write(Context context, String msg) {
		if(mWatchdog != null) {
			mWatchdog.Write(context, msg);
		}
	}

	// Debug output is turned off.
	static void Log_d(Context context, int id, String text) {
	}

	// Debug output is turned off.
	static void Log_d(Context context, String text) {
	}

	/**
	 * Assigns the next id on the first call and keeps it, e.g. the first provider gets 0, the next
	 * 2, the next 4.
	 */
	int getId() {
		if(mId == -1) {
			mId = mInstanceId_Mst;
			mInstanceId_Mst += 2;
		}
		return mId;
	}

	/**
	 * Owns the broadcast receiver and the cached battery state, and renders and pushes the widget
	 * bitmaps.
	 */
	public static class WidgetService extends Service {
		/**
		 * Last BatteryManager status. It is -1 until the first reading.
		 */
		public static int mStatus = -1;
		/**
		 * Last battery percent. -1 means no reading yet: it is drawn as the "orz" image with "??",
		 * and onReceive then reads the battery directly and forces a redraw.
		 */
		public static int mPercent = -1;
		/** Battery temperature in tenths of a degree Celsius. */
		public static int mTemperature = 0;
		BroadcastReceiver mBroadcastReceiver = null;
		/**
		 * Counts broadcasts that ended without a redraw. The next logged redraw reports the count
		 * and resets it to 0.
		 */
		public static int mLogCount = 0;
		/**
		 * WIDGET_PROVIDERS and WIDGET_LAYOUTS are paired by index, so they must stay the same
		 * length and order. Index 0 reuses the views built at the start of onReceive.
		 */
		static final Class<?>[] WIDGET_PROVIDERS = {HachuDenProvider.class, WidgetProvider1x1.class, WidgetProvider2x1.class, WidgetProvider2x2.class, WidgetProvider3x3.class};
		static final int[] WIDGET_LAYOUTS = {R.layout.appwidget, R.layout.appwidget1, R.layout.appwidget2, R.layout.appwidget2x2, R.layout.appwidget3x3};
		/** Bumped on every ringer mode change, so the game's SendSoundStatus reloads manner_mode. */
		public static int mMannerModeSerial = 0;
		int mId = -1;
		static int mInstanceId_Mst = 1;

		/**
		 * Starts the service; from Android O on as a foreground service (see onCreate).
		 */
		public static void Start(Context context) {
			Intent intent = new Intent(context, WidgetService.class);
			if (NotificationHelper.isOreoOrLater()) {
				context.startForegroundService(intent);
			} else {
				context.startService(intent);
			}
		}

		int getId() {
			if(mId == -1) {
				mId = mInstanceId_Mst;
				mInstanceId_Mst += 2;
			}
			return mId;
		}

		/**
		 * Unregisters any earlier receiver first, so repeated onStart calls do not stack
		 * receivers. The anonymous receiver forwards every matching broadcast to the service's own
		 * onReceive.
		 */
		void regReceiver(Context context) {
			unregReceiver(context);
			Log_d(context, getId(), "*regReceiver*");
			Watchdog_Write(context, "Service.regReceiver");
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		    filter.addAction(Intent.ACTION_SCREEN_ON);
		    filter.addAction(Intent.ACTION_POWER_CONNECTED);
		    filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		    filter.addAction(Intent.ACTION_BOOT_COMPLETED);
		    filter.addAction(Intent.ACTION_USER_PRESENT);
		    filter.addAction(ACTION_UPDATE);
		    filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
	        mBroadcastReceiver = new BroadcastReceiver() {
			    @Override
				public void onReceive(Context context, Intent intent) {
			    	WidgetService.this.onReceive(context, intent);
			    }
		    };
		    // Registered on the application context, the same one unregReceiver unregisters from.
		    context.getApplicationContext().registerReceiver(mBroadcastReceiver, filter);
		}

		void unregReceiver(Context context) {
		    if(mBroadcastReceiver != null) {
				Watchdog_Write(context, "Service.unregReceiver");
		    	Log_d(context, getId(), "*unregReceiver*");
		    	context.getApplicationContext().unregisterReceiver(mBroadcastReceiver);
		    	mBroadcastReceiver = null;
		    }
		}

		/**
		 * A display counts as small only when both its width and its height are under 480 pixels.
		 */
		void CheckSmallDisplay() {
			WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
			Display dsp = wm.getDefaultDisplay();
			if(dsp.getWidth() < 480 && dsp.getHeight() < 480)
				mSmallDisplay = true;
			else
				mSmallDisplay = false;
		}

		/**
		 * The display check runs before the receiver is registered, because the first broadcast
		 * can trigger a redraw that reads mSmallDisplay. On Android O and later the service must
		 * call startForeground soon after startForegroundService, or the system stops it.
		 */
		@Override
		public void onCreate() {
			Watchdog_Write(getApplicationContext(), "Service.onCreate");
			Log_d(getApplicationContext(), getId(), "onCreate");
			CheckSmallDisplay();
			regReceiver(getApplicationContext());
			super.onCreate();
			if (NotificationHelper.isOreoOrLater()) {
				startForeground(1, new NotificationHelper(this).getNotification().build());
			}
		}

		@Override
		public IBinder onBind(Intent intent) {
			Watchdog_Write(getApplicationContext(), "Service.onBind");
			Log_d(getApplicationContext(), getId(), "onBind");
			return null;
		}

		/**
		 * Returning true asks the system to call onRebind when a client binds again.
		 */
		@Override
		public boolean onUnbind(Intent intent) {
			Watchdog_Write(getApplicationContext(), "Service.onUnbind");
			Log_d(getApplicationContext(), getId(), "onUnbind");
			super.onUnbind(intent);
			return true;
		}

		@Override
		public void onRebind(Intent intent) {
			Watchdog_Write(getApplicationContext(), "Service.onRebind");
			Log_d(getApplicationContext(), getId(), "onRebind");
			super.onRebind(intent);
		}

		@Override
		public void onDestroy() {
			Watchdog_Write(getApplicationContext(), "Service.onDestroy");
			Log_d(getApplicationContext(), getId(), "onDestroy");
			unregReceiver(getApplicationContext());
			super.onDestroy();
		}

		/**
		 * Resetting mPercent to -1 makes the next battery reading compare as changed, so the
		 * sticky battery broadcast delivered on registration causes a redraw. The start intent
		 * itself is also handled, which is how a widget tap (ACTION_BTNCLICK) reaches btnClicked.
		 */
		@Override
		public void onStart(Intent intent, int startId) {
			Log_d(getApplicationContext(), getId(), "onStart ");
			Watchdog_Write(getApplicationContext(), "Service.onStart");
			mPercent = -1;
			mLogCount = 0;
			Context context = getApplicationContext();
		    regReceiver(context);
		    onReceive(context, intent);
		}

		/**
		 * True only when the status is charging or full and the "charging" preference (default
		 * true) is on. Turning that preference off shows the plain meter images even while plugged
		 * in.
		 */
		boolean isCharging(Context context) {
			boolean flag = false;
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			boolean fcheck = pref.getBoolean("charging", true);
			if((mStatus == BatteryManager.BATTERY_STATUS_CHARGING) && fcheck)
				flag = true;
			else if((mStatus == BatteryManager.BATTERY_STATUS_FULL) && fcheck)
				flag = true;
			return flag;
		}

		/**
		 * Handles the service's start intents and every broadcast it registered for. It updates
		 * the cached battery state, decides whether anything changed, logs the reason, and pushes
		 * new bitmaps to all widgets only when flag_update ends up true.
		 */
		protected void onReceive(Context context, Intent intent) {
			boolean flag_update = false;
			Log_d(getApplicationContext(), getId(), "onReceive");
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
			// Built before the action checks so btnClicked can receive it. It is also the layout
			// for provider index 0.
			RemoteViews views = new RemoteViews(this.getPackageName(), R.layout.appwidget);

			// A null intent or action changes nothing and leaves flag_update false, so no redraw
			// happens.
			if ((intent == null) || (intent.getAction() == null)) {
			} else {
				String action = intent.getAction();
				Log_d(getApplicationContext(), getId(), action);
				if(ACTION_BTNCLICK.equals(action)) {
					btnClicked(views);
				}
				// A ringer change stores manner mode and bumps the serial, but on its own it does
				// not redraw.
				if(AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)) {
					UpdateMannerMode(context);
					mMannerModeSerial++;
				}
				if (Intent.ACTION_BATTERY_CHANGED.equals(action)
					|| Intent.ACTION_SCREEN_ON.equals(action)
					|| Intent.ACTION_POWER_CONNECTED.equals(action)
					|| Intent.ACTION_POWER_DISCONNECTED.equals(action)
					|| Intent.ACTION_BOOT_COMPLETED.equals(action)
					|| Intent.ACTION_USER_PRESENT.equals(action)
					|| ACTION_UPDATE.equals(action))
				{
					// Shortened action name, used only for logging.
					String action_short = action.replace("android.intent.action.", "").replace("com.gmail.g30310.HachuDen01.", "");
					int old_percent = mPercent;
					int old_status = mStatus;
					String s = "";
					if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
						// Integer percent, e.g. level 57 of scale 100 gives 57, and level 3 of
						// scale 5 gives 60. The default scale of 1 keeps a missing extra from
						// dividing by zero.
						mPercent = intent.getIntExtra("level", 0) * 100 / intent.getIntExtra("scale", 1);
						mStatus = intent.getIntExtra("status", 0);
						mTemperature = intent.getIntExtra("temperature", 0);
					} else {
						// The other actions carry no battery extras, so the current values are
						// read from the sticky battery broadcast.
						getBatteryStatusNow(context);
					}
					Log_d(getApplicationContext(), getId(), action_short);

					// A full status is shown as 100 even if the level reads lower, e.g. 98.
					if(mStatus == BatteryManager.BATTERY_STATUS_FULL) {
						Log_d(getApplicationContext(), getId(), "BATTERY_STATUS_FULL " + mPercent + "->" + 100);
						mPercent = 100;
					}

					// Skips the redraw only when neither percent nor status changed and the action
					// is not UPDATE or SCREEN_ON, which always force one.
					if((old_percent == mPercent) && (old_status == mStatus) && !ACTION_UPDATE.equals(action) && !Intent.ACTION_SCREEN_ON.equals(action)) {
					} else {
						Log_d(getApplicationContext(), getId(), "UPDATE " + mPercent);
						// The reason text is built only when the percent is unchanged, to explain
						// why a redraw happened anyway.
						if(old_percent == mPercent) {
							if(old_status != mStatus) {
								switch (mStatus) {
								case BatteryManager.BATTERY_STATUS_UNKNOWN:	s += " STATUS_UNKNOWN"; break;
								case BatteryManager.BATTERY_STATUS_CHARGING: s += " STATUS_CHARGING"; break;
								case BatteryManager.BATTERY_STATUS_DISCHARGING: s += " STATUS_DISCHARGING"; break;
								case BatteryManager.BATTERY_STATUS_NOT_CHARGING: s += " STATUS_NOT_CHARGING"; break;
								case BatteryManager.BATTERY_STATUS_FULL: s += " STATUS_FULL"; break;
								}
							}
								
							if(ACTION_UPDATE.equals(action)) s += " UPDATE";
							if(Intent.ACTION_SCREEN_ON.equals(action)) s += " SCREEN_ON";
						}
						flag_update = true;
					}
					// Unlocking forces one redraw even when nothing changed.
					if(!flag_update && Intent.ACTION_USER_PRESENT.equals(action)) {
						Log_d(getApplicationContext(), getId(), "UPDATE (ACTION_USER_PRESENT)");
						s += " USER_PRESENT";
						flag_update = true;
					}
					// If the reading still leaves mPercent at -1, reads again directly and forces
					// a redraw.
					if(mPercent == -1) {
						Log_d(getApplicationContext(), getId(), "UPDATE (-1)");
						getBatteryStatusNow(context);
						flag_update = true;
					}

					// Log line example: 50 changing to 49 after 3 skipped broadcasts gives
					// "Service.onReceive 50 to 49 (3)".
					if(flag_update) {
						String s0, s1;
						if(mLogCount == 0)
							s0 = "";
						else
							s0 = " (" + Integer.toString(mLogCount) + ")";
						if(mPercent == old_percent)
							s1 = "";
						else
							s1 = " to " + Integer.toString(mPercent);
						Watchdog_Write(context, "Service.onReceive " + Integer.toString(old_percent) + s1 + s0 + s);
						mLogCount = 0;
					} else
						mLogCount++;
				}
			}
			if(flag_update) {
				Intent intent2 = new Intent(this, WidgetService.class);
				intent2.setAction(ACTION_BTNCLICK);
				// One PendingIntent with request code 0 is shared by every widget, so any tap
				// reaches this service with ACTION_BTNCLICK.
				PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent2, 0);

				// Every provider's widgets, each with its own layout.
				for(int i = 0; i < WIDGET_PROVIDERS.length; i++) {
					RemoteViews providerViews = (i == 0) ? views : new RemoteViews(this.getPackageName(), WIDGET_LAYOUTS[i]);
					UpdateImageViewBitmap(context, appWidgetManager, providerViews);
					providerViews.setOnClickPendingIntent(R.id.ImageView, pendingIntent);
					ComponentName thisWidget = new ComponentName(this, WIDGET_PROVIDERS[i]);
					appWidgetManager.updateAppWidget(thisWidget, providerViews);
				}
				Log_d(getApplicationContext(), "updateAppWidget [OK]");
			} else
				Log_d(getApplicationContext(), "updateAppWidget [SKIP]");
		}

		/**
		 * A "sphere_alert_ver" still at "0.00" opens FirstActivity. Otherwise "version_code" is
		 * set to 1 if it is missing, and btnClicked2 picks the screen to open.
		 */
		void btnClicked(RemoteViews views) {
			Log_d(getApplicationContext(), getId(), "btnClicked ");
			int version = 0;
			String ver = "";
			SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			// If a stored value has a different type, the getter throws. When getString fails, ver
			// stays "" and the else branch runs.
			try {
				ver = defaultPreferences.getString("sphere_alert_ver", "0.00");
				version = defaultPreferences.getInt("version_code", 0);
			} catch(Exception e) { 
				version = 0;
			}
			if("0.00".compareToIgnoreCase(ver) == 0) {
				Intent intent0 = new Intent(this, FirstActivity.class);
				intent0.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent0);
			} else {
				if(version == 0) {
					SharedPreferences.Editor editor = defaultPreferences.edit();
					editor.putInt("version_code", 1);
					editor.commit();
				}
				btnClicked2();
			}
		}

		/**
		 * The "sphere" preference (default true) chooses between the main HachuDen01 activity and
		 * ConfigActivity.
		 */
		void btnClicked2() {
			SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			boolean sphere = Boolean.valueOf(defaultPreferences.getBoolean("sphere", true));
			if(sphere) {
				Intent intent = new Intent(this, HachuDen01.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, ConfigActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				startActivity(intent);
			}
		}

		/**
		 * A silent or vibrate ringer counts as manner mode. The result is stored in preferences,
		 * where the game's SendSoundStatus reads it; MyGLSurfaceView.Init calls this too.
		 */
		static void UpdateMannerMode(Context context) {
			AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			int RingerMode = am.getRingerMode();
			boolean MannerMode = (RingerMode == AudioManager.RINGER_MODE_SILENT) ||
					(RingerMode == AudioManager.RINGER_MODE_VIBRATE);
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putBoolean("manner_mode", MannerMode);
			editor.commit();
		}

		/**
		 * Registering a null receiver for ACTION_BATTERY_CHANGED returns the current sticky
		 * battery intent without keeping any registration.
		 */
		void getBatteryStatusNow(Context context) {
			Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			int status = intent.getIntExtra("status", 0);
			int percent = intent.getIntExtra("level", 0) * 100 / intent.getIntExtra("scale", 1);
			mPercent = percent;
			mStatus = status;
			mTemperature = intent.getIntExtra("temperature", 0);
		}

		/**
		 * Composes the widget image: transparent canvas, optional rounded background, optional
		 * edge overlay, meter image, optional outlined percent text, then optional temperature.
		 * The result is set on views. Any exception during drawing ends the method with no bitmap
		 * set.
		 */
		void UpdateImageViewBitmap(Context context, AppWidgetManager appWidgetManager, RemoteViews views) {
			Log_d(getApplicationContext(), getId(), "UpdateImage");
			try {
				int percent = mPercent;
				SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				// Ten-point bucket, e.g. 57 gives 5 and the image "meter0050", while 100 gives 10
				// and "meter0100".
				int num_img = percent / 10;
				if(num_img < 0)
					num_img = 0;
				if(num_img > 10)
					num_img = 10;
				boolean charging = isCharging(context);
				String src = "meter" + String.format("%1$04d", num_img * 10);
				if(percent < 0)
					src = "orz";
				else
					if(charging) {
						if(num_img == 10)
							src = "miku02";
						else
							src = "sleep";
					}

				int color = Color.WHITE;
				// An "edge" of "blue" draws a blue overlay with a cyan outline, and "white" a
				// white overlay and outline. Any other value draws neither.
				String s1 = defaultPreferences.getString("edge", "white");
				boolean print_blue = false;
				if(s1.compareToIgnoreCase("blue") == 0) print_blue = true;
				boolean print_color = false;
				if(s1.compareToIgnoreCase("white") == 0) print_color = true;
				boolean print_any_color = false;
				if(print_blue || print_color) print_any_color = true;
				String edge_prefix = "bg_white_";
				color = Color.argb(0xff, 0xff, 0xff, 0xff);
				if(print_blue) {
					edge_prefix = "bg_blue_";
					color = Color.argb(0xff, 0, 0xff, 0xff);
				}

				String src2;
				// The edge image mirrors src: the charging and unknown cases reuse those names,
				// and otherwise the bucket is used without "meter", e.g. "bg_white_0050".
				if(charging || (percent < 0)) src2 = edge_prefix + src;
				else src2 = edge_prefix + String.format("%1$04d", num_img * 10);

				Resources res = context.getResources();
				// Drawables are looked up by name, so the names built above must match resource
				// names.
				Bitmap bitmap = BitmapFactory.decodeResource(res, context.getResources().getIdentifier(src, "drawable", context.getPackageName()));

				int width = bitmap.getWidth();
				int height = bitmap.getHeight();

				// The canvas takes the size of the meter image, and every later layer is
				// positioned against it.
				Bitmap canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(canvasBitmap);
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setTypeface(Typeface.DEFAULT_BOLD);
				paint.setColor(Color.TRANSPARENT);
				canvas.drawRect(0, 0, width, height, paint);

				boolean bg = defaultPreferences.getBoolean("bg", true);
				// Rounded background in the "bg_color" preference color, by default black at alpha
				// 0x60. It is inset 1 pixel on the left and 2 on the right.
				if(bg) {
					paint.setColor(defaultPreferences.getInt("bg_color", Color.argb(0x60,0x00,0x00,0x00)));
					RectF rect = new RectF(1, 0, width - 2, height - 1);
					canvas.drawRoundRect(rect, 16, 16, paint);
				}

				boolean percent_print = defaultPreferences.getBoolean("percent", true);
				int percent_color = defaultPreferences.getInt("percent_color", Color.argb(255, 0x00, 0x00, 0x00));

				if(print_any_color) {
					paint.setColor(color);
					Bitmap bitmap2 = BitmapFactory.decodeResource(res, context.getResources().getIdentifier(src2, "drawable", context.getPackageName()));
					canvas.drawBitmap(bitmap2, 0, 0, paint);
				}

				if(percent_print) {
					float h = 46f;
					if(mSmallDisplay) {
						h = 24;
					}
					paint.setTextSize(h);
					paint.setTextAlign(Paint.Align.RIGHT);
					paint.setColor(Color.BLACK);
					// The meter image is drawn after the background and edge overlay so it sits on
					// top of them, with the text drawn after it.
					canvas.drawBitmap(bitmap, 0, 0, paint);

					paint.setColor(percent_color);

					width = bitmap.getWidth();
					height = bitmap.getHeight();
					// The text baseline sits at 90% of the height, or at 30% when the level is 40
					// or below and not charging. For a height of 100 that is 90 versus 30.
					float base_y = height * 0.9f;

					String s = "" + percent;

					if(percent < 0)
						s = "??";

					paint.setTextSize(24f);
					// Both offsets are measured at size 24. delta is the gap before the percent
					// sign, and delta2 lowers the number slightly on normal displays.
					float delta = paint.measureText("8") * 0.2f;
					float delta2 = paint.measureText("8") * 0.1f;
					if(mSmallDisplay) delta2 = 0.0f;

					paint.setTextSize(h);
					float len = paint.measureText("100");
					// The number is right-aligned at the width of "100" plus half a digit, so
					// one-, two- and three-digit values share the same right edge.
					float x = len + paint.measureText("8") * 0.5f;
					if((percent <= 40) && !charging) {
						base_y = height * 0.3f;
					}

					// Outline pass: the text path and the text are stroked 4 pixels wide in the
					// edge color. The filled pass below, in percent_color, then lands on top of
					// that outline.
					if(print_any_color) {
						String s2 = "%";
						float f_x = x;
						float f_y = base_y + delta2;
						Path path = new Path();
						paint.setColor(color);
						paint.setStyle(Paint.Style.STROKE);
						paint.setStrokeWidth(4);
						paint.setTextSize(h);
						paint.setTextAlign(Paint.Align.RIGHT);
						paint.getTextPath(s, 0, s.length(), f_x, f_y, path);
						canvas.drawPath(path, paint);
						canvas.drawText(s, f_x, f_y, paint);

						paint.setTextSize(24f);
						paint.setTextAlign(Paint.Align.LEFT);
						f_x = x + delta;
						f_y = base_y;
						paint.getTextPath(s2, 0, 1, f_x, f_y, path);
						canvas.drawPath(path, paint);
						canvas.drawText(s2, f_x, f_y, paint);
						paint.setStyle(Paint.Style.FILL);
					}

					paint.setColor(percent_color);
					paint.setTextAlign(Paint.Align.LEFT);
					paint.setTextSize(24f);
					canvas.drawText("%", x + delta, base_y, paint);
					paint.setTextSize(h);
					paint.setTextAlign(Paint.Align.RIGHT);
					canvas.drawText(s, x, base_y + delta2, paint);
					paint.setTextAlign(Paint.Align.LEFT);
				} else {
					paint.setColor(Color.BLACK);
					canvas.drawBitmap(bitmap, 0, 0, paint);
				}

				// Temperature setting: "0" none, "1" Celsius, "2" Fahrenheit, "3" Kelvin.
				String temperature = defaultPreferences.getString("temperature", "1");
				if(!"0".equals(temperature)) {
					// The battery reports tenths of a degree, e.g. 312 gives 31.2 °C, 88.16 °F or
					// 304.35 K.
					float celsius = mTemperature / 10f;
					String t;
					if("2".equals(temperature))
						t = context.getString(R.string.fahrenheit, celsius * 9f / 5f + 32f);
					else if("3".equals(temperature))
						t = context.getString(R.string.kelvin, celsius + 273.15f);
					else
						t = context.getString(R.string.celsius, celsius);
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(percent_color);
					paint.setTextAlign(Paint.Align.LEFT);
					paint.setTextSize(20f);
					// At the top, or at the bottom while the percent text sits at the top.
					float y = ((percent <= 40) && !charging) ? canvasBitmap.getHeight() - 6 : 20;
					canvas.drawText(t, 4, y, paint);
				}

				views.setImageViewBitmap(R.id.ImageView, canvasBitmap);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Creates the watchdog on the first call. It starts the service only while mReqStartService is
	 * set, logging version info when the version code differs from the last logged one.
	 */
	public static void StartServiceTest1(Context context) {
		if(mWatchdog == null) {
			mWatchdog = new Watchdog(context, "HachuDen", "hachuden_old");
		}

		if(mReqStartService) {
			String s = "";
			try {
				String pkgName = context.getPackageName();
				PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_META_DATA);
				if(mPackageCode != pkgInfo.versionCode) {
					mPackageCode = pkgInfo.versionCode;
					s = " (" + pkgInfo.versionName + " " + Integer.toString(mPackageCode) + ")";
				}
			} catch(Exception e) {
			}
			Watchdog_Write(context, "startService" + s);
			mReqStartService = false;
			Log_d(context, "StartService*");
			context.startService(new Intent(context, WidgetService.class));
			// Cleared here too, so the service's first reading is treated as a change.
			WidgetService.mPercent = -1;
			WidgetService.mLogCount = 0;
		}
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		Log_d(context, getId(), "onEnabled*");
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		Log_d(context, getId(), "onUpdate* " + mId);
		Watchdog_Write(context, mReqStartService ? "onUpdate (StartService)" : "onUpdate");
		if(mReqStartService) {
			mReqStartService = false;
			Log_d(context, getId(), "startService");
			Intent intent = new Intent(context, WidgetService.class);
			intent.putExtra("id", getId());
			context.startService(intent);
			WidgetService.mPercent = -1;
			WidgetService.mLogCount = 0;
		} else {
			Log_d(context, getId(), "sendBroadcast WidgetService.UPDATE");
			context.sendBroadcast(new Intent(ACTION_UPDATE));
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		String action = "nuknown";
		if ((intent == null) || (intent.getAction() == null)) {
		} else {
			action = intent.getAction();
		}
		Log_d(context, mId, "onReceive* " + action);
		if(action.endsWith("ACTION_READY")) {
			Watchdog_Write(context, action);
			context.sendBroadcast(new Intent(ACTION_UPDATE));
			Log_d(context, getId(), "sendBroadcast WidgetService.UPDATE");
		}
	}

	@Override
	public void onDisabled(Context context) {
		// Only logged; the service keeps running after the last widget is removed.
		super.onDisabled(context);
		Watchdog_Write(context, "onDisabled");
		Log_d(context, getId(), "onDisabled*");
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		Watchdog_Write(context, "onDeleted");
		Log_d(context, getId(), "onDeleted*");
	}
}
