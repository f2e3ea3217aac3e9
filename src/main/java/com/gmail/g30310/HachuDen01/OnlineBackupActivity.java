/*
 * Backs up the game data file to a server and restores it, keyed by a user id derived from a
 * Google account the user picks. Each button opens the account chooser with its own request code,
 * 1 for backup and 2 for restore. onActivityResult then fills the shared fields with server
 * settings from the parsed network.ini text and with file paths, and starts a worker thread for
 * the chosen job. The worker records the step it is in, logs the outcome through the static
 * Watchdog, and posts the dialog dismissal and a toast back to the main thread through mHandler.
 */
package com.gmail.g30310.HachuDen01;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;

public class OnlineBackupActivity extends Activity 
{
	ProgressDialog progressDialog = null;
	/**
	 * Created with the activity on the main thread, so runnables the workers post to it run on the
	 * UI thread.
	 */
	final Handler mHandler = new Handler();
	/**
	 * Set in onActivityResult and read by the worker threads; they are instance fields, so every
	 * request writes the same slots.
	 */
	String _userid, _appid, _an, _ap, _urlUpload, _urlDownload;

	String _gamedataPath, _tempPath, _fname, _result, _zipPath;
	
	/**
	 * Progress marker for a worker: _code starts at -1 and is set to a step number before each
	 * step, so when an exception is caught the code left behind names the failing step, and 0
	 * means every step finished.
	 */
	public class Status
	{
		public int	 _code = 0;
		public String  _message = "";
		public String  _exception = "";
		
		public Status(int c, String m)
		{
			_code = c;
			_message = m;
		}
		public void set(int c, String m)
		{
			_code = c;
			_message = m;
		}
		/**
		 * Formats as (code)(message)(exception), e.g.
		 * (500)(VerifyDownloadCRC)(java.lang.IllegalStateException: CRC mismatch ...).
		 */
		public String toString() 
		{
			return "(" + Integer.toString(_code) + ")"
					   + "(" + _message + ")"
					   + "(" + _exception + ")";
		}
	}

	
	static 
	{
		System.loadLibrary("HachuDen01");
	}
    private native String jniGetText(String apkPath, String resName);

	// Logcat to file
	static IniProfile _ini = null;
	public static Watchdog _watchdog = null;
	
	/**
	 * Logging does nothing until onCreate has created the Watchdog.
	 */
	static void Log_i(String text) 
	{
		if (_watchdog != null)
			_watchdog.Log_i(text); 
	}
	static void Log_e(String text) 
	{
		if (_watchdog != null)
			_watchdog.Log_e(text); 
	}
	/**
	 * Synchronized on the class because both kinds of worker thread can write to the log file.
	 */
	static synchronized void Log_Write(Context context, String text) 
	{
		if (_watchdog != null)
		{
			_watchdog.Log_i(text); 
			_watchdog.Write(context, text); 
		}
	}
	
//----------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
		setContentView(R.layout.online_backup);

		_watchdog = new Watchdog(getApplicationContext() , "RIX", "config");

		// Native code reads the named resource using the path of this app's package file; the
		// returned text is parsed as an INI profile holding the OnlineBackup section.
		String iniText  = jniGetText(getApplicationInfo().publicSourceDir, "network.ini");
		_ini = new IniProfile(iniText);
		
		LinearLayout l;
        l = (LinearLayout)findViewById(R.id.button_backup);
        l.setOnClickListener(new ClickBackup());
        l = (LinearLayout)findViewById(R.id.button_restore);
        l.setOnClickListener(new ClickRestore());
    }

//-----------------------------------------------------------------------------
    class ClickBackup implements View.OnClickListener 
	{
		@SuppressLint("NewApi")
        public void onClick(View v) 
		{
			Intent intent = AccountManager.newChooseAccountIntent(
				null, null, new String[]{"com.google"}, false, null, null, null, null);
			startActivityForResult(intent, 1);   
		}
	}

