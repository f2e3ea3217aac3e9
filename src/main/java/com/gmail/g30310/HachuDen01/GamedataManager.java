/*
 * Keeps the game's save file in the app's private package directory and copies it to three places:
 * dated backups on a writable external storage root, a backup.dat file for Android's backup
 * service, and a zipped diagnostic report attached to a mail intent. GetStorageDirectoryRoot
 * probes candidate roots once per process and caches both the winner and the ordered candidate
 * list in static fields, which Backup, GetRestoreList and the report text then reuse.
 * InitEnvironment runs once, salvages an older SD-card save and restores from backup.dat when no
 * local save exists. Every file copy goes through CopyFile, which reports failure as false instead
 * of throwing. The static fields act as process-wide caches and carry results between calls, for
 * example from ReportZip to ReportMail.
 */
package com.gmail.g30310.HachuDen01;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * All members are static. The lint suppression covers the locale-less SimpleDateFormat patterns
 * used to build backup and report file names.
 */
@SuppressLint("SimpleDateFormat")
public class GamedataManager {
	/**
	 * Backup deletes only the single oldest file when a suffix has more than this many backups, so
	 * with 26 user backups the oldest goes and 25 remain.
	 */
	static final int MAX_BACKUP_COUNT = 25;
	/**
	 * Set by Backup to the game data directory before the storage checks run, so it is filled even
	 * when that backup then fails.
	 */
	private static String mStorageBackupDirectory = "";
	/**
	 * Built by GetStorageDirectoryRoot as one "index:path" line per candidate, with the chosen
	 * root marked " *". ReportZip copies it into the report text.
	 */
	private static String mStorageDirectoryListString = "";
	/**
	 * Empty means not yet probed. Once set, GetStorageDirectoryRoot returns it without probing
	 * again for the rest of the process.
	 */
	private static String mStorageDirectoryRoot = "";
	/**
	 * Every candidate root from the last probe, in probe order, including unwritable ones, so
	 * GetRestoreList can scan all of them.
	 */
	private static ArrayList<String> mRestoreDirectoryList = new ArrayList<String>();

	static Watchdog mWatchdog = null;
	/**
	 * Set before any work is done, so an init that throws part way is not retried in this process.
	 */
	static boolean mInitEnvironment = false;
	/**
	 * Cleared at the start of Backup and set to the destination just before the copy, so it is
	 * non-empty even when Backup then returns false from the copy step.
	 */
	public static String mLastBackupPath = "";
	/**
	 * Written by ReportZip and read by ReportMail when the zip fails. It holds the Base64 save, or
	 * "ERROR:" plus paths, with exceptions appended under the tags (0) to (5).
	 */
	static String gamedata_b64txt = "";

	/**
	 * Creates the Watchdog lazily. A null context skips creation and only reports whether an
	 * earlier call already built one, so logging with a null context works only after a call with
	 * a real context.
	 */
	static boolean Watchdog_Init(Context context){
		if (context == null) return (mWatchdog != null);
		if (mWatchdog == null){
			mWatchdog = new Watchdog(context, "HachuDen", "hachune_sp");
		}
		return (mWatchdog != null);
	}

	/**
	 * Passes the message to both Write and Log_i, whereas Watchdog_Log below only calls Log_i.
	 */
	static void Watchdog_Write(Context context, String message){
		if (Watchdog_Init(context)){
			mWatchdog.Write(context, message);
			mWatchdog.Log_i(message);
		}
	}

	static void Watchdog_Log(Context context, String message){
		if (Watchdog_Init(context)){
			mWatchdog.Log_i(message);
		}
	}

	/**
	 * Cuts the files-directory path right after the package name, e.g. "/data/data/pkg/files"
	 * becomes "/data/data/pkg", so the save file sits beside files/ rather than inside it.
	 */
	public static String GetLocalDirectory(Context context) {
		String path = context.getFilesDir().getPath();
		String packagename = context.getPackageName();
		return path.substring(0, path.indexOf(packagename) + packagename.length());
	}

	/**
	 * A path relative to the files directory, one level up, which names the same file as
	 * GetLocalPath when files/ sits directly under the package directory.
	 */
	public static String GetBackupSourcePath0(Context context) { return "../" + context.getResources().getString(R.string.gamedata_fname); }
	public static String GetLocalPath(Context context) { return GetLocalDirectory(context) + "/" + context.getResources().getString(R.string.gamedata_fname); }

	public static String GetStorageBackupDirectoryCache() { return mStorageBackupDirectory; }
	public static String GetStorageDirectoryRootCache() { return mStorageDirectoryRoot; }

	/**
	 * The one-argument overloads call GetStorageDirectoryRoot, so on first use in a process they
	 * trigger the write probe.
	 */
	public static String GetStorageDirectory(Context context) { return GetStorageDirectory(context, GetStorageDirectoryRoot(context)); }
	public static String GetStorageDirectory(Context context, String StorageDirectoryRoot) { return StorageDirectoryRoot + "/" + context.getResources().getString(R.string.gamedata_directory); }

