/*
 * Key/value backup agent that sends the single file FileBackupAgent.FILENAME in the app's files
 * directory as one entity, "data1". onBackup compares the file's modification time with the time
 * saved in the old state. When they differ, it sends the whole file and records the new time.
 * onRestore writes that entity's bytes back over the file. Both file accesses hold
 * FileBackupAgent.LOCK, and errors are written to FileBackupAgent's watchdog log instead of being
 * thrown.
 */
package com.gmail.g30310.HachuDen01;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DataBackupAgent extends BackupAgent {
	private static final String APP_DATA_KEY = "data1";
	private File mDataFile;
	@Override
	public void onCreate(){
		mDataFile = new File(getFilesDir(), FileBackupAgent.FILENAME);
	}

	private byte[] readFileToByte(String fname) throws Exception{
		// Reads one byte per call until read returns -1 at end of file, holding the whole file in
		// memory.
		byte[] buf=new byte[1];
		FileInputStream fis=new FileInputStream(fname);
		ByteArrayOutputStream bous=new ByteArrayOutputStream();
		while(fis.read(buf)>0){
			bous.write(buf);
		}
		bous.close();
		fis.close();
		return bous.toByteArray();
	}

	private void writeFileToByte(String fname,byte[] data) throws Exception{
		byte[] buf=new byte[1];
		FileOutputStream fos=new FileOutputStream(fname);
		ByteArrayInputStream bois=new ByteArrayInputStream(data);
		// ByteArrayInputStream.read returns -1 once every byte is consumed, which ends the copy.
		while(bois.read(buf)>0){
			fos.write(buf);
		}
		bois.close();
		fos.close();
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState,final BackupDataOutput data,ParcelFileDescriptor newState) throws IOException{
		FileBackupAgent.Watchdog_Write(getApplicationContext(),"DataBackupAgent.onBackup");
		synchronized(FileBackupAgent.LOCK){
			try{
				// lastModified returns 0 when the file does not exist.
				long mtime=mDataFile.lastModified();
				FileInputStream istream=new FileInputStream(oldState.getFileDescriptor());
				DataInputStream in = new DataInputStream(istream);
				long ltime = 0;
				try {
					// The first backup has an empty old state, so EOF leaves ltime at 0 and forces
					// a backup. The exception is a missing file, where mtime is also 0 and nothing
					// is sent.
					ltime = in.readLong();
				} catch (EOFException e) {
					;
				}
				in.close();

				// Only back up when the file changed since the last backup.
				if (ltime != mtime) {
					// Read first, so a failed read records no state and the next run tries again.
					byte[] buf=readFileToByte(mDataFile.getPath());
					FileOutputStream ostream = new FileOutputStream(newState.getFileDescriptor());
					DataOutputStream out = new DataOutputStream(ostream);
					// This time is what the next run compares against through oldState.
					out.writeLong(mDataFile.lastModified());
					out.close();
					int len=buf.length;
					// The entity header must come before its data and carry the same length.
					data.writeEntityHeader(APP_DATA_KEY,len);
					data.writeEntityData(buf, len);
				}
			}catch(Exception e){
				FileBackupAgent.Watchdog_Write(getApplicationContext(),"DataBackupAgent.onBackup ERROR");
				FileBackupAgent.Watchdog_Write(getApplicationContext(),e.toString());
			}
		}
	}

	@Override
	public void onRestore(BackupDataInput data,int appfileVersion,ParcelFileDescriptor newState) throws IOException{
		FileBackupAgent.Watchdog_Write(getApplicationContext(),"DataBackupAgent.onRestore");
		try{
			// Entities other than data1 are skipped so the stream stays positioned at the next
			// header.
			while(data.readNextHeader()){
				String key=data.getKey();
				int dataSize=data.getDataSize();
				if(APP_DATA_KEY.equals(key)){
					byte[] buf=new byte[dataSize];
					data.readEntityData(buf, 0, dataSize);
					synchronized(FileBackupAgent.LOCK){
						FileBackupAgent.Watchdog_Write(getApplicationContext(),
								"Restore to "+mDataFile.getPath());
						// Holding the lock only around the write keeps a concurrent backup from
						// reading a half-written file.
						writeFileToByte(mDataFile.getPath(),buf);
					}
				}else{
					data.skipEntityData();
				}
			}
		}catch(Exception e){
			FileBackupAgent.Watchdog_Write(getApplicationContext(),"DataBackupAgent.onRestore ERROR");
			FileBackupAgent.Watchdog_Write(getApplicationContext(),mDataFile.getPath());
			FileBackupAgent.Watchdog_Write(getApplicationContext(),e.toString());
		}
	}

}