//-----------------------------------------------------------------------------
    class ClickRestore implements View.OnClickListener 
	{
		@SuppressLint("NewApi")
        public void onClick(View v) 
		{
			Intent intent = AccountManager.newChooseAccountIntent(
				null, null, new String[]{"com.google"}, false, null, null, null, null);
			startActivityForResult(intent, 2);   
		}
	}

//-----------------------------------------------------------------------------
	@Override
	public void onActivityResult(int reqCode, int retCode, Intent data)
	{
		super.onActivityResult(reqCode, retCode, data);
		Context context = getApplicationContext();
		
		// A cancelled chooser leaves every field as before, and neither job starts, since both
		// branches below also require RESULT_OK.
		if (retCode == Activity.RESULT_OK) 
		{
			// Create temp directory
			GamedataManager.MakeDirectory(GamedataManager.GetStorageTempDirectory(context));
			
			// Get a user id from the account name.
			String accountName = data.getStringExtra (AccountManager.KEY_ACCOUNT_NAME);
			_userid = AppNet.createUserID(context.getPackageName(), accountName);

			// Get server parameters (package, online backup).			
			_appid = _ini.getString("OnlineBackup", "ID", "");
			_an  = _ini.getString("OnlineBackup", "AN", "");
			_ap  = _ini.getString("OnlineBackup", "AP", "");
			_urlUpload  = _ini.getString("OnlineBackup", "UL", "");
			_urlDownload  = _ini.getString("OnlineBackup", "DL", "");
			
			// Only the download URL is personalised: the [userid] token is replaced, so the same
			// URL serves both the backup verification and the restore.
			_urlDownload = _urlDownload.replace("[userid]", _userid); 
			
			// Set file paths.
			_gamedataPath = GamedataManager.GetLocalPath(context);
			_zipPath = GamedataManager.GetStorageTempDirectory(context) + "/online_backup.zip";
			_tempPath= GamedataManager.GetStorageTempDirectory(context) + "/online_backup.dat";
			_fname = "gamedata.dat";
		}

// Upload
//*******************************
		if (reqCode == 1 && retCode == Activity.RESULT_OK) 
		{
			try
			{
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(context.getString(R.string.app_online_backup_progress)); 
				progressDialog.show();
			}catch(Exception e)
			{
				Log_Write(context, "ERROR " + e.toString());
			}
			// Run backup process.
			// Each worker closes the dialog that it opened, even when a later request replaced the field.
			final ProgressDialog dialog = progressDialog;
			new Thread(new Runnable() 
			{
				public void run() 
				{
					Context context = getApplicationContext();
					_result = "Unknown";
					Status status = new Status(-1, "");
					try
					{
						// substring(0, 15) runs inside the try, so an id shorter than 15
						// characters ends the job with code -1.
						Log_Write(context, "UPLORD "  + "(" + _userid.substring(0, 15) + ")(" + _zipPath + ")");

//*******************************
						status.set(100, "Compress"); 
						AppNet.Compress(_fname, _gamedataPath, _zipPath);

//*******************************
						status.set(200, "Upload"); 
						_result = AppNet.Upload(context, _an, _ap, _urlUpload, _appid, _userid, _zipPath);
						
//*******************************
						status.set(300, "UploadResult"); 
						// The server reply must contain (OK); anything else fails at code 300, and
						// the reply is kept in the logged exception text.
						if (_result.indexOf("(OK)") == -1)
							throw new IllegalStateException(
								"HttpResult" + " (" + _result + ")");  

						// Verify Download

//*******************************
						status.set(400, "VerifyDownload"); 
						// Fetches the just-uploaded archive back into a .tmp file beside it, so
						// the next steps can compare it with what was sent.
						AppNet.Download(context, _an, _ap, _urlDownload, _appid, _userid, _zipPath + ".tmp", 512000);

//*******************************
						status.set(500, "VerifyDownloadCRC"); 
						long crc0 = GamedataManager.FileCRC(_zipPath);
						long crc1 = GamedataManager.FileCRC(_zipPath + ".tmp");
						if (crc0 != crc1)
							throw new IllegalStateException("CRC mismatch" + " (" + Long.toString(crc0) + ")" + "(" + Long.toString(crc1) + ")"); 

//*******************************
						status.set(600, "VerifyDecompress"); 
						AppNet.Decompress(_fname, _zipPath + ".tmp", _tempPath);

//*******************************
						status.set(700, "VerifyCRC"); 
						// Second check: the unpacked copy must have the same CRC as the live game
						// data, e.g. an archive that unzips to different bytes fails here with
						// code 700.
						crc0 = GamedataManager.FileCRC(_tempPath);
						crc1 = GamedataManager.FileCRC(_gamedataPath);
						if (crc0 != crc1)
							throw new IllegalStateException("CRC mismatch" + " (" + Long.toString(crc0) + ")" + "(" + Long.toString(crc1) + ")"); 
						
						status.set(0, "Success");
					}catch (Exception e)
					{
						status._exception = e.toString();
					}
					if (status._code == 0)
					{
						Log_Write(context, "OK");
						_result = context.getString(R.string.app_online_backup_ok);
					}else
					{
						Log_Write(context, "ERROR "  + status.toString());
						// The user sees only the step code, e.g. the backup error text followed by
						// (500) for an archive CRC mismatch; the details go to the log.
						_result = context.getString(R.string.app_online_backup_error) + " (" + Integer.toString(status._code) + ")";
					}
					
					// Update UI
					mHandler.post(new Runnable() 
					{
						public void run() 
						{
							// Runs on the main thread through mHandler.
							dialog.dismiss(); 
							progressDialog = null;
							Toast.makeText(getApplicationContext(), _result, Toast.LENGTH_LONG).show();
						}
					}); 
		        }
		    }).start();
		}
	
// Download
//*******************************
		if (reqCode == 2 && retCode == Activity.RESULT_OK) 
		{
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(context.getString(R.string.app_online_restore_progress));
			progressDialog.show();
			
			// Run download process.
			final ProgressDialog dialog = progressDialog;
			new Thread(new Runnable() 
			{
				public void run() 
				{
					Context context = getApplicationContext();
					_result = "Unknown";
					Status status = new Status(-1, "");
					try
					{
						Log_Write(context, "DOWNLOAD "  + "(" + _userid.substring(0, 15) + ")(" + _zipPath + ")");

//*******************************
						status.set(1000, "Download"); 
						// Restore downloads straight to the zip path, then checks the returned
						// flag at code 2000.
						boolean r = AppNet.Download(context, _an, _ap, _urlDownload, _appid, _userid, _zipPath, 512000);

//*******************************
						status.set(2000, "Download"); 
						if (r == false)
							throw new IllegalStateException("App.Download() false"); 

//*******************************
						status.set(3000, "FileSize"); 
						long size = new File(_zipPath).length();
						// Accepts archives from 100 to 512000 bytes inclusive; e.g. a 50-byte file
						// fails at 3000 before anything is unpacked.
						if (size < 100 || size > 512000)
							throw new IllegalStateException("OutOfLength" + " (" + Long.toString(size) + ")"); 

//*******************************
						status.set(4000, "Decompress"); 
						AppNet.Decompress(_fname, _zipPath, _tempPath);
						
//*******************************
						status.set(5000, "CopyFile"); 
						// The live game data is replaced only after the download, the size check
						// and decompression have all succeeded.
						GamedataManager.CopyFile(_tempPath, _gamedataPath, false);
						
						status.set(0, "Success");
					}catch (Exception e)
					{
						status._exception = e.toString();
					}
					if (status._code == 0)
					{
						Log_Write(context, "OK");
						_result = context.getString(R.string.app_online_restore_ok);
					}else
					{
						Log_Write(context, "ERROR "  + status.toString());
						_result = context.getString(R.string.app_online_restore_error) + " (" + Integer.toString(status._code) + ")";
					}
					
					// Update UI
					mHandler.post(new Runnable() 
					{
						public void run() 
						{
							dialog.dismiss(); 
							progressDialog = null;
							Toast.makeText(getApplicationContext(), _result, Toast.LENGTH_LONG).show();
						}
					}); 
				}
		    }).start();
		
		}
	}
}
