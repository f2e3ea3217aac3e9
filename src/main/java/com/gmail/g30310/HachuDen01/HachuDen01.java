/*
 * Runs the main full-screen activity: it restores data shared to it by a send intent, hosts an
 * OpenGL view, and keeps a stored version code that decides whether an update notice is shown at
 * startup. onCreate must read package info first, because the debug flag and package code it sets
 * are used by the logging, menu and version checks that follow. Text requests reach
 * dispatchResponse, which posts them to a handler on the activity's thread; the handler parses
 * each as an IniProfile and shows an alert, a toast or a fragment dialog. Shared preferences keys
 * "se", "manner_mode" and "version_code" carry state across launches and menu actions.
 */
package com.gmail.g30310.HachuDen01;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("DefaultLocale")
public class HachuDen01 extends FragmentActivity {
	private final static String TAG = "HachuDen";
	
	/**
	 * Null until onCreate builds it, so Watchdog_Write is a no-op before then and after an early
	 * permission return.
	 */
	Watchdog		mWatchdog = null;
	Toast			mToast = null;
	
	/**
	 * Static and public; the handler joins these two with ";" only for a "status" dialog tag.
	 */
	public static String mExpBonusStr = "";
	public static String mResBonusStr = "";
	
	/**
	 * Stays 0 until onCreate reads the installed version code; 0 is also the stored value that
	 * marks a first launch.
	 */
	private int		mPackageCode = 0;
	private boolean mApplicationDebuggable = false;
	
	/**
	 * A Handler built with no Looper binds to the thread constructing the activity, so its
	 * messages run on that thread.
	 */
	final Handler handler = new ResponseHandler(this, this.getSupportFragmentManager());
	
	public boolean IsApplicationDebuggable()
	{
		return mApplicationDebuggable;
	}
	
	/**
	 * Menu item ids, matched again in onOptionsItemSelected; the two debug ids are added only in
	 * debuggable builds.
	 */
	final int ID_Config=0;
	final int ID_Help=1;
	final int ID_Sound=2;
	final int ID_Debug=3;
	final int ID_DebugCommand=4;
	
	public MyGLSurfaceView glView;	//!< OpenGLを描画するView
	
	public ProgressDialog progressDialog = null;
	
	final public static String ACTION_UPDATE = "com.gmail.g30310.HachuDen01.WidgetService.UPDATE";
	
	public HachuDen01() {
		super();
	}
	
	public static final String ACTION_BTNCLICK = "com.gmail.g30310.HachuDen01.WidgetService.ACTION_BTNCLICK";
	
	void Watchdog_Write(String message)
	{
		if (mWatchdog != null) {
			mWatchdog.Write(getApplicationContext(), message);
		}
	}
	
	void Log_i(String message)
	{
		if (mApplicationDebuggable) {
			Log.i(TAG, message);
		}
	}
	