	public static String GetStorageTempDirectory(Context context) { return GetStorageTempDirectory(context, GetStorageDirectoryRoot(context)); }
	/**
	 * Ignores the context and always uses a "Temp" folder directly under the given root.
	 */
	public static String GetStorageTempDirectory(Context context, String StorageDirectoryRoot) { return StorageDirectoryRoot + "/Temp"; }
	public static String GetStorageDirectoryListString() { return mStorageDirectoryListString; }
	//
	// Picks the first candidate root whose game data directory is writable
	//
	@SuppressLint("SdCardPath")
	public static String GetStorageDirectoryRoot(Context context) {
		// Fast path: after the first probe the cached root is returned, and the candidate list and
		// list string stay as they were.
		if (mStorageDirectoryRoot.length() > 0) return mStorageDirectoryRoot;
			
	    // Primary external storage. It is both the last candidate and the fallback when no
	    // candidate passes the probe.
	    String externalStorageDirectory = Environment.getExternalStorageDirectory().toString();
		Map<String, String> env = System.getenv();
		List<String> prefix = new ArrayList<String>();
		// Fixed SD-card mount points, tried first in this order.
		prefix.add("/mnt/sdcard/external_sd");
		prefix.add("/mnt/extSdCard");
		prefix.add("/storage/ext_sd");
		List<String> postfix = new ArrayList<String>();
		postfix.add(externalStorageDirectory);
	    Iterator<String> keyIt = env.keySet().iterator();
	    HashSet<String> hashEnv = new HashSet<String>();
	    // Collects the values of every environment variable whose name contains "STORAGE". A value
	    // such as "/a:/b" is split into "/a" and "/b", and the set drops duplicates.
	    while (keyIt.hasNext()){
	    	String key = keyIt.next();
	    	if (key.indexOf("STORAGE")!=-1){
	    		String value = env.get(key);
                if (value.indexOf(":")!=-1) {
                    String[] values = value.split(":");
                    for (int n=0; n<values.length; n++) {
                        hashEnv.add(values[n]);
                    }
                } else {
                    hashEnv.add(value);
                }
	    	}
	    }
	    List<String> listEnv = new ArrayList<String>();
	    for (String e : hashEnv){
	    	// Leaves out paths already in the fixed prefix or postfix lists, so each path is
	    	// probed at most once.
	    	if (prefix.indexOf(e)==-1 && postfix.indexOf(e)==-1){
	    		listEnv.add(e);
	    	}
	    }

		// Orders longer paths first. Paths of equal length go in reverse lexicographic order, so
		// "/storage/sdcard1" comes before "/storage/sdcard0".
		class StorageDirectoryComparator implements Comparator<String>{
			public int compare(String lhv, String rhv){
				if (lhv.length()==rhv.length()) return rhv.compareTo(lhv);
				return lhv.length()>rhv.length() ? -1 : 1;
			}
		}
		Collections.sort(listEnv, new StorageDirectoryComparator());

		// Inserts the prefix entries at the front in their own order and appends the postfix. The
		// final order is: fixed SD paths, sorted environment paths, primary storage.
		int count = 0;
		for (String e : prefix){
			listEnv.add(count, e);
			count++;
		}
		for (String e : postfix){
			listEnv.add(e);
		}

		// Records the full candidate list before probing, so restore scans also cover roots that
		// fail the write test.
		mRestoreDirectoryList.clear();
		mRestoreDirectoryList.addAll(listEnv);

		String StorageDirectoryRoot = externalStorageDirectory;	// fallback
		// For each candidate, creates the root and the game directory, creates a marker file,
		// writes the current time to it and deletes it. The first candidate that gets through all
		// steps wins. Failures from MakeDirectory are ignored here and show up as an IOException
		// from createNewFile, which moves on to the next candidate.
		for (String e : listEnv){
			String dir = GetStorageDirectory(context, e);
			String fname = dir + "/BB004461-2068-4AF0-BBB4-8C4AA664DCA1.txt";
			File file = new File(fname);
			try {
				GamedataManager.MakeDirectory(e);
				GamedataManager.MakeDirectory(dir);
				file.createNewFile();
				if (!file.canWrite()) continue;
				FileWriter filewriter = new FileWriter(file);
				try {
					filewriter.append(String.valueOf(System.currentTimeMillis()));
				} finally {
					filewriter.close();
				}
				file.delete();
				StorageDirectoryRoot = e;
				break;
			} catch (IOException e1) {
				continue;
			}

		}

		// Caches the result even when it is only the fallback, so an unwritable fallback is not
		// re-probed later.
		mStorageDirectoryRoot = StorageDirectoryRoot;

		mStorageDirectoryListString = "";
		count = 0;
		// Logs each candidate with its index and builds the list string that ReportZip includes.
		for (String e : listEnv){
			String s = e;
			if (e.compareTo(mStorageDirectoryRoot)==0){ s += " *";}
			Watchdog_Log(context, Integer.toString(count) + ":" + s);

			mStorageDirectoryListString += Integer.toString(count) + ":" + s + "\n";
			count++;
		}

		return StorageDirectoryRoot;
	}
	//
	static boolean Exists(String path){
		File file = new File(path);
		return file.exists();
	}

