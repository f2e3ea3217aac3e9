/*
 * Backup agent built on BackupAgentHelper that backs up FILENAME through FileBackupHelper under
 * the key "default". Each backup and restore runs under LOCK, which DataBackupAgent also holds
 * around its own file access. The static Watchdog helpers lazily create one logger that both
 * agents share. Watchdog_Write records a message through both Write and Log_i; Watchdog_Log uses
 * only Log_i.
 */
package com.gmail.g30310.HachuDen01;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class FileBackupAgent extends BackupAgentHelper {
	final static String TAG="FileBakupAgent";
	static final String FILES_BACKUP_KEY = "default";
	static final String FILENAME="backup.dat";
	/**
	 * A zero-length array used only as a shared monitor object.
	 */
	static final Object[] LOCK=new Object[0];
	static Watchdog mWatchdog=null;

	/**
	 * Creates the logger on the first call; later calls reuse it whatever context they pass, and
	 * return whether it exists.
	 */
	static boolean Watchdog_Init(Context context){
		if(mWatchdog==null){
			mWatchdog=new Watchdog(context,"HachuDen","bakup_agent");
		}
		return mWatchdog!=null;
	}

	static void Watchdog_Write(Context context,final String s){
		if(Watchdog_Init(context)){
			mWatchdog.Write(context,s);
			mWatchdog.Log_i(s);
		}
	}

	static void Watchdog_Log(Context context,final String s){
		if(Watchdog_Init(context)){
			mWatchdog.Log_i(s);
		}
	}

	@Override
	public void onCreate() {
		Watchdog_Init(getApplicationContext());
		// FileBackupHelper resolves FILENAME against the app's files directory, the same file
		// DataBackupAgent reads.
		FileBackupHelper helper = new FileBackupHelper(this,FILENAME);
		addHelper(FILES_BACKUP_KEY, helper);
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState,BackupDataOutput data,ParcelFileDescriptor newState) throws IOException{
		Watchdog_Write(getApplicationContext(),"FileBackupAgent.onBackup");
		synchronized(LOCK){
			super.onBackup(oldState,data,newState);
		}
	}

	@Override
	public void onRestore(BackupDataInput data,int appfileversion,ParcelFileDescriptor newState) throws IOException{
		Watchdog_Write(getApplicationContext(),"FileBackupAgent.onRestore");
		synchronized(LOCK){
			super.onRestore(data,appfileversion,newState);
		}
	}

}