	/**
	 * Sizes the buffer from the file length and fills it with one read; an open failure leaves the
	 * empty array, so callers get length 0 instead of an exception.
	 */
	public byte[] read(String path) {
		byte[] buf = new byte[0];
		BufferedInputStream in = null;

		try {
			File file = new File(path);
			in = new BufferedInputStream ( new FileInputStream(file) );
			buf = new byte[(int)file.length()];
			in.read(buf);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		return buf;
	}

	/**
	 * Returns true only when writing and flushing completed; any IOException yields false, and the
	 * stream is closed in every case.
	 */
	public boolean write(String path, byte[] buf) {
		BufferedOutputStream out = null;
		
		try {
			File file=new File(path);
			out = new BufferedOutputStream ( new FileOutputStream(file) );
			out.write(buf);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if ( out != null ) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs before the permission check, so the environment is set even when onCreate returns
		// early and skips the rest of setup.
		GamedataManager.InitEnvironment(this.getApplicationContext());
		if (!PermissionActivity.CheckAndRequestPermissions(this)) {
			return;
		}
		
		Intent intent = getIntent();
        // A shared text names the data to restore: a path ending in "dropbox.tmp" goes to
        // GamedataManager.Restore, anything else is treated as a file URI.
        if (Intent.ACTION_SEND.equals(intent.getAction())){
        	Bundle extras = intent.getExtras();
        	if (extras != null) {
        		try {
        			String s = extras.getCharSequence(Intent.EXTRA_TEXT).toString();
        			// The text is URL-decoded first so that escaped characters in the path become
        			// literal before the suffix test and prefix strip.
        			s = URLDecoder.decode(s, "UTF-8");
        			
        			if (s.endsWith("dropbox.tmp")) {
        				if (GamedataManager.Restore(this.getApplicationContext(), s)){
	        				Toast.makeText(this, 
	        						getResources().getString(R.string.gamedata_restore_success).replaceFirst("\\[path\\]", "Dropbox"), 
	        						Toast.LENGTH_LONG
	        					).show();
        				}
        			} else {
	        			s = s.substring("file://".length());
	        			
	        			byte[] data = read(s);
	        			// Only files over 1024 bytes are Base64-decoded and copied to the local
	        			// path; smaller ones are ignored without a message.
	        			if (data.length > 1024) {
	        				data = Base64.decode(data, Base64.DEFAULT);
	        				if (write(GamedataManager.GetLocalPath(this.getApplicationContext()), data)) {
		        				Toast.makeText(this, 
		        						getResources().getString(R.string.gamedata_restore_success).replaceFirst("\\[path\\]", s), 
		        						Toast.LENGTH_LONG
		        					).show();
	        				}
	        			} 
        			}
        		} catch (Exception e) {
        		}
        	}
        }
		
		try {
			String packageName = getPackageName();
			
			int flags = PackageManager.GET_META_DATA;

			PackageManager pm = getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(packageName, flags);

			mPackageCode = packageInfo.versionCode;

			// Reads the debuggable flag from the installed package, which gates Log_i output and
			// the debug menu items.
			if ( ( packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE ) != 0 ) {
				// アプリはデバッグモード
				mApplicationDebuggable = true;
			}

		} catch ( PackageManager.NameNotFoundException e ) {
		}
		
		mWatchdog = new Watchdog(getApplicationContext(), "HachuDen", "hachune_sp");
		{
			// Caps the watchdog log at 16*1024 = 16384 bytes.
			mWatchdog.SetLogSizeMax(16*1024L);
			Log_i(mWatchdog.GetLogPath(0));
		}
		
		//タイトルを表示しない
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		LayoutInflater inflater = getLayoutInflater();

		View layout = inflater.inflate(R.layout.main, null);

		//常時画面ON
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(layout);
		
		//glViewを関連付ける
		View glsv = layout.findViewById(R.id.MyView01);
		// Stays null when the layout's view is not a MyGLSurfaceView; onResume and onPause check
		// for null.
		glView = ( glsv instanceof MyGLSurfaceView ) ? (MyGLSurfaceView) glsv : null;
		
		if( glView != null )
		{
			ApplicationInfo aInfo = getApplicationInfo();
			// Gives the view the package file path and the cache directory, the latter with a
			// trailing slash so names can be appended directly.
			glView._Path = aInfo.publicSourceDir;	//!< Zipのパスを取得
			
			glView._CacheDir = getCacheDir().toString()+"/";
			glView._Activity = this;
		}
		
		//Notification バーを消す
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Last step, since it needs mPackageCode and may send a command through glView.
		ShowVersionUpInfo();
	}
	
	/**
	 * First treats text as a string-resource name; if no such resource exists the lookup throws
	 * and the name itself is returned unchanged.
	 */
	private String getText(IniProfile profile, String tag, String text)
	{
		String key = text;
		
		try {
			int res = getResources().getIdentifier(key, "string", getApplicationContext().getPackageName());
			text = this.getResources().getString(res);
		} catch (Exception e) {
			return key;
		}

		try {
			// Each "{$name}" placeholder is replaced by the profile value under key "$name" in
			// section tag, or by "" if absent; for example "{$Gold}" looks up "$Gold".
			Pattern p = Pattern.compile("\\{\\$.+?\\}");
			Matcher m = p.matcher(text);
			
			while (m.find()) {
				String param = m.group();
				
				key = param.substring(1, param.length()-1);
				// String.replace swaps every copy of the same placeholder at once, so later
				// matches of it find nothing left to change.
				text = text.replace(param, profile.getString(tag, key, ""));
			}
		} catch (Exception e) {
			// ignore any exception.
		}
		
		return text;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if( glView != null )	glView.onResume();
		
		Watchdog_Write("onResume");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Cancels any pending toast so it does not stay on screen after the activity leaves the
		// foreground.
		if (mToast != null) {
			mToast.cancel();
		}
		
		if( glView != null )	glView.onPause();
		
		// Announces the pause through an ACTION_UPDATE broadcast.
		Intent update = new Intent(HachuDen01.ACTION_UPDATE);
		sendBroadcast(update);
	}
	
	public void UpdateMenuItemSound(MenuItem item)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean bSe = preferences.getBoolean("se", true);

		// The icon follows the stored "se" flag, which defaults to true, so with no saved value
		// the sound-on icon is shown.
		if (!bSe) {
			item.setIcon(android.R.drawable.ic_lock_silent_mode);
		} else {
			item.setIcon(android.R.drawable.ic_lock_silent_mode_off);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		MenuItem configItem		= menu.add(0, ID_Config, 0, R.string.menu_config);
		MenuItem helpItem		= menu.add(0, ID_Help, 0, R.string.menu_help);
		MenuItem soundItem		= menu.add(0, ID_Sound, 0, R.string.se);
		
		configItem		.setIcon(android.R.drawable.ic_menu_preferences);
		helpItem		.setIcon(android.R.drawable.ic_menu_help);
		
		UpdateMenuItemSound(soundItem);
		
		if (mApplicationDebuggable) {
			menu.add(0, ID_Debug, 0, "debug").setIcon(android.R.drawable.ic_menu_manage);
			menu.add(0, ID_DebugCommand, 0, "debug2").setIcon(android.R.drawable.ic_menu_manage);
		}
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		Boolean ret = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			do {
				// the native side consumed the back key
				if (glView.jniKeyDown(keyCode) != 0) {
					ret = true;
					break;
				}

				ret = false;
			} while(false);
		}

		// Returning false without calling super skips the default back handling in
		// super.onKeyDown.
		if(ret)	return false;
		
		return super.onKeyDown(keyCode, msg);
	}
	
	/**
	 * Opens the config screen in a new task with the "menu" extra set to false; CmdHelp does the
	 * same for the help screen.
	 */
	public synchronized void CmdConfig() {
		Intent intent = new Intent();
		intent.setClassName("com.gmail.g30310.HachuDen01", "com.gmail.g30310.HachuDen01.ConfigActivity");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		intent.putExtra("menu", false);
		
		startActivity(intent);
	}
	
	public synchronized void CmdHelp() {
		Intent intent = new Intent();
		intent.setClassName("com.gmail.g30310.HachuDen01", "com.gmail.g30310.HachuDen01.HelpActivity");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		intent.putExtra("menu", false);
		
		startActivity(intent);
	}
	
	public synchronized void CmdSound() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		boolean bSeRead		= sp.getBoolean("se", true);
		boolean bMannerRead = sp.getBoolean("manner_mode", true);
		
		// leaving manner mode always turns the sound on, otherwise toggle it
		if (bMannerRead) {
			bSeRead = true;
		} else {
			bSeRead = !bSeRead;
		}
		
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("se", bSeRead);
		// Manner mode is cleared on every press, so only the first press after it is set forces
		// sound on.
		editor.putBoolean("manner_mode", false);
		editor.commit();
		
		// Preferences are committed before the view is told, so LoadPreferences reads the new
		// values.
		glView.SendSoundStatus(true);
		glView.LoadPreferences();
	}

