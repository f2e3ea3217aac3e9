/*
 * Decides on each resume whether to ask the user which viewer to use, then saves the answer and
 * starts the matching activity. Execute compares this app's version name with the one saved under
 * sphere_alert_ver. A match finishes the activity at once; a mismatch shows a yes/no dialog. Yes
 * checks whether the external package is installed and, if so, offers a two-item choice. Each path
 * ends in EnableSphere or EnableSphere2 followed by btnClicked2, which reads the flags those
 * methods wrote to pick the launch target.
 */
package com.gmail.g30310.HachuDen01;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;

/**
 * 今回の、初回表示
 *
 */
public class FirstActivity extends Activity implements DialogInterface.OnCancelListener {
	/**
	 * このアクティビティをオープンした時の処理
	 * @param savedInstanceState	前回の状態
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 表示の構成を作る
        setContentView( new LinearLayout( this ) );
	}
	/**
	 * このアクティビティが裏からフロントに来た時の処理
	 */
	@Override public void onResume() {
		super.onResume();
		
		// Running the check from onResume repeats it each time the activity comes back to the
		// front; the mQuestion guard in Execute keeps a second dialog from stacking on one still
		// shown.
		Execute();
	}
	/**
	 * このアクティビティがオーバーレイされた時の処理
	 */
	@Override public void onPause() {
		super.onPause();
	}
	
