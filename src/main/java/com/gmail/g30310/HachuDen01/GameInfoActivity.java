/*
 * Reads summary information about the save file through a native call and parses it into an
 * IniProfile. It returns the lv and ct values and the raw text to the caller as an activity
 * result, then finishes at once.
 */
package com.gmail.g30310.HachuDen01;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class GameInfoActivity extends Activity {
	// JNI群-->
	/** セーブファイル情報取得 */
    private native String jniSavefileInfo( String filename );
	// <--JNI群
	
	/** 動的ライブラリの読み込み */
	static {
		System.loadLibrary("HachuDen01");
	}
	
	/**
	 * このアクティビティをオープンした時の処理
	 * @param savedInstanceState	前回の状態
	 */
	@Override protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		
		IniProfile ini = new IniProfile();
		String info = "";
		// Failures in the native call or the parsing are swallowed, leaving ini empty.
		try {
			// セーブデータ情報を得る
			info = jniSavefileInfo( MyGLSurfaceView.GetSavePath( getApplicationContext() ) );
			ini.fromString( info );
		} catch (Exception e) {}
		// lv and ct fall back to "0" when missing or when reading failed.
		String lv = ini.getString( "", "lv", "0" );
		String ct = ini.getString( "", "ct", "0" );
		// メインアクティビティへ
		Intent intent = new Intent();
		intent.putExtra( "lv", lv );
		intent.putExtra( "ct", ct );
		intent.putExtra( "result", info );
		setResult( RESULT_OK, intent );
		finish();
	}
}
