/*
 * Appends timestamped lines to a small ring of log files in the app's data directory and, in
 * debuggable builds, sends messages to logcat. Write formats each line and passes the buffered
 * text to OutputFile. OutputFile moves to the next file once the current one would pass the size
 * limit. The current file index is saved in the default SharedPreferences, so rotation resumes
 * where it left off after a restart. With caching on, lines collect in a shared buffer until a
 * later Write or Flush hands them on.
 */
package com.gmail.g30310.HachuDen01;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;

@SuppressLint("SimpleDateFormat")
public class Watchdog {

	String				_directory = "";
	String				_logcat_tag = "unknown";
	String				_log_name= "";
	java.util.Date 		_lastalive = new java.util.Date();
	
	int					_logindex = 0;
	/**
	 * Number of files in the ring; they are named <name>_0.log through <name>_<count-1>.log.
	 */
	int					_logindex_count = 3;
	/**
	 * Size limit checked before each write, 4 KiB by default.
	 */
	long				_logsize_max    = 4*1024;

	boolean				_init  = false;
	boolean				_debug = false;
	
	boolean				_cache = false;
	
	String				_logindex_name = "";
	
	String				_buffer = "";
	
	public Watchdog( Context context, String _log_tag, String log_name )
	{

		try
		{
			String filedir = context.getFilesDir().getPath();
			String packname = context.getPackageName();
			// Cuts the files path just after the package name, e.g. /data/data/pkg/files becomes
			// /data/data/pkg/.
			_directory =  filedir.substring(0, filedir.indexOf(packname) + packname.length()) + "/";

			
			_logcat_tag = _log_tag;
			_log_name   = log_name;
			
			_logindex_name = "watchdog@" + _log_name + "@logindex";
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( context );
			// Resumes the ring at the index last saved by OutputFile, or 0 on the first run.
			_logindex = pref.getInt( _logindex_name, 0);
		}
		catch( Exception e ) {
			
		}
		
		try {
			String szPackName = context.getPackageName();
			PackageInfo info = context.getPackageManager().getPackageInfo( szPackName, PackageManager.GET_META_DATA );

			// _debug gates Write_d, Log_i and Log_e.
			if( ( info.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE ) != 0 ) {
				_debug = true;
			}
		}
		catch(PackageManager.NameNotFoundException e) {
		}

		_init = true;
		
	}

	public boolean IsDebug() {
		return _debug;
	}

	public void EnableCache(boolean enable) {
		_cache = enable;
	}
	
	public void SetLogSizeMax(long _size)
	{
		_logsize_max = _size;
	}
	public int  GetLogIndexCount()
	{
		return _logindex_count;
	}
	public void SetLogIndexCount(int _index_count)
	{
		_logindex_count = _index_count;
	}

	public String GetLogFileName( int index )
	{
		return _log_name + "_" + Integer.toString( index ) + ".log";
	}

	public String GetLogPath(int index)
	{
		return _directory + GetLogFileName( index );
	}

	public String GetLogDirectory()
	{
		return _directory;
	}
	
	private long GetLogSize( String _path )
	{
		long size = 0;
		
		try
		{
			File file = new File( _path );
			// File.length returns 0 for a file that does not exist yet, so a fresh index starts
			// empty.
			size = file.length();
		}
		catch( Exception e )
		{
			size = 0;
		}
		
		return size;
	}

	public void Write_d( Context context, String _str )
	{
		if( _debug ) Write( context, _str );
	}
	
	public void Flush( Context context )
	{
		if( _buffer.length() > 0 )
		{
			OutputFile( context, _buffer );
			_buffer = "";
		}
	}
	
	public void Write( Context context, String _str )
	{
		boolean output = true;
		
		try
		{
			
			// With caching on, nothing is written until the buffer already holds 200 or more
			// characters before this line is appended. Call Flush to write the rest.
			if( _cache && _buffer.length() < 200 ) output = false;
			
			
			java.util.Date date = new java.util.Date();
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ");
			
			_buffer += sdf1.format( date ) + _str + "\r\n";
			
			// OutputFile swallows its own errors, so the buffer is cleared even when the write
			// failed, and those lines are lost.
			if( output ) {
				OutputFile( context, _buffer );
				_buffer = "";
			}
		}
		catch( Exception e )
		{
			
		}
	}
	
	private void OutputFile( Context context, String str )
	{
		FileWriter filewriter = null;
		try
		{
			boolean bAppend = true;
			
			String path = GetLogPath( _logindex );
			// Rotation is decided before writing. For example, 4000 on file plus a 100-character
			// chunk gives 4101, which is over 4096, so the chunk starts the next file.
			long size = GetLogSize( path ) + str.length() + 1;
			
			
			if( size > _logsize_max )
			{
				
				// The index wraps, so with 3 files index 2 moves to 0. The new file is overwritten
				// rather than appended, and the index is committed at once so a restart continues
				// there.
				_logindex = ( _logindex + 1 ) % GetLogIndexCount();
				
				bAppend = false;
				
				path = GetLogPath( _logindex );
				
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( context );
				SharedPreferences.Editor editor = pref.edit();
				editor.putInt( _logindex_name, _logindex );
				editor.commit();
			}
			
			File file = new File( path );
			
			filewriter = new FileWriter(file,bAppend); 
			filewriter.write( str );
			filewriter.close();
			filewriter = null;
 
        } 
		catch(Exception e)
		{
			if( filewriter != null ) try { filewriter.close(); } catch (Exception e2 ) {};
        }
		finally
		{
			if( filewriter != null ) try { filewriter.close(); } catch (Exception e2 ) {};
		}
	}
	


	void Log_i( String str )
	{
		if( _debug ) Log.i(_logcat_tag,str);
	}
	
	void Log_e( String str )
	{
		if( _debug ) Log.e(_logcat_tag,str);
	}

}
