/*
 * Builds the app's settings screen from one of two preference layouts, picked by locale, and keeps
 * summaries and enabled states in sync with the stored values. Click listeners on individual
 * preferences start game-data backup, restore, the online-backup screen, a cloud-plugin hand-off,
 * and a diagnostic mail report. The report path runs ReportMail, then ReportZip, which writes a
 * zip of saved data, log files and a device/settings text dump, then back to ReportMail, which
 * attaches the zip to a send intent. The restore list is shared state: the Restore click loads it
 * and onCreateDialog reads it. The date used in report file names is fixed when the activity is
 * constructed.
 */
package com.gmail.g30310.HachuDen01;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@SuppressWarnings("deprecation")
@SuppressLint({ "WorldWriteableFiles", "WorldReadableFiles", "SimpleDateFormat" })
public class ConfigActivity0 extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	// Set in onCreate from the package's debuggable flag; while false, Log_i writes nothing.
	boolean mApplicationDebuggable = false;
	void Log_i(String msg)
	{
		if (mApplicationDebuggable) {
			Log.i("HachuDen",msg);
		} //if
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		GamedataManager.InitEnvironment(getApplicationContext());
		Log_i("ConfigActivity.onCreate");
		
		// A VIEW intent starts only the report mail with the help subject and no body text, then
		// closes the screen. If building or sending the mail throws, the code falls through and
		// shows the normal settings screen.
		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			try {
				ReportMail(R.string.gamedata_sendmail_help_subject,0);
				finish();
				return;
			} catch (Exception ex) {} //try
		} //if
		
		try {
			String sPkgName = getPackageName();
			PackageInfo pInfo = getPackageManager().getPackageInfo(sPkgName, PackageManager.GET_META_DATA);
			// Only debuggable builds turn on Log_i output.
			if ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				mApplicationDebuggable = true;
			} //if
		} catch (PackageManager.NameNotFoundException ex) {
		} //try
		
		// Exact match on language and country, so only the Japan locale gets the Japanese layout
		// and the send-mail entry.
		mJAPAN = Locale.JAPAN.equals(Locale.getDefault());
		if (mJAPAN) {
			addPreferencesFromResource(R.xml.pref_ja);
		} else {
			addPreferencesFromResource(R.xml.pref);
		} //if
		
		findPreference("gamedata_dropbox").setOnPreferenceClickListener(new PrefClick_Dropbox());
		online_backup = findPreference("online_backup");
		online_backup.setOnPreferenceClickListener(new PrefClick_OnlineBackup());
		findPreference("gamedata_backup").setOnPreferenceClickListener(new PrefClick_Backup());
		findPreference("gamedata_restore").setOnPreferenceClickListener(new PrefClick_Restore());
		
		// The test entry may be absent from a layout, so it is null-checked before a listener is
		// attached.
		Preference pref = findPreference("test_widget");
		if (pref != null) {
			pref.setOnPreferenceClickListener(new PrefClick_TestWidget());
		} //if

		if (mJAPAN) {
			// The send-mail entry is wired only in the Japanese layout; UpdateControl also sets
			// its summary only in that case.
			Preference pref2 = findPreference("gamedata_sendmail");
			if (pref2 != null) {
				pref2.setOnPreferenceClickListener(new PrefClick_Sendmail());
			} //if
		} //if
		
		// Run once here so enabled states and summaries are right before any preference change
		// fires onSharedPreferenceChanged.
		UpdateControl();
		
	}//onCreate
	
	@Override
	protected void onResume() {
		super.onResume();
		// The listener is registered only while the screen is in the foreground; onPause removes
		// it.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		// When the user leaves the screen, a broadcast to the widget update action tells the
		// widget to pick up the changed settings.
		sendBroadcast(new Intent("com.gmail.g30310.HachuDen01.WidgetService.UPDATE"));
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		UpdateControl();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		if (getIntent() != null) {
			// A caller can pass "menu"=false to hide the help item; when the extra is missing it
			// defaults to true and the item is shown.
			if (getIntent().getBooleanExtra("menu", true) == false) return true; //if
		} //if

		int group = 0;
		// The same id is checked in onOptionsItemSelected to open help.
		int id = 256;
		int order = 0;
		menu.add(group, id, order, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
		return true;
	} //onCreateOptionsMenu
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 256:
			Intent intent = new Intent();
			
			intent.setClassName("com.gmail.g30310.HachuDen01","com.gmail.g30310.HachuDen01.HelpActivity");
			// Passes the same "menu"=false flag this screen reads, so the help screen is started
			// without its own help item.
			intent.putExtra("menu", false);
			startActivity(intent);
			break;
		} //if
		
		return true;
	} //onOptionsItemSelected
	
	static final int DialogId_RestoreList = 0;
	static final int RestoreListSize = 10;
	
	@Override
    protected Dialog onCreateDialog(int id) {
        // Unknown ids, and any exception while building, return what the base class gives, which
        // the platform makes null for ids it does not manage.
        Dialog dialog = super.onCreateDialog(id);
        switch (id) {
        case DialogId_RestoreList:
        	try {
				Log_i("onCreateDialog");
	        	
	        	AlertDialog.Builder dialog0 = new AlertDialog.Builder(this);
	        	dialog0.setTitle(R.string.gamedata_restore);
	        	
	        	// Normally already filled by the Restore click; it is loaded here only if the
	        	// dialog is rebuilt without it, for example after the activity is recreated.
	        	if (mRestoreItems == null) {
	        		mRestoreItems = GamedataManager.GetRestoreList(getApplicationContext());
	        	} //if
	        	// Each Pair holds the label to show in first and the name passed to
	        	// GamedataManager.Restore in second.
	        	final CharSequence[] items = new CharSequence[mRestoreItems.size()];
	        	for (int i = 0; i < mRestoreItems.size(); i++) {
	        		items[i] = mRestoreItems.get(i).first;
		        } //for
	        	
	        	dialog0.setItems(items, new android.content.DialogInterface.OnClickListener() {
	        		@Override
	        		public void onClick(DialogInterface dialog0, int item) {
	        			// Guards against an index beyond the current list, since the list field
	        			// can be replaced after the dialog was built.
	        			if (mRestoreItems.size() > item) {
	        				String sName0 = (mRestoreItems.size() > item)? mRestoreItems.get(item).first : "error";
	        				String sName = (mRestoreItems.size() > item)? mRestoreItems.get(item).second : "";
	        				
	        				if (GamedataManager.Restore(ConfigActivity0.this.getApplicationContext(),sName)) {
	        					// The success text has a "[path]" placeholder, which is replaced
	        					// by the label the user chose.
	        					Toast.makeText(ConfigActivity0.this, ConfigActivity0.this.getResources().getString(R.string.gamedata_restore_success).replaceFirst("\\[path\\]", sName0), Toast.LENGTH_LONG).show();
	        				} else {
	        					Toast.makeText(ConfigActivity0.this, ConfigActivity0.this.getResources().getString(R.string.gamedata_restore_error), Toast.LENGTH_LONG).show();
	        				} //if
	        			} //if
	        		} //onClick
	        	});
	        	
	        	dialog = dialog0.create();
        	} catch (Exception ex) {
        	} //try
        	break;
        } //switch
        
        return dialog;
    } //onCreateDialog

	
	// Reads the current preferences and applies them to the screen, called from onCreate and after
	// every preference change. A master "sphere" switch enables or disables most entries, "se"
	// controls auto-mute, and "percent" and "bg" control the two color pickers. List entries show
	// their chosen label as the summary.
	public void UpdateControl()
	{
		Log_i("ConfigActivity.UpdateControl");

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		
		boolean bEnableSphere = sp.getBoolean("sphere", true);
		boolean bEnableSe = sp.getBoolean("se", true);
		
		sphere_se = this.findPreference("se");
		sphere_auto_mute = this.findPreference("auto_mute");
		sphere_fps = this.findPreference("fps");
		sphere_rotate = this.findPreference("rotate");
		sphere_gamedata_dropbox = this.findPreference("gamedata_dropbox");
		sphere_gamedata_backup = this.findPreference("gamedata_backup");
		sphere_gamedata_restore = this.findPreference("gamedata_restore");
		sphere_gamedata_sendmail = this.findPreference("gamedata_sendmail");
		// When "sphere" is off, sound, fps, rotate and all data entries are greyed out; auto-mute
		// follows "se" instead.
		sphere_se.setEnabled(bEnableSphere);
		sphere_fps.setEnabled(bEnableSphere);
		sphere_rotate.setEnabled(bEnableSphere);
		sphere_gamedata_dropbox.setEnabled(bEnableSphere);
		sphere_gamedata_backup.setEnabled(bEnableSphere);
		sphere_gamedata_restore.setEnabled(bEnableSphere);
		online_backup.setEnabled(bEnableSphere);
		sphere_auto_mute.setEnabled(bEnableSe);
		
		Resources r = getResources();
		Preference pref0;
		String[] rotate_val = r.getStringArray(R.array.list_rotate_entries);
		String rotate_key = sp.getString("rotate", "0");
		String rotate_summary = "? ? ?";
		if (rotate_val != null) {
			// The stored value is used directly as an array index, so it must parse as an integer
			// within the entries array; for example "0", the default, picks the first label.
			rotate_summary = rotate_val[Integer.valueOf(rotate_key)];
		} //if
		pref0 = this.getPreferenceScreen().findPreference("rotate");
		pref0.setSummary(rotate_summary);
		
		String[] edge_values = r.getStringArray(R.array.list_edge_entryvalues);
		String[] edge_entries = r.getStringArray(R.array.list_edge_entries);
		String edge_key = sp.getString("edge", "white");
		// unknown values fall back to the first entry
		String edge_summary = edge_entries[0];
		for (int i = 0; i < edge_values.length; i++) {
			// Match ignores case, so a stored "WHITE" still maps to the entry whose value is
			// "white".
			if (edge_key.compareToIgnoreCase(edge_values[i]) == 0) {
				edge_summary = edge_entries[i];
				break;
			} //if
		} //for
		pref0 = this.getPreferenceScreen().findPreference("edge");
		pref0.setSummary(edge_summary);
		
		String temperature_summary = "? ? ?";
		String[] temperature_val = r.getStringArray(R.array.list_temperature_entries);
		String temperature_key = sp.getString("temperature", "1");
		if (temperature_val != null) {
			// As with rotate, the stored string is the index into the labels; the default "1"
			// shows the second label.
			temperature_summary = temperature_val[Integer.valueOf(temperature_key)];
		} //if
		pref0 = this.getPreferenceScreen().findPreference("temperature");
		pref0.setSummary(temperature_summary);
		
		boolean bPercent = sp.getBoolean("percent", true);
		col1 = (RgbaDialogPreference)this.findPreference(KEY_COL1);
		// Defaults are set on each call so the picker can fall back to the resource color for the
		// percent text.
		col1.setDefault(r.getColor(R.color.percent_text));
		col1.setEnabled(bPercent);
		
		boolean bBgColor = sp.getBoolean("bg", r.getBoolean(R.bool.widget_bg));
		bgcol = (RgbaDialogPreference)this.findPreference(KEY_BGCOL);
		// The background default is black with alpha 96 of 255, about 38 percent opaque, which
		// prints as 0x60000000 in the report.
		bgcol.setDefault(Color.argb(96, 0, 0, 0));
		bgcol.setEnabled(bBgColor);
		
		String sName = GamedataManager.GetStorageDirectory(getApplicationContext());
		// Cuts the storage path at the app's own package directory so the summaries show only the
		// storage root, for example "/mnt/sdcard/<package dir>/data" becomes "/mnt/sdcard"; if the
		// segment is not found, the full path is kept.
		int pos = sName.indexOf("/com.gmail.g30310");
		if (pos != -1) {
			sName = sName.substring(0,pos);
		} //if
		sphere_gamedata_backup.setSummary(getResources().getString(R.string.gamedata_backup_summary).replaceFirst("\\[path\\]", sName));
		sphere_gamedata_restore.setSummary(getResources().getString(R.string.gamedata_restore_summary).replaceFirst("\\[path\\]", sName));
		
		if (mJAPAN) {
			// Building the report path also creates its Temp directory as a side effect.
			sName = GetStorageReportPathEx();
			sphere_gamedata_sendmail.setSummary(getResources().getString(R.string.gamedata_sendmail_summary).replaceFirst("\\[path\\]", sName));
		} //if
	} //UpdateControl
	
	// Looked up again on every UpdateControl call; online_backup is set once in onCreate.
	Preference sphere_se;
	Preference sphere_auto_mute;
	Preference sphere_fps;
	Preference sphere_rotate;
	Preference sphere_gamedata_dropbox;
	Preference sphere_gamedata_backup;
	Preference sphere_gamedata_restore;
	Preference sphere_gamedata_sendmail;
	Preference online_backup;
	
	boolean mJAPAN = false;
	// Taken once at construction, so every report name built from it during this activity's life
	// is identical; ReportMail and ReportZip both rely on this to point at the same zip file.
	java.util.Date mDate = new java.util.Date();
	
	// Filled from preferences in ReportMail before ReportZip runs; vendor and renderer go into the
	// report text, and a renderer longer than one character is added to the mail subject.
	String gl_renderer="";
	String gl_vendor="";
	String gl_extensions="";
	String gl_version="";
	
	private final static String KEY_COL1 = "percent_color";
	private final static String KEY_BGCOL = "bg_color";
    RgbaDialogPreference col1;
    RgbaDialogPreference bgcol;

	// Plain substring test on the package name, so any package containing "task" anywhere matches,
	// as does one fixed package name.
	boolean isBlackList(String sLabel) {
		if (sLabel.indexOf("task") != -1) return true; //if
		if (sLabel.indexOf("com.greatbytes.fastreboot") != -1) return true; //if
		return false;
	} //isBlackList
	
	
	String Report_InstalledApplications()
	{
		String temp="";
		try {
			PackageManager pm = getPackageManager();
			List<ApplicationInfo> appinfoList = pm.getInstalledApplications(PackageManager.GET_META_DATA);
			for (ApplicationInfo app : appinfoList) {
				// System apps are skipped.
				if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) continue;
				
				// Continues past every package that does not match, so only matching
				// user-installed apps are listed, one "label package" line each.
				if (!isBlackList(app.packageName)) continue; //ブラックリスト
				
				CharSequence s = pm.getApplicationLabel(app);
				temp=temp+s+" "+app.packageName+"\n";
			} //for
		}
		catch (Exception e) {
			temp=temp+"[ERROR] Report InstalledApplications ("+e.getMessage()+")\n\n";
		}
		return temp;
	} //Report_InstalledApplications
	
	String Report_Battery()
	{
		String temp="";
		try {
			// Registering a null receiver returns the last sticky battery intent without
			// subscribing to further updates.
			Intent batteryStatus =	getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			
			int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
			int health = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
			boolean present = batteryStatus.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
			// Integer percentage, for example level 45 of scale 50 gives 90; if scale is 0 the
			// division throws and the catch appends an error line instead.
			int percent = level * 100 / scale;
			int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			int voltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
			int temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
			String technology = batteryStatus.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
			
			String temp_status = "";
			// Any code not listed prints as an empty string.
			switch (status) {
			case BatteryManager.BATTERY_STATUS_UNKNOWN:
				temp_status = "unknown";
				break;
			case BatteryManager.BATTERY_STATUS_CHARGING:
				temp_status = "charging";
				break;
			case BatteryManager.BATTERY_STATUS_DISCHARGING:
				temp_status = "discharging";
				break;
			case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
				temp_status = "not charging";
				break;
			case BatteryManager.BATTERY_STATUS_FULL:
				temp_status = "full";
				break;
			} //switch
			
			String temp_health="";
			switch (health) {
			case BatteryManager.BATTERY_HEALTH_UNKNOWN:
				temp_health = "unknown";
				break;
			case BatteryManager.BATTERY_HEALTH_GOOD:
				temp_health = "good";
				break;
			case BatteryManager.BATTERY_HEALTH_OVERHEAT:
				temp_health = "overheat";
				break;
			case BatteryManager.BATTERY_HEALTH_DEAD:
				temp_health = "dead";
				break;
			case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
				temp_health = "voltage";
				break;
			case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
				temp_health = "unspecified failure";
				break;
			} //switch
			
			String temp_plugged = "";
			// Only AC and USB are named; any other plugged value, including 0 for unplugged,
			// prints empty.
			switch (plugged) {
			case BatteryManager.BATTERY_PLUGGED_AC:
				temp_plugged = "ac";
				break;
			case BatteryManager.BATTERY_PLUGGED_USB:
				temp_plugged = "usb";
				break;
			} //switch

			temp = "status: "+temp_status+"\n";
			temp = temp + "health: "+temp_health+"\n";
			temp = temp + "present: "+String.valueOf(present)+"\n";
			temp = temp + "level: "+String.valueOf(level)+"\n";
			temp = temp + "scale: "+String.valueOf(scale)+"\n";
			temp = temp + "percent: "+String.valueOf(percent)+"\n";
			temp = temp + "plugged: "+temp_plugged+"\n";
			temp = temp + "voltage: "+String.valueOf(voltage)+"\n";
			temp = temp + "temperature: "+String.valueOf(temperature)+"\n";
			temp = temp + "technology: "+technology+"\n";
			temp = temp + "\n";
		}
		catch (Exception e) {
			temp=temp+"[ERROR] ACTION_BATTERY_CHANGED (" + e.getMessage()+")\n\n";
		}
		return temp;
	} //Report_Battery
	
	// Holds the saved-data path, then its Base64 text once read, or the report path plus an error
	// message if the zip fails; ReportMail puts it into the mail body when the zip could not be
	// made.
	String hachune_sp_txt;
	
	// Writes the report zip at the path from GetStorageReportPathEx and returns true if it was
	// closed without an IOException. Each do/while(false) block is a breakable section: a missing
	// or unreadable saved-data file skips only the first entry. Errors on individual log files
	// skip only that file. Runtime exceptions, such as a null home resolve, are not caught here
	// and pass to the caller.
	boolean ReportZip()
	{
		GamedataManager.InitEnvironment(getApplicationContext());
		
		String sReportPath = GetStorageReportPathEx();
		String sLocalLogPath = GetLocalSavedataPath();
		
		ZipOutputStream zipOutStream = null;
		try {
			// Creating the stream truncates any zip already at this path, which can happen when
			// the same minute-stamped name is reused.
			zipOutStream = new ZipOutputStream(new FileOutputStream(sReportPath));

			do {
				File inFile = new File(sLocalLogPath);
				hachune_sp_txt = sLocalLogPath;
				if (!inFile.exists()) break;
				
				try {
					BufferedInputStream inStream = null;
					// The whole file is read in one buffer sized from its length, so this assumes
					// the file fits in memory and in an int.
					byte[] bufInput = new byte[(int) inFile.length()];
					inStream = new BufferedInputStream(new FileInputStream(sLocalLogPath));
					try {
						inStream.read(bufInput, 0, bufInput.length);
					} finally {
						inStream.close();
					}
					
					// The saved data is stored as Base64 text, not raw bytes, so the same string
					// can also go straight into a mail body.
					String base64 = Base64.encodeToString(bufInput, Base64.DEFAULT);
					hachune_sp_txt = base64;
					
					// Entry name is the date in the resource's format, then manufacturer and
					// model, then ".txt".
					String temp = (new SimpleDateFormat(getResources().getString(R.string.dropbox_file_fmt)).format(mDate)+" "+AndroidApp.GetManufacturerModel()+".txt");
					
					ZipEntry entry = new ZipEntry(temp);
					entry.setTime(inFile.lastModified());
					
					zipOutStream.putNextEntry(entry);
					// The writer is flushed but not closed, because closing it would close the zip
					// stream that later entries still need.
					OutputStreamWriter writer = new OutputStreamWriter(zipOutStream);
					writer.write(base64);
					writer.flush();
					zipOutStream.closeEntry();
				} catch (IOException e) {
					break;
				}
			} while (false);
			
			do {
				try {
					String sLocalPath = GamedataManager.GetLocalDirectory(getApplicationContext());
					File log_dir = new File(sLocalPath);
					File[] log_files = log_dir.listFiles();
					for (int dwIndex = 0; log_files != null && dwIndex < log_files.length; dwIndex++) {
						File file = log_files[dwIndex];
						// Only files ending in ".log" are added; anything else in the local
						// directory is skipped.
						if (file.toString().endsWith(".log") == false) continue;
						if (true) {
							try {
								int nLength;
								byte[] data = new byte[1024];
								// Entry name is the path relative to the local directory, by
								// dropping the directory and its separator.
								String sName = file.toString().substring(sLocalPath.length()+1);
								CheckedInputStream checksum = new CheckedInputStream(new FileInputStream(file),new CRC32());
								
								ZipEntry entry = new ZipEntry(sName); 
	
								try {
									entry.setTime(file.lastModified());
									// The declared size is the file length; the streamed bytes
									// must match it or the entry write fails and that file is
									// skipped.
									entry.setSize(file.length());
									zipOutStream.putNextEntry(entry);
									while ((nLength = checksum.read(data,0,data.length)) != -1) {
										zipOutStream.write(data,0,nLength);
									} //while
									zipOutStream.closeEntry();
								} catch (IOException ex0) {
								} finally {
									checksum.close();
								} //try
							} catch (IOException ex) {
							} //try
						} //if
					} //for
				} catch (Exception ex) {
				}
			} while (false);
	
			do {
				String temp_name = "report ("+Build.MODEL+").txt";
				// This text entry is always written last; if it fails with an IOException, the
				// whole report is treated as failed.
				zipOutStream.putNextEntry(new ZipEntry(temp_name));
				
				String temp = "";
				
				temp="PATH: "+sReportPath+"\n";
				
				temp=temp+"\n";
				
				try {
					String sPkgName = getPackageName();
					PackageInfo pInfo = getPackageManager().getPackageInfo(sPkgName, PackageManager.GET_META_DATA);
					temp=temp+"versionName: "+pInfo.versionName+"\n";
					temp=temp+"versionCode: "+Integer.toString(pInfo.versionCode)+"\n";
				} catch (PackageManager.NameNotFoundException ex) {
				} //try
				
				temp=temp+"\n";
				
				temp=temp+"MANUFACTURER: "+Build.MANUFACTURER+"\n";
				temp=temp+"MODEL: "+Build.MODEL+"\n";
				temp=temp+"VERSION.RELEASE: "+Build.VERSION.RELEASE+"\n";
				
				temp=temp+"\n";
				
				temp=temp+"GL_VENDOR: "+gl_vendor+"\n";
				temp=temp+"GL_RENDERER: "+gl_renderer+"\n";
	
				temp=temp+"\n";
				
				PackageManager pm = getPackageManager();
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				// Reports which launcher handles HOME; if nothing resolves, the null result throws
				// past this method's IOException handler.
				ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
				ActivityInfo actinfo = resolveInfo.activityInfo;
				temp=temp+"HOME.loadLabel: "+actinfo.loadLabel(pm).toString()+"\n";
				temp=temp+"HOME.name: "+actinfo.name+"\n";
				
				temp=temp+"\n";
	
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				temp=temp+"widthPixels: "+Integer.toString(metrics.widthPixels)+"\n";
				temp=temp+"heightPixels: "+Integer.toString(metrics.heightPixels)+"\n";
				
				temp=temp+"\n";

				ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
				activityManager.getMemoryInfo(memInfo);

				// Megabytes are truncated, so 1.9 MB prints as 1.
				temp=temp+"availMem: "+Long.toString(memInfo.availMem / 1024L / 1024L)+"(MB)\n";
				temp=temp+"threshold: "+Long.toString(memInfo.threshold / 1024L / 1024L)+"(MB)\n";
				temp=temp+"lowMemory: "+Boolean.toString(memInfo.lowMemory)+"\n";
				
				temp=temp+"\n";

				// Kilobytes are rounded up by adding 1023 first, for example 1025 bytes gives
				// (1025 + 1023) / 1024 = 2.
				temp=temp+"NativeHeapFreeSize: "+Long.toString((android.os.Debug.getNativeHeapFreeSize()+1023) / 1024L)+"(KB)\n";
				temp=temp+"NativeHeapAllocatedSize: "+Long.toString((android.os.Debug.getNativeHeapAllocatedSize()+1023) / 1024L)+"(KB)\n";
				temp=temp+"NativeHeapSize: "+Long.toString((android.os.Debug.getNativeHeapSize()+1023) / 1024L)+"(KB)\n";
				
				temp=temp+"\n";

				Runtime rt = Runtime.getRuntime();
				long totalMemory = rt.totalMemory();
				long freeMemory = rt.freeMemory();
				
				temp=temp+"totalMemory: "+Long.toString((rt.totalMemory() + 1023L) / 1024L)+"(KB)\n";
				temp=temp+"freeMemory: "+Long.toString((rt.freeMemory() + 1023L) / 1024L)+"(KB)\n";
				temp=temp+"total-free: "+Long.toString((totalMemory - freeMemory + 1023L) / 1024L)+"(KB)\n";
				temp=temp+"\n";

				temp+=Report_Battery();

				temp+=GamedataManager.GetStorageDirectoryListString();
				
				temp=temp+"\n";
				
				temp=temp+"getExternalStorageDirectory()="+Environment.getExternalStorageDirectory().toString()+"\n\n";
				
				// Environment variables are written as "key=value" lines, sorted so reports from
				// different runs line up.
				Map<String, String> environments = System.getenv();
				Set<String> keys = environments.keySet();
				Iterator<String> iterator = keys.iterator();
				List<String> list = new ArrayList<String>();
				while (iterator.hasNext()) {
					String s0 = iterator.next();
					s0 = s0+"="+environments.get(s0)+"\n";
					list.add(s0);
				} //while
				Collections.sort(list);
				iterator = list.iterator();
				String temp2 = "";
				while (iterator.hasNext()) {
					String s0 = iterator.next();
					temp2+=s0;
				} //while
				
				temp+=temp2;

				temp=temp+"\n";
				
				{
					list = new ArrayList<String>();
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					Map<String,?> pref_map = sp.getAll();
					Set<String> pref_set = pref_map.keySet();
					Iterator<String> pref_it = pref_set.iterator();
					while (pref_it.hasNext()) {
						String s0 = pref_it.next();
						Object o0 = pref_map.get(s0);
						// Keys containing "color" are cast to Integer and printed in hex, for
						// example alpha 96 black as 0x60000000; a null value prints "null", and
						// any other key uses toString.
						String s1 = (o0 == null)? (s0+"=null"+"\n") : ((s0.indexOf("color") != -1)? (s0+"=0x"+Integer.toHexString((Integer)o0)+"\n") : (s0+"="+o0.toString()+"\n"));
						list.add(s1);
					} //while
				}
				Collections.sort(list);

				{
					Iterator<String> pref_it = list.iterator();
					String temp3 = "";
					while (pref_it.hasNext()) {
						String s0 = pref_it.next();
						temp3+=s0;
					} //while
					temp=temp+temp3;
				}

				temp=temp+"\n";
				
				temp+=Report_InstalledApplications();
				
				temp=temp+"\n";
				
				OutputStreamWriter writer = new OutputStreamWriter(zipOutStream);
				writer.write(temp);
				writer.flush();
				zipOutStream.closeEntry();
			} while (false);
			
			// The finally block closes the stream again; a second close on an already closed zip
			// stream is harmless.
			zipOutStream.flush();
			zipOutStream.close();
		} catch (IOException ex) {
			Log_i("error: "+ex.getMessage());
			// On failure this replaces the Base64 text, so the mail body then carries the path and
			// the error message rather than game data.
			hachune_sp_txt = "\""+sReportPath+"\" "+ex.getMessage();
			return false;
		} finally {
			try { if (zipOutStream != null) zipOutStream.close(); } catch (IOException ex) {}
		} //try
		
		return true;
	} //ReportZip
	
	// Builds and launches a send intent to the fixed report address with the given subject
	// resource and optional body resource, where 0 means an empty body. It first runs ReportZip;
	// on success the zip is attached as a file URI. On failure "*" is added to the subject.
	// Returns false if anything throws while building the intent or if no activity can be started.
	private boolean ReportMail(int urlRes, int nMessage)
	{
		Intent intent = null;
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			gl_version = sp.getString("GL_VERSION", "(no-data)");
			gl_renderer = sp.getString("GL_RENDERER", "");
			gl_vendor = sp.getString("GL_VENDOR", "");
			gl_extensions = sp.getString("GL_EXTENSIONS", "");
			
			String addr = (getResources().getString(R.string.gamedata_sendmail_addr));
			String subject = getResources().getString(urlRes)+"/"+Build.MODEL+"("+Build.VERSION.RELEASE+")";
			// Renderer is added only when longer than one character, so an empty or placeholder
			// one-char value is left out.
			if (gl_renderer.length() > 1) subject+="/"+gl_renderer; //if
			String message = "";
			if (nMessage != 0) message = getResources().getString(nMessage);
			String[] addrs = new String[1];
			addrs[0] = addr;
			
			String sReportPath = GetStorageReportPathEx();
			
			boolean bReport = false;
			
			if (true) {
				bReport = ReportZip();
				if (!bReport) {
					subject+="*";
					// The fallback data block is added only when there is body text, so the
					// help-subject mail from onCreate, which passes 0, gets no embedded data.
					if (message.length() != 0) {
						{
							String temp = getResources().getString(R.string.report_failure_attachment);
							message = temp+"\n"+"===== GAME DATA BEGIN =====\n"+hachune_sp_txt+"===== GAME DATA END =====\n"+temp+"\n"+message+"\n";
						}
					} //if
				} //if
			} //if
			
			intent = new Intent(Intent.ACTION_SEND);
			// Aims at one specific mail app's compose screen first; if that is not installed,
			// startActivity throws and the chooser below is used.
			intent.setClassName("com.google.android.gm","com.google.android.gm.ComposeActivityGmail");
			intent.putExtra(Intent.EXTRA_EMAIL, addrs);
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, message);
			if (bReport) {
				Uri uri = Uri.parse("file://"+sReportPath);
				Log_i(uri.getPath());
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				// The MIME type is set only when a file is attached; a failed zip sends text alone
				// with no type.
				intent.setType("application/x-compress");
			} //if
		} catch (Exception ex) {
			return false;
		} //try
		
		try {
			try {
				startActivity(intent);
			} catch (Exception ex) {
				String s = "Send Mail";
				try {
					s = getResources().getString(R.string.select_gmail);
				} catch (Exception e) {}
				// Falls back to letting the user pick any app that accepts the send intent; if
				// this also throws, the method returns false.
				startActivity(Intent.createChooser(intent, s));
			} //try
			return true;
		} catch (Exception ex) {
		} //try
		
		return false;
	} //ReportMail
	
	private String GetLocalSavedataPath()
	{
		return GamedataManager.GetLocalPath(getApplicationContext());
	} //GetLocalSavedataPath
	
	private String GetStorageReportPathEx()
	{
		// Minute precision from the fixed mDate; the "[date]" placeholder in the name resource is
		// replaced, for example with 20240105_0930.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
		String sName = (getResources().getString(R.string.gamedata_fname_sdcard_sendmail).replaceFirst("\\[date\\]", sdf.format(mDate)));
		
		// Reports go into a Temp folder under the storage root, created if needed.
		String sPath = GamedataManager.GetStorageDirectoryRoot(getApplicationContext())+"/Temp";
		GamedataManager.MakeDirectory(sPath);
		
		return sPath+"/"+sName;
	} //GetStorageReportPathEx
	
	// Copies a file with a single channel transfer and returns true only if every step finishes
	// without an exception; the finally closes both streams again in case an earlier step threw.
	public static boolean CopyFile(String inPath, String outPath)
	{
		boolean bResult = false;
		FileInputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {
			FileChannel inChannel = null, outChannel = null;
					
			inputStream = new FileInputStream(inPath);
			outputStream = new FileOutputStream(outPath);
			inChannel = inputStream.getChannel();
			outChannel = outputStream.getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
			inChannel.close();
			outChannel.close();
			inputStream.close();
			outputStream.close();
			
			bResult = true;
		} catch (Exception e) {
			bResult = false;
		} finally {
			try { if (inputStream != null) inputStream.close(); } catch (IOException e) {}
			try { if (outputStream != null) outputStream.close(); } catch (IOException e) {}
		} //try
		
		return bResult;
	} //CopyFile

	// Unlike Log_i, this logs whether or not the build is debuggable.
	static void Log_d(String message)
	{
		Log.d("HachuDen",message);
	}

	// Minimum plugin versionCode the Dropbox hand-off accepts; older plugins get the update
	// prompt.
	static final int HachuDenDropbox01_ReqVersionCode = 20;
	
	class PrefClick_Dropbox implements Preference.OnPreferenceClickListener {
		public boolean onPreferenceClick(Preference preference)
		{
			int nTitle = 0;
			int nError = 0;
			
			if (true) {
				// A Dropbox-mode backup is written first so the plugin has a fresh file at
				// GamedataManager.mLastBackupPath to pick up.
				GamedataManager.Backup(getApplicationContext(), GamedataManager.BackupMode.DROPBOX);
				nTitle = R.string.gamedata_dropbox_notfound_title;
				nError = R.string.gamedata_dropbox_notfound;
				
				try {
					// Plugin missing keeps the not-found messages; installed but below the
					// required version switches to the update messages; otherwise both are cleared
					// so the launch below runs.
					PackageInfo i = getPackageManager().getPackageInfo("com.gmail.g30310.HachuDenDropbox01", PackageManager.GET_META_DATA);
					if (i.versionCode < HachuDenDropbox01_ReqVersionCode) {
						nTitle = R.string.gamedata_dropbox_requpdate_title;
						nError = R.string.gamedata_dropbox_requpdate;
					} else {
						nTitle = 0;
						nError = 0;
					} //if
				} catch (PackageManager.NameNotFoundException ex) {
				} //try
			} //if
			
			if (nError == 0) try {
				Intent intent = new Intent();
				intent.setClassName("com.gmail.g30310.HachuDenDropbox01","com.gmail.g30310.HachuDenDropbox01.DropBoxAuthActivity");

				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				intent.setAction("android.intent.action.SEND");
				intent.setType("text/plain");
				// The plugin gets the backup file path as plain text through EXTRA_TEXT.
				intent.putExtra(Intent.EXTRA_TEXT,GamedataManager.mLastBackupPath);
				
				startActivity(intent);
				// The settings screen closes once the plugin has started.
				finish();
			} catch (Exception ex) {
				// plugin could not be launched: treat it as not installed
				nTitle = R.string.gamedata_dropbox_notfound_title;
				nError = R.string.gamedata_dropbox_notfound;
			}
			
			// Both the not-found and update cases use this dialog; OK opens the plugin URL from
			// resources and closes the screen, while Cancel only dismisses it.
			if (nError != 0) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(ConfigActivity0.this);
				dialog.setTitle(nTitle);
				dialog.setMessage(nError);
				dialog.setNegativeButton(R.string.alert_cancel,new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					} //onClick
				});
				dialog.setPositiveButton(R.string.alert_ok,new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						Context context0 = getApplicationContext();
						String sUrl = context0.getResources().getString(R.string.dropbox_plugin_url);
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(sUrl));
						startActivity(intent);
						finish();
					} //onClick
				});
				
				dialog.create();
				dialog.show();
			} //if
			return true;
		} //onPreferenceClick
	} //class PrefClick_Dropbox
	
	private class PrefClick_OnlineBackup implements Preference.OnPreferenceClickListener {
		@SuppressLint("NewApi")
		public boolean onPreferenceClick(Preference preference)
		{
			Intent intent = new Intent(ConfigActivity0.this, OnlineBackupActivity.class);
			startActivity(intent);
			return true;
		} //onPreferenceClick
	} //class PrefClick_OnlineBackup
	
	// Writes a user-mode backup and shows a toast with the backup directory on success, or an
	// error toast; the result is also returned.
	private boolean BackupGameData() {
		boolean bResult = GamedataManager.Backup(getApplicationContext(), GamedataManager.BackupMode.USER);
		if (bResult) {
			String sName = GamedataManager.GetStorageBackupDirectoryCache();
			Toast.makeText(this, getResources().getString(R.string.gamedata_backup_success).replaceFirst("\\[path\\]", sName), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, getResources().getString(R.string.gamedata_backup_error), Toast.LENGTH_LONG).show();
		} //if
		return bResult;
	} //BackupGameData
	
	
	private class PrefClick_Backup implements Preference.OnPreferenceClickListener {
		public boolean onPreferenceClick(Preference preference)
		{
			BackupGameData();
			return true;
		} //onPreferenceClick
	} //class PrefClick_Backup
	
	// Restore entries shared between the Restore click, which loads them, and the restore dialog,
	// which lists them and reads them back on selection.
	private ArrayList<Pair<String,String>> mRestoreItems=null;
	
	private class PrefClick_Restore implements Preference.OnPreferenceClickListener {
		public boolean onPreferenceClick(Preference preference)
		{
			mRestoreItems = GamedataManager.GetRestoreList(getApplicationContext());
			// A null or empty list shows the restore error toast instead of an empty dialog.
			if (mRestoreItems == null || mRestoreItems.size() < 1) {
				Toast.makeText(ConfigActivity0.this, ConfigActivity0.this.getResources().getString(R.string.gamedata_restore_error), Toast.LENGTH_LONG).show();
			} else {
				// Removing the cached dialog first makes onCreateDialog rebuild it from the list
				// just loaded.
				removeDialog(DialogId_RestoreList);
				showDialog(DialogId_RestoreList);
			} //if
			return true;
		} //onPreferenceClick
	} //class PrefClick_Restore
	
	private class PrefClick_Sendmail implements Preference.OnPreferenceClickListener {
		public boolean onPreferenceClick(Preference preference)
		{
			// The click result is the mail result, so false means no mail screen was opened.
			return ReportMail(R.string.gamedata_sendmail_subject, R.string.gamedata_sendmail_text);
		} //onPreferenceClick
	} //class PrefClick_Sendmail
	

	private class PrefClick_TestWidget implements Preference.OnPreferenceClickListener {
		public boolean onPreferenceClick(Preference preference)
		{
			Context context0 = getApplicationContext();
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context0);
			SharedPreferences.Editor ed = sp.edit();
			// commit writes synchronously, so the value is stored before finish closes the screen.
			ed.putInt("test_widget", 0);
			ed.commit();
			finish();
			return true;
		} //onPreferenceClick
	} //class PrefClick_TestWidget
	
	// Any user-initiated exit, such as pressing Home, closes this screen instead of leaving it in
	// the back stack.
	@Override
	public void onUserLeaveHint() {
		finish();
	}
}