    /**
     * ダイアログの対応
     * @param dialog	ダイアログ識別子
     */
    @Override public void onCancel(DialogInterface dialog) {
    	// Cancelling the question dialog ends the activity without saving anything, so
    	// sphere_alert_ver is unchanged and the question is asked again on the next start.
    	finish();
    }
    /**
     * 自分のバージョン名の取得
     * @return	バージョン名
     */
    String GetVersion() {
    	// Stays empty if the package lookup fails, so callers get "" rather than null.
    	String version = "";
        try {
        	String packageName = getPackageName();
        	version = getPackageManager().getPackageInfo( packageName, PackageManager.GET_META_DATA ).versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		return version;
    }
    /**
     * 自分のバージョンコードの取得
     * @return	バージョンコード
     */
    int GetVersionCode() {
    	// Returned as 0 when the lookup fails.
    	int versionCode = 0;
        try {
        	String packageName = getPackageName();
        	versionCode = getPackageManager().getPackageInfo( packageName, PackageManager.GET_META_DATA ).versionCode;
		} catch (PackageManager.NameNotFoundException e) {}
		return versionCode;
    }
    /**
     * HachuneStar2のバージョンコードの取得
     * @param context	コンテキスト
     * @return	バージョンコード（未インストールなら0）
     */
    static int GetHachuneStar2VersionCode( Context context ) {
    	// 0 doubles as the not-installed result: NameNotFoundException is swallowed and this
    	// initial value returned, which is what the caller tests with != 0.
    	int versionCode = 0;
        try {
        	versionCode = context.getPackageManager().getPackageInfo( "com.gmail.g30310.planet.app01", PackageManager.GET_META_DATA ).versionCode;
		} catch (PackageManager.NameNotFoundException e) {}
		return versionCode;
    }

    /** 表示中の質問ダイアログ(戻ってきた時に重ねて出さないため) */
    AlertDialog mQuestion = null;
    /**
     * これの実行
     */
    void Execute() {
    	if (mQuestion != null && mQuestion.isShowing()) return;
    	// 初回起動オプション？
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( this );
    	String version = "";
        try {
        	version = getPackageManager().getPackageInfo( getPackageName(), PackageManager.GET_META_DATA ).versionName;
		} catch (PackageManager.NameNotFoundException e) {}
    	// Example: with version name 1.10 and nothing saved, the default 1.00 differs and the
    	// dialog appears. After an answer, 1.10 is stored and later resumes finish straight away.
    	// The comparison ignores case.
    	if (version.compareToIgnoreCase( sp.getString( "sphere_alert_ver", "1.00" ) ) != 0) {
    		mQuestion = new AlertDialog.Builder( this )
                .setTitle( R.string.app_name )
                .setMessage( R.string.alert_sphere )
                .setPositiveButton( R.string.alert_yes,
                    new DialogInterface.OnClickListener() {
                    	public void onClick( DialogInterface dialog, int whichButton ) {
                    		// HachuneStar2がインストール済か？
                    		int versionCode = GetHachuneStar2VersionCode( getApplicationContext() );
                    		if (versionCode != 0) {
                    			// Item order matters: index 0 maps to EnableSphere2 and any other
                    			// index to EnableSphere in the handler below.
                    			final String[] items = {	getApplicationContext().getResources().getString( R.string.sphere2_2 ),		// ３次元版
                    								getApplicationContext().getResources().getString( R.string.sphere2_1 )		// 完全版
                    							};
                    			new AlertDialog.Builder( FirstActivity.this )
                    				.setTitle( R.string.sphere2_title )
                    			    .setItems( items, new DialogInterface.OnClickListener() {
                    					public void onClick( DialogInterface dialog, int which ) {
                    						if (which == 0) EnableSphere2( true );		// ３次元版
                    						else EnableSphere( true );					// 完全版
                    						btnClicked2();
                    					}
                    			    } )
                    			    .show();
                    		} else {
                    			// Without the external package only the second option is possible,
                    			// so no choice is offered.
                    			EnableSphere( true );		// 完全版
                    			btnClicked2();
                    		}
                    	}
                    }
                )
                .setNegativeButton( R.string.alert_no,
                    new DialogInterface.OnClickListener() {
                    	public void onClick( DialogInterface dialog, int whichButton ) {
                    		EnableSphere( false );
                    		btnClicked2();
                    	}
                    }
                )
                .setOnCancelListener(this)
                .show();
    	} else {
    		finish();
    	}
    }
    /**
     * Sphere2の指定をする
     * @param enable	true:指定
     */
    void EnableSphere2( Boolean enable ) {
    	// バージョン取得
    	String version = GetVersion();
    	// 保存
    	SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences( this ).edit();
    	// Storing the current version is what stops Execute asking again until the version name
    	// changes; sphere is forced false so the two flags are never both true.
    	sp.putString( "sphere_alert_ver", version );
    	sp.putBoolean( "sphere2", enable );
    	sp.putBoolean( "sphere", false );
    	// commit returns only after the values are written, before btnClicked2 reads them.
    	sp.commit();
    }
    /**
     * Sphereの指定をする
     * @param enable	true:指定
     */
    void EnableSphere( Boolean enable ) {
    	// バージョン取得
    	String version = GetVersion();
    	// 保存
    	SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences( this ).edit();
    	sp.putString( "sphere_alert_ver", version );
    	sp.putBoolean( "sphere2", false );
    	sp.putBoolean( "sphere", enable );
    	sp.commit();
    }
    /**
     * ボタン押下時の処理
     */
    void btnClicked2() {
    	// 設定値を取得する
    	Boolean bSphere;
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( this );
    	// With no saved keys, sphere reads true and sphere2 false, so HachuDen01 is started;
    	// sphere2 is tested first and wins when set.
    	bSphere = sp.getBoolean( "sphere", true );
    	Boolean bSphere2 = sp.getBoolean( "sphere2", false );
    	
    	// 完全版 or ３次元版?
    	if (bSphere2) {
    		// ３次元版
			try {
		    	Intent intent = new Intent();
		    	// Starts an activity of the external package by explicit class name in a new task;
		    	// any exception, such as the target being absent, is swallowed and nothing starts.
		    	intent.setClassName( "com.gmail.g30310.planet.app01", "com.gmail.g30310.planet.core01.StartupActivity" );
		    	intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				startActivity(intent);
			} catch (Exception e) { }
    	} else if (bSphere) {
    		// 完全版
	        Intent intent = new Intent( this, HachuDen01.class );
	        intent.addFlags( Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );			// 必要ならタスクをリセットする
	        startActivity(intent);
    	} else {
    		// このソフトを起動する
	        Intent intent = new Intent( this, ConfigActivity.class );
	        intent.addFlags( Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );			// 必要ならタスクをリセットする
	        // Reached when both flags are false, as the No button leaves them.
	        startActivity(intent);
    	}
    }
}