	/**
	 * Computes a CRC32 over the whole file one byte at a time through a buffered stream.
	 * IOException propagates to the caller after the stream is closed.
	 */
	static long FileCRC(String path) throws IOException {
		CRC32 value = new CRC32();
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File(path)));
		try {
			while (true) {
				int b = in.read();
				if (b==-1) break;
				value.update(b);
			}
		} finally {
			in.close();
		}
		return value.getValue();
	}
	//
	public static boolean CopyFile(String src, String dst, boolean preserve_time){
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			inChannel = in.getChannel();
			outChannel = out.getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
	    } catch (Exception e) {
			return false;
		} finally {
			if (inChannel != null) {
				try {
					inChannel.close();
			    } catch(IOException e) {}
		    }
			if (outChannel != null) {
				try {
					outChannel.close();
			    } catch(IOException e) {}
		    }
		    if (in != null){
				try {
					in.close();
			    } catch(IOException e) {}
		    }
			if (out != null){
				try {
					out.close();
			    } catch(IOException e) {}
		    }
	 	}
	    if(preserve_time){
	    	try {
	    		File f1 = new File(src);
	    		File f2 = new File(dst);
	    		long time = f1.lastModified();
	    		f2.setLastModified(time);
			} catch (Exception e) {
				return false;
			}
	    }
	    return true;
	}
	//
	public static boolean CopyFile(String src, String dst){
		return CopyFile(src, dst, true);
	}
	//
	static boolean MakeDirectory(String path){
		try {
			return Exists(path) || new File(path).mkdirs();
		} catch (Exception e) {	/* do nothing */ }
		return false;
	}
	//
	static boolean SetPermission(Context context, String path, int perm) {
		try {
			Class<?> file_utils = Class.forName("android.os.FileUtils");
			int rv = -1;
			Method set_permissions;
			set_permissions =  file_utils.getMethod("setPermissions", new Class[]{String.class, Integer.TYPE, Integer.TYPE, Integer.TYPE});
			rv = (Integer)set_permissions.invoke(null, path, perm, -1, -1);
			//
			Watchdog_Log(context, "FileUtils.setPermissions rv=" + Integer.toString(rv));
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;					
		}
	}
	//
	static void InitEnvironment(Context context){
		// One-shot guard: later calls return at once, even if the first run bailed out early.
		if (mInitEnvironment) return;
		mInitEnvironment =  true;

		Watchdog_Log(context, "InitEnvironment");
		try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);

			int package_versioncode = info.versionCode;
			// Stores the installed versionCode under "gamedatamanager_code" whenever it differs
			// from the stored value. Any failure is swallowed so storage setup still runs.
			if (pref.getInt("gamedatamanager_code", -1)!=package_versioncode){
				SharedPreferences.Editor editor = pref.edit();
				editor.putInt("gamedatamanager_code", package_versioncode);
				editor.commit();
			}
		} catch (Exception e) {	/* do nothing */ }
		try {
			String StorageDirectoryRoot = GamedataManager.GetStorageDirectoryRoot(context);
			String StorageDirectory = GamedataManager.GetStorageDirectory(context, StorageDirectoryRoot);
			//SD-Card not found
			if (!GamedataManager.Exists(StorageDirectoryRoot)) return;
			if (!GamedataManager.MakeDirectory(StorageDirectory)) return;

			String StorageSDCard = StorageDirectoryRoot + "/" + context.getResources().getString(R.string.gamedata_fname_sdcard);
			String tagUserBackup = context.getResources().getString(R.string.gamedata_suffix_user);
			// Salvage stays true unless the SD-card file exists and the game directory already
			// holds a user-suffixed backup. When the SD-card file is missing, the copy is still
			// attempted and CopyFile simply returns false.
			boolean salvage = true;
			String StorageLegacy = StorageDirectory + "/legacy" + tagUserBackup;
			if (Exists(StorageSDCard)){
				File[] list = new File(StorageDirectory).listFiles();
				for (int i = 0; list != null && i < list.length; i++) {
						if(list[i].toString().endsWith(tagUserBackup)){
							salvage = false;
							break;
						}
				}
			}
			//
			if (salvage==true){
				Watchdog_Log(context, "[salvage] " + StorageSDCard + " to " + StorageLegacy);
				CopyFile(StorageSDCard, StorageLegacy);
			}
			// Restores from backup.dat only when there is no local save, so an existing save is
			// never overwritten here.
			if (!GamedataManager.Exists(GetLocalPath(context))) RestoreFromGoogle(context);
		} catch (Exception e) {
			Watchdog_Write(context, "NewInstall " + e.getMessage());
		}
	}
	//
	public static void BackupToGoogle(Context context, BackupMode type){
		try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

			final Date date = new Date();
			SimpleDateFormat format_day = new SimpleDateFormat("yyyyMMdd");
			final String day = format_day.format(date);
			String lastday = pref.getString("backup_google_cloud", "");
			if (type!=BackupMode.USER && day.compareTo(lastday)==0) {
				Watchdog_Log(context, "[backup cloud] cancel " + day);
			} else {
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("backup_google_cloud", day);
				editor.commit();
				if (lastday.length()>0){
					Watchdog_Write(context, "[backup cloud] " + day);
					String filename = context.getFilesDir() + "/backup.dat";
					// Holds the same lock as RestoreFromGoogle, so the two copies of backup.dat
					// cannot overlap.
					synchronized(FileBackupAgent.LOCK) {
						CopyFile(GetLocalPath(context), filename);
					}
					// Only signals the backup service that data changed. The actual upload happens
					// whenever the platform schedules it.
					BackupManager.dataChanged(context.getPackageName());
				} else {
					Watchdog_Write(context, "[backup cloud] init " + day);
				}
			}
		} catch (Exception e) {
			Watchdog_Write(context, "[backup cloud] ERROR " + e.toString());
		}
	}
	//
	public static void RestoreFromGoogle(Context context){
		synchronized(FileBackupAgent.LOCK) {
			try {
				Watchdog_Write(context, "[restore cloud]");
				String dstfile = GetLocalPath(context);
				File srcfile = new File(context.getFilesDir(), "backup.dat");
				CopyFile(srcfile.getPath(), dstfile);
			} catch (Exception e) {
				Watchdog_Write(context, "[restore cloud] ERROR " + e.toString());
			}
		}
	}
	//
	@SuppressLint({ "WorldWriteableFiles", "WorldReadableFiles" })
	static boolean Backup(Context context, BackupMode type){
		try {
			mLastBackupPath = "";

			boolean automatic = type==BackupMode.AUTO;
			boolean dropbox = type==BackupMode.DROPBOX;
			String StorageDirectoryRoot = GamedataManager.GetStorageDirectoryRoot(context);
			String StorageDirectory = GamedataManager.GetStorageDirectory(context, StorageDirectoryRoot);
			String tagBackup = context.getResources().getString(automatic ? R.string.gamedata_suffix_auto : R.string.gamedata_suffix_user);
			SimpleDateFormat format_list = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			mStorageBackupDirectory = StorageDirectory;
			BackupToGoogle(context, type);
			//SD-Card not found
			if (!Exists(StorageDirectoryRoot)) return false;
			// Uses mkdir rather than mkdirs, so only the last path level is created.
			if (!Exists(StorageDirectory) && !new File(StorageDirectory).mkdir()) return false;

			if (!dropbox) {
				SimpleDateFormat format = new SimpleDateFormat(automatic ? "yyyyMMdd" : "yyyyMMddHHmmss");
				String dt = format.format(new Date());
				String dstfile = StorageDirectory + "/" + dt + tagBackup;
				String srcfile = GetLocalPath(context);
				if (automatic && Exists(dstfile)) {
					Watchdog_Log(context, "[backup] cancel " + dstfile);
					return false;
				} else {
					mLastBackupPath = dstfile;
					Watchdog_Write(context, "[backup] " + dstfile);
					if (!CopyFile(srcfile, dstfile))
						return false;
				}
			} else {
				String tmpfilename = "dropbox.tmp";
				// Opening and closing the file creates it empty in the private files directory, so
				// getFileStreamPath can give its absolute path as the copy destination.
				FileOutputStream fo = context.openFileOutput(tmpfilename, Context.MODE_PRIVATE);
				fo.close();
				String dstfile = context.getFileStreamPath(tmpfilename).getPath();
				String srcfile = GetLocalPath(context);
				mLastBackupPath = dstfile;
				Watchdog_Write(context, "[backup-dropbox] " + dstfile);
				if (!CopyFile(srcfile, dstfile))
					return false;
			}
			// Counts only files with this call's suffix, so auto and user backups are pruned
			// separately. The oldest is picked by modification time, and the zero check takes the
			// first match as the starting candidate.
			if (!dropbox) {
				//File list
				File[] list = new File(StorageDirectory).listFiles();
				String oldestfile = "";
				long oldestdate = 0;
				int count = 0;
				for (int i = 0; list != null && i < list.length; i++) {
					if (list[i].toString().endsWith(tagBackup)) {
						Watchdog_Log(context, "(" + format_list.format(list[i].lastModified()) + ") " + list[i].toString());
						count++;
						if (oldestdate > list[i].lastModified() || oldestdate == 0) {
							oldestdate = list[i].lastModified();
							oldestfile = list[i].toString();
						}
					}
				}
				//
				int max_count = MAX_BACKUP_COUNT;
				if (count > max_count) {
					Watchdog_Log(context, "[" + format_list.format(oldestdate) + "] " + oldestfile);
					Watchdog_Write(context, "[auto delete] " + oldestfile);
					if (!new File(oldestfile).delete()) {
						Watchdog_Write(context, "ERROR: can't delete " + oldestfile);
					}
				}
			}
			return true;
		} catch (Exception e) {
			Watchdog_Write(context, "Backup " + e.getMessage());
			return false;
		}
	}
	//
	static ArrayList<Pair<String,String>> GetRestoreList(Context context){
		ArrayList<Pair<String,String>> array = null;
		try {
			array = new ArrayList<Pair<String,String>>();
			List<Pair<Long,Pair<String,String>>> list = new ArrayList<Pair<Long,Pair<String,String>>>();
			String StorageDirectoryLocal = GetStorageDirectory(context, GetStorageDirectoryRoot(context));
			String StorageDirectoryPublic = GetStorageDirectory(context, Environment.getExternalStorageDirectory().toString());
			String tagAuto = context.getResources().getString(R.string.gamedata_suffix_auto);
			String txtAuto = context.getResources().getString(R.string.gamedata_text_auto);
			String tagGame = context.getResources().getString(R.string.gamedata_ext);
			SimpleDateFormat format = new SimpleDateFormat(context.getResources().getString(R.string.gamedata_list_fmt));

			// Sorts by date in descending order. Equal dates compare as 0, and the sort is stable,
			// so ties keep their scan order.
			class DataComparator implements Comparator<Pair<Long,Pair<String,String>>>{
				public int compare(Pair<Long,Pair<String,String>> lhv, Pair<Long,Pair<String,String>> rhv){
					return (rhv.first.equals(lhv.first)) ? 0 : (rhv.first<lhv.first) ? -1 : 1;
				}
			}

			HashSet<String> StorageDirectoryNames = new HashSet<String>();
			HashSet<String> FileNames = new HashSet<String>();
			StorageDirectoryNames.add(StorageDirectoryPublic);
			StorageDirectoryNames.add(StorageDirectoryLocal);
			try {
				// The candidate list was filled by the probe in GetStorageDirectoryRoot, which was
				// called just above.
				for (String StorageRoot: mRestoreDirectoryList) {
					StorageDirectoryNames.add(GetStorageDirectory(context, StorageRoot));
				}
			} catch (Exception e) { }
			for (String StorageDirectory: StorageDirectoryNames) {
				try {
					File[] flist = new File(StorageDirectory).listFiles();
					for (int i = 0; flist != null && i < flist.length; i++) {
						if (flist[i].toString().endsWith(tagGame)) {
							String name = flist[i].getName();
							if (FileNames.contains(name)) continue;
							FileNames.add(name);
							long date = flist[i].lastModified();
							// Captions use the resource date format, and auto backups get the auto
							// label appended.
							String caption = flist[i].toString().endsWith(tagAuto) ? (format.format(date) + "  (" + txtAuto + ")") : format.format(date);
							list.add(new Pair<Long, Pair<String, String>>(date, new Pair<String, String>(caption, flist[i].toString())));
						}
					}
				} catch (Exception e) { }
			}
			Collections.sort(list, new DataComparator());
			for( int i = 0; i < list.size(); i++ ) {
				array.add(list.get(i).second);
			}
		} catch (Exception e) {
			Watchdog_Write(context, "GetRestoreList " + e.getMessage());
		}
		return array;
	}
	/**
	 * Same listing as GetRestoreList, but it only scans the primary and probed directories. It has
	 * no per-directory try, so an exception while scanning one directory ends the whole scan with
	 * the pairs collected so far.
	 */
	static ArrayList<Pair<String,String>> GetRestoreList0000(Context context){
		ArrayList<Pair<String,String>> array = null;
		try {
			array = new ArrayList<Pair<String,String>>();
			List<Pair<Long,Pair<String,String>>> list = new ArrayList<Pair<Long,Pair<String,String>>>();
			String StorageDirectoryLocal = GetStorageDirectory(context, GetStorageDirectoryRoot(context));
			String StorageDirectoryPublic = GetStorageDirectory(context, Environment.getExternalStorageDirectory().toString());
			String tagAuto = context.getResources().getString(R.string.gamedata_suffix_auto);
			String txtAuto = context.getResources().getString(R.string.gamedata_text_auto);
			String tagGame = context.getResources().getString(R.string.gamedata_ext);
			SimpleDateFormat format = new SimpleDateFormat(context.getResources().getString(R.string.gamedata_list_fmt));

			class DataComparator implements Comparator<Pair<Long,Pair<String,String>>>{
				public int compare(Pair<Long,Pair<String,String>> lhv, Pair<Long,Pair<String,String>> rhv){
					return (rhv.first.equals(lhv.first)) ? 0 : (rhv.first<lhv.first) ? -1 : 1;
				}
			}

			HashSet<String> StorageDirectoryNames = new HashSet<String>();
			HashSet<String> FileNames = new HashSet<String>();
			StorageDirectoryNames.add(StorageDirectoryPublic);
			StorageDirectoryNames.add(StorageDirectoryLocal);
			for (String StorageDirectory: StorageDirectoryNames) {
				File[] flist = new File(StorageDirectory).listFiles();
				for (int i = 0; flist != null && i < flist.length; i++) {
					if (flist[i].toString().endsWith(tagGame)) {
						String name = flist[i].getName();
						if (FileNames.contains(name)) continue;
						FileNames.add(name);
						long date = flist[i].lastModified();
						String caption = flist[i].toString().endsWith(tagAuto) ? (format.format(date) + "  (" + txtAuto + ")") : format.format(date);
						list.add(new Pair<Long, Pair<String, String>>(date, new Pair<String, String>(caption, flist[i].toString())));
					}
				}
			}
			Collections.sort(list, new DataComparator());
			for( int i = 0; i < list.size(); i++ ) {
				array.add(list.get(i).second);
			}
		} catch (Exception e) {
			Watchdog_Write(context, "GetRestoreList " + e.getMessage());
		}
		return array;
	}
	//
	static boolean Restore(Context context, String srcfile){
		try {
			if (srcfile.length()>4){
				String dstfile = GetLocalPath(context);
				Watchdog_Write(context, "[restore] " + srcfile + " to " + dstfile);
				return CopyFile(srcfile, dstfile);
			}
		} catch (Exception e) {
			Watchdog_Write(context, "Restore " + e.getMessage());
		}
		return false;
	}
	//
	public static String GetManufacturerModel() {
		String orig = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
		String dst = "";
		for (int c=0; c<orig.length(); c++){
			char ch = orig.charAt(c);
			if (('a' <= ch && ch <= 'z')
					|| ('A' <= ch && ch <= 'Z')
					|| ('0' <= ch && ch <= '9')
					|| ' ' == ch
					|| '-' == ch
					)
			{
				dst += ch;
			} else {
				dst += "_";
			}
		}
		return dst;
	}
	//
	private static boolean ReportZip(Activity activity, String dstfile){
		gamedata_b64txt = "ERROR:\n";
		byte[] buf = new byte[1024];
		String srcdir = null;
		FileInputStream fis = null;
		CheckedInputStream cis = null;
		ZipEntry zentry = null;
		Context context = activity.getApplicationContext();

		InitEnvironment(context);
		String srcfile = GetLocalPath(context);
		final Date date = new Date();
		String gamedata_b64 = "";

		gamedata_b64txt += dstfile + "\n" + srcfile + "\n";
		File file_gamedata = new File(srcfile);

		//Base64 for gamedata
		try {
			if ( file_gamedata.exists() ) {
				// Reads the whole save in one read call into an array sized from the file length,
				// then Base64-encodes it.
				byte[] data = new byte[(int)file_gamedata.length()];
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(srcfile));
				in.read(data, 0, data.length);
				in.close();
				//
				gamedata_b64 = Base64.encodeToString(data, Base64.DEFAULT);
				// On success the Base64 text replaces the error header, and later failures append
				// their notes after it.
				gamedata_b64txt = gamedata_b64;
			}
		} catch (Exception e) {
			gamedata_b64txt += "(0)" + e.toString() + "\n";
		}
		//
		ZipOutputStream zos = null;
		try {
			zos = new ZipOutputStream(new FileOutputStream(dstfile));
			//add binary
			if ( file_gamedata.exists() ) {
				try {
					SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
					String zipName = format.format(date) + " " + GetManufacturerModel() + ".txt";
					ZipEntry zipEntry = new ZipEntry(zipName);
					zipEntry.setTime(file_gamedata.lastModified());
					zos.putNextEntry(zipEntry);
					OutputStreamWriter writer = new OutputStreamWriter(zos);
					writer.write(gamedata_b64);
					writer.flush();
					zos.closeEntry();
				} catch (IOException e) {
					gamedata_b64txt += "(1)" + e.toString() + "\n";
				}
			}
			//add log
			try {
				srcdir = GetLocalDirectory(context);
				File[] list = new File(srcdir).listFiles();
				for (int i = 0; list != null && i < list.length; i++) {
					File file = list[i];
					String name = file.getName();
					if (name.endsWith(".log")){
						try {
							// Stores each log under its path relative to the local package
							// directory.
							name = file.toString().substring(srcdir.length()+1);
							fis = new FileInputStream(file);
							cis = new CheckedInputStream(fis, new CRC32());
							zentry = new ZipEntry(name);
							zentry.setTime(file.lastModified());
							zentry.setSize(file.length());
							zos.putNextEntry(zentry);
							while(true) {
								int size = cis.read(buf, 0, buf.length);
								if(size == -1) break;
								zos.write(buf, 0, size);
							}
							zos.closeEntry();
							cis.close();
						} catch (IOException e) {
							gamedata_b64txt += "(2)" + e.toString() + "\n";
							if (cis != null) try { cis.close(); } catch (IOException e1) {}
						}
					}
				}
			} catch (Exception e) {
				gamedata_b64txt += "(3)" + e.toString() +"\n";
			}
			//add report
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

			String zipName = "report (" + Build.MODEL + ").txt";
			String GL_VENDOR = pref.getString("GL_VENDOR", "(unknown)");
			String GL_RENDERER = pref.getString("GL_RENDERER", "(unknown)");
			//
			String text = "";
			ZipEntry zipEntry = new ZipEntry(zipName);
			zos.putNextEntry(zipEntry);
			//
			text += "PATH: "+ dstfile + "\n" + "\n";
			//
			try {
				String packagename = context.getPackageName();
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packagename, PackageManager.GET_META_DATA);
				text += "versionName: " + packageInfo.versionName + "\n";
				text += "versionCode: " + Integer.toString(packageInfo.versionCode) + "\n";
			} catch (PackageManager.NameNotFoundException e) {
				gamedata_b64txt += "(4)" + e.toString() +"\n";
			}
			text += "\n";
			//
			text += "MANUFACTURER: " + Build.MANUFACTURER + "\n";
			text += "MODEL: " + Build.MODEL + "\n";
			text += "VERSION.RELEASE: " + Build.VERSION.RELEASE + "\n";
			text += "\n";
			//
			text += "GL_VENDOR: " + GL_VENDOR + "\n";
			text += "GL_RENDERER: " + GL_RENDERER + "\n";
			text +=  "\n";
			//
			DisplayMetrics displayMetrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			text += "widthPixels: " + Integer.toString(displayMetrics.widthPixels) + "\n";
			text += "heightPixels: " + Integer.toString(displayMetrics.heightPixels) + "\n";
			text += "\n";
			//
			ActivityManager.MemoryInfo Memoryinfo = new ActivityManager.MemoryInfo();
			ActivityManager Memorymanager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
			Memorymanager.getMemoryInfo(Memoryinfo);
			// Memory figures in MB are truncated, while the KB figures below round up:
			// (1025+1023)/1024 gives 2.
			text += "availMem: " + Long.toString(Memoryinfo.availMem/1024/1024) + "(MB)" + "\n";
			text += "threshold: " + Long.toString(Memoryinfo.threshold/1024/1024) + "(MB)" + "\n";
			text += "lowMemory: " + Boolean.toString(Memoryinfo.lowMemory) + "\n";
			text += "\n";
			//
			text += "NativeHeapFreeSize: " + Long.toString((Debug.getNativeHeapFreeSize()+1023)/1024) + "(KB)" + "\n";
			text += "NativeHeapAllocatedSize: " + Long.toString((Debug.getNativeHeapAllocatedSize()+1023)/1024) + "(KB)" + "\n";
			text += "NativeHeapSize: " + Long.toString((Debug.getNativeHeapSize()+1023)/1024) + "(KB)" + "\n";
			text += "\n";
			//
			Runtime runtime = Runtime.getRuntime();
			long memUsed = runtime.totalMemory() - runtime.freeMemory();
			text += "totalMemory: " + Long.toString((runtime.totalMemory()+1023)/1024) + "(KB)" + "\n";
			text += "freeMemory: " + Long.toString((runtime.freeMemory()+1023)/1024) + "(KB)" + "\n";
			text += "total-free: " + Long.toString((memUsed+1023)/1024) + "(KB)" + "\n";
			text += "\n";
			//
			text += GetStorageDirectoryListString();
			text += "\n";
			//
			String externalStorageDirectory = Environment.getExternalStorageDirectory().toString();
			text += "getExternalStorageDirectory()=" + externalStorageDirectory + "\n";
			text += "\n";
			Map<String, String> env = System.getenv();
			Iterator<String> envIterator = env.keySet().iterator();
			List<String> envList = new ArrayList<String>();
			while (envIterator.hasNext()) {
				String key = envIterator.next();
				String value = env.get(key);
				envList.add(key + "=" + value + "\n");
			}
			Collections.sort(envList);
			for (String value : envList){
				text += value;
			}
			text += "\n";
			//
			List<String> sortlist = new ArrayList<String>();
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
			Map<String,?> keys = p.getAll();
	        for(Map.Entry<String,?> entry : keys.entrySet()){
	            Object obj = entry.getValue();
	            if (obj!=null){
	            	// Keys containing "color" are printed as hex, assuming an Integer value. Other
	            	// values use toString, and null values are printed as "null".
	            	String line = entry.getKey() + (entry.getKey().indexOf("color")!=-1 ? "=0x"+ Integer.toHexString(((Integer)obj).intValue()) : "=" + obj.toString()) + "\n";
	            	sortlist.add(line);
	            } else {
	            	String line = entry.getKey() + "=null" + "\n";
	            	sortlist.add(line);
	            }
	        }
			//
			Collections.sort(sortlist);
			for (String value : sortlist){
				text += value;
			}
			text += "\n";
			//
			OutputStreamWriter writer = new OutputStreamWriter(zos);
			writer.write(text);
			writer.flush();
			zos.closeEntry();
			zos.flush();
			zos.close();
			return true;
		} catch (IOException e) {
			gamedata_b64txt += "(5)" + e.toString() +"\n";
		} finally {
			// Closes the stream on every exit path, including after an IOException; errors from
			// this close are ignored.
			try { if (zos != null) zos.close(); } catch (IOException e) {}
		}
		return false;
	}

	//
	private static String GetStorageReportPathEx(Context context){
		final Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmm");
		String dt = format.format(date);
		String tag = context.getResources().getString(R.string.gamedata_fname_sdcard_sendmail);
		String fname = tag.replaceFirst("\\[date\\]", dt);
		String dir = GetStorageTempDirectory(context);
		GamedataManager.MakeDirectory(dir);
		String dstfile = dir + "/" + fname;
		return dstfile;
	}
	//
	public static boolean ReportMail(Activity activity, int resid_subject, int resid_text){
		try {
			Context ctx = activity.getApplicationContext();
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
			String GL_RENDERER = pref.getString("GL_RENDERER", "");

			String mail = ctx.getResources().getString(R.string.gamedata_sendmail_addr);
			String title = ctx.getResources().getString(resid_subject) + "/" + Build.MODEL + "(" + Build.VERSION.RELEASE + ")";
			if (GL_RENDERER.length()>1) { title += "/" + GL_RENDERER; }
			String text = "";
			if (resid_text!=0) {
				text = ctx.getResources().getString(resid_text);
			}
			String[] mail_to = new String[]{mail};
			//
			String dstfile = GetStorageReportPathEx(ctx);
			boolean send_attach = ReportZip(activity, dstfile);
			//
			if (!send_attach){
				title += "*";
				if (text.length()!=0){
					final String gamedata_attach_str = ctx.getResources().getString(R.string.report_failure_attachment);
					String body = gamedata_attach_str + "\n";
					body += "===== GAME DATA BEGIN =====" + "\n";
					body += gamedata_b64txt;
					body += "===== GAME DATA END =====" + "\n";
					text = body + gamedata_attach_str + "\n" + text + "\n";
				}
			}
			//
			Intent it = new Intent(Intent.ACTION_SEND);
			it.putExtra(Intent.EXTRA_EMAIL, mail_to);
			it.putExtra(Intent.EXTRA_SUBJECT, title);
			it.putExtra(Intent.EXTRA_TEXT, text);
			if (send_attach){
				File f = new File(dstfile);
				// Copies the zip into cache/share/ and exposes it through the FileProvider
				// authority, since the content URI is built from the copy in the cache directory.
				String cachedir = ctx.getCacheDir().getPath() + "/share/";
				MakeDirectory(cachedir);
				String dstfile2 = cachedir + f.getName();
				CopyFile(dstfile, dstfile2);
				it.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "com.gmail.g30310.HachuDen01.fileprovider", new File(dstfile2)) );
				it.setType("application/x-compress");
			}
			// Google gmail
			Intent intent = new Intent(Intent.ACTION_SEND);
	        intent.setType("text/html");
	        // Looks for the Gmail app among handlers of a text/html send intent. If one with a
	        // non-empty activity name is found, the mail intent is made explicit for it.
	        List<ResolveInfo> resInfoList = ctx.getPackageManager().queryIntentActivities(intent, 0);
	        String clname = null;
	        for (ResolveInfo resInfo : resInfoList) {
	            if (resInfo.activityInfo.packageName.equals("com.google.android.gm"))
	            {
		            clname = resInfo.activityInfo.name;
		            if (clname == null || clname.length()<=0) { continue; }
		            break;
	            }
	        }
			if (clname != null) {
				it.setClassName("com.google.android.gm", clname);
			}
			//
			// Generic
			String ctitle = "Send Mail";
			try
			{
				// If starting the intent directly fails, falls back to a chooser. Its title is the
				// localized select_gmail string, or "Send Mail" when that lookup throws.
				activity.startActivity(it);
			}
			catch(Exception e)
			{
				try
				{
					ctitle = activity.getApplicationContext().getResources().getString(R.string.select_gmail);
				}
				catch(Exception ex)
				{
				}
				activity.startActivity(Intent.createChooser(it, ctitle));
			}
			//
			return true;
		} catch (Exception e) {
			Log.i("RIX", e.toString());
		}
		return false;
	}

	/**
	 * AUTO makes one backup per day and follows the daily cloud limit. USER always makes a
	 * timestamped backup and always refreshes the cloud copy. DROPBOX copies to a private temp
	 * file, skips pruning and follows the daily cloud limit.
	 */
	public enum BackupMode {
	    AUTO,
	    USER,
	    DROPBOX
	}
}