	/**
	 * Turns each posted text into UI: a profile is parsed from it and its contents pick an alert,
	 * a toast, or a progress dialog plus a fragment dialog.
	 */
	static class ResponseHandler extends Handler
	{
		public FragmentManager mFragmentManager;
		public HachuDen01 mOwner;
		
		public ResponseHandler(HachuDen01 activity, FragmentManager fragmentManager) {
			super();
			mOwner = activity;
			mFragmentManager = fragmentManager;
		}
		
		@SuppressLint("DefaultLocale")
		@Override
		public void handleMessage(Message msg)
		{
			try {
				String text = msg.obj.toString();
				IniProfile profile = new IniProfile(text);
				
				// The value read with an empty section and key selects the branch; only
				// "AlertDialog" opens the plain alert.
				String tag = profile.getString("", "", "");	// get new tag.
				
				if (tag.equals("AlertDialog")) {
					String titleKey = profile.getString(tag, "Title", "(error)");
					String msgKey = profile.getString(tag, "Message", "(error)");
					
					titleKey = mOwner.getText(profile, tag, titleKey);
					msgKey = mOwner.getText(profile, tag, msgKey);
					
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mOwner)
						.setTitle(titleKey)
						.setMessage(msgKey)
						.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
					alertDialogBuilder.create();
					alertDialogBuilder.show();
				} else {
					String toastTag		= profile.getString("Toast", "Tag", "");
					
					// A non-empty Toast Tag takes the toast branch; with Item "Potion" and Count 3
					// the key becomes "dialog_itemlist_potion_name" and the text gets " +3"
					// appended.
					if (toastTag.length() > 0) {
						String item			= profile.getString("Toast", "Item", "(error)");
						// -1 is both the default for a missing Count and the signal to leave out
						// the count suffix.
						int num				= profile.getInt("Toast", "Count", -1);
						
						// Locale.ENGLISH keeps lowercasing independent of the device locale, so
						// resource names match on every device.
						String key = "dialog_itemlist_" + item.toLowerCase(Locale.ENGLISH) + "_name";
						
						String itemName = mOwner.getText(profile, "Toast", key);
						
						if (num != -1) {
							itemName = itemName + " +" + Integer.toString(num);
						}
						
						mOwner.ShowToast(itemName);
					} else {
						// Every fragment-dialog request first shows a non-cancelable loading
						// dialog, which the timer thread below removes.
						mOwner.progressDialog = new ProgressDialog(mOwner);
						mOwner.progressDialog.setMessage(mOwner.getResources().getString(R.string.alert_loading));
						mOwner.progressDialog.setCancelable(false);
						mOwner.progressDialog.show();
						
						String dialogTag = profile.getString("Dialog", "Tag", "");
						
						// Tags match ignoring case; "status" and "msgbox" both use StatusDialog,
						// "itemlist" uses BackpackDialog, and any other tag, including an empty
						// one, falls to MarketDialog.
						if (dialogTag.compareToIgnoreCase("status") == 0 || dialogTag.compareToIgnoreCase("msgbox") == 0) {
							String strColored = "";
							if (dialogTag.compareToIgnoreCase("status") == 0) {
								strColored = mExpBonusStr + ";" + mResBonusStr;
							}
							StatusDialog.newInstance(profile, strColored).show(mFragmentManager, "StatusDialog");
						} else if (dialogTag.compareToIgnoreCase("itemlist") == 0) {
							BackpackDialog.newInstance(profile).show(mFragmentManager, "BackpackDialog");
						} else {
							MarketDialog.newInstance(profile).show(mFragmentManager, "MarketDialog");
						}						
					}
				}

				// The field may also still hold a dialog from an earlier request, so the alert and
				// toast branches can schedule its dismissal too.
				if (mOwner.progressDialog != null) {
					// Each thread closes the dialog that this request found, even when a later request replaced the field.
					final ProgressDialog dialog = mOwner.progressDialog;
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								try {
									// The dialog is dismissed about one second after the request;
									// an interrupt only ends the wait early.
									Thread.sleep(1000);
								} catch (InterruptedException e) {
								}
								dialog.dismiss();
								mOwner.progressDialog = null;
							} catch (Exception e) {
							}
						}
					});
					thread.start();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Wraps the text in a Message so the handler can process it on the activity's thread.
	 */
	public void dispatchResponse(String message)
	{
		Message msg = new Message();
		msg.obj = message;

		handler.sendMessage(msg);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
		case ID_Config:
			CmdConfig();
			break;
			
		case ID_Help:
			CmdHelp();
			break;
			
		case ID_Sound:
			CmdSound();
			// The icon is refreshed after CmdSound has committed the new "se" value.
			UpdateMenuItemSound(item);
			break;
			
		case ID_Debug:
			glView.ToggleDebugMode();
			break;
			
		case ID_DebugCommand:
			glView.ToggleDebugMode2();
			break;
		}
		return true;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids other than 0 return whatever the base class builds for them.
		Dialog dialog = super.onCreateDialog(id);
		
		switch(id) {
		case 0:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("test");
			final CharSequence[] items = {"RED", "BLUE", "YELLOW"};
			builder.setItems(items, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        }
		    });
			
			dialog = builder.create();
			
			break;
		}
		
		return dialog;
	}
	
	public boolean GetApplicationDebuggable()
	{
		return mApplicationDebuggable;
	}
	
	public void ShowToast(String text)
	{
		try {
			if ( mToast != null ){
				mToast.cancel();
			}
			
			// Only one toast is tracked; the previous one is cancelled first so a new long toast
			// does not queue behind it.
			mToast = Toast.makeText(this, text, Toast.LENGTH_LONG);
			mToast.show();
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Storing the current code makes ShowVersionUpInfo treat the next launch as the same version;
	 * failures are ignored.
	 */
	private void CommitPackageCode()
	{
		try {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt("version_code", mPackageCode);
			editor.commit();
		} catch (Exception e) {
		}
	}
	
	private void ShowUpdateBonus()
	{
		try {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(R.string.update_bonus_title);
			alertDialogBuilder.setMessage(R.string.update_bonus_text);
			// The stored version advances only when OK is pressed, so closing the dialog another
			// way brings the notice back on the next launch.
			alertDialogBuilder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SendPackageCode();
					CommitPackageCode();
				}
			});
			alertDialogBuilder.create();
			alertDialogBuilder.show();
		} catch (Exception e) {
		}
	}
	
	private void SendPackageCode()
	{
		String param = Integer.toString(mPackageCode);

		// For package code 42 the command text is "package_code,42".
		String command = "package_code,"+param;

		Watchdog_Write(command);
		glView.SendCommandEx(command);
	}
	
	private void ShowVersionUpInfo()
	{
		int versionCode = mPackageCode;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		int olderVersion = 0;
		try {
			// A missing key reads as 0, which the checks below treat as a first launch.
			olderVersion = sharedPref.getInt("version_code", 0);
		} catch (Exception e) {
		}

		if (olderVersion != versionCode){
			Watchdog_Write("[update] package_code "+olderVersion+"->"+versionCode);
		}
		
		try {
			// A first launch stores the code at once, so no update notice follows it.
			if ( olderVersion == 0 ) {
				// もし初めて起動した場合
				CommitPackageCode();
			}

			// はじめての起動、または同じバージョンである場合
			if ( olderVersion == 0 || olderVersion == versionCode ) {
				SendPackageCode();
			} else {
				// Locale.JAPAN matches only the exact ja_JP default locale; every other locale
				// gets just the bonus dialog.
				if ( !Locale.JAPAN.equals(Locale.getDefault())){
					// 日本語環境以外の場合は日本語のアップデート情報は省略
					ShowUpdateBonus();
				} else {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					String msg = getString(R.string.versionup_info_body);
					// Messages add up by threshold: a stored code of 505 passes the 999, 529, 511,
					// 509 and 508 tests and gets five sections, while a code of 100 or below gets
					// only the first.
					if ( olderVersion <  999 ) msg += getString(R.string.versionup_info_1_5_6);
					if ( olderVersion >  100 ) {
						if ( olderVersion <  529 ) msg += getString(R.string.versionup_info_1_5_5);
						if ( olderVersion <  511 ) msg += getString(R.string.versionup_info_1_5_4);
						if ( olderVersion <  509 ) msg += getString(R.string.versionup_info_1_5_3);
						if ( olderVersion <  508 ) msg += getString(R.string.versionup_info_1_5_2);
						if ( olderVersion <  505 ) msg += getString(R.string.versionup_info_1_5_1);
						if ( olderVersion <  500 ) msg += getString(R.string.versionup_info_1_4_13);
						if ( olderVersion <  481 ) msg += getString(R.string.versionup_info_1_4_12);
						if ( olderVersion <  479 ) msg += getString(R.string.versionup_info_1_4_11);
						if ( olderVersion <  469 ) msg += getString(R.string.versionup_info_1_4_10);
						if ( olderVersion <  468 ) msg += getString(R.string.versionup_info_1_4_9);
					}
					msg += getString(R.string.versionup_info_footer);
					
					alertDialogBuilder.setTitle(R.string.versionup_info);
					alertDialogBuilder.setMessage(msg);
					alertDialogBuilder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ShowUpdateBonus();
						}
					});
					// The notice cannot be cancelled, so its OK button is the way on, and that
					// button always opens the bonus dialog next.
					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.create();
					alertDialogBuilder.show();
				}
			}
		} catch (Exception e) {
		}
	}
}
