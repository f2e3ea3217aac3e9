/*
 * Shows the help page in a WebView. onCreate starts the widget service, fills the version and
 * model placeholders in an HTML asset, and loads it at once, or on Android 4.0.x shows a loading
 * page first and has RepaintHandler load the stored mData two seconds later. onDestroy tears the
 * WebView down, and leaving the screen sends a widget update broadcast.
 */
package com.gmail.g30310.HachuDen01;

import com.gmail.g30310.HachuDen01.HachuDenProvider.WidgetService;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

// ヘルプ用アクティビティ
public class HelpActivity extends FragmentActivity {
	private static final String TAG = "HachuDen";				// ログ出力用のプレフィックス
    private static final String LOG = "help";					// ログ出力用のファイル名(あるいはタグ)
    static Watchdog mWatchdog = null;							// Watchdog メッセージの記録用
    
    /**
     * Creates the shared static Watchdog on first use, then forwards the text to it; every later
     * call reuses that one instance.
     */
    static void Log_i(Context context, String text){
    	if(mWatchdog == null){
    		mWatchdog = new Watchdog(context, TAG, LOG);
    	}
		if(mWatchdog != null){
			mWatchdog.Log_i(text);
		}
    }
	
	////////////////////////////////////////////////////////////
    WebView mWebview = null;
    
    // 画面のリペイント用(Androidの4.0対策用)
    Handler mHandler = null;
	@SuppressLint("HandlerLeak")
	class RepaintHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try{
				// Loads the real help HTML held in mData, with a base URL so relative links
				// resolve inside the help asset folder. Any exception, such as mWebview being null
				// after onDestroy, is swallowed.
				mWebview.loadDataWithBaseURL("file:///android_asset/help/", mData, "text/html", "utf-8", null);
			}catch(Exception e){
			}
		}
		public void sleep(long millis) {
			// Dropping any pending message first means repeated calls restart the delay rather
			// than queue several reloads.
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), millis);
		}
	}; 
	String mData = "";
	
	////////////////////////////////////////////////////////////
	// 画面作成処理
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Context context = getApplicationContext();
		// サービスを開始する
		WidgetService.Start(context);
		// XML定義から表示部を作成する
        LayoutInflater inflater = getLayoutInflater();
        View content = inflater.inflate(R.layout.help, null);
        // 組み込み部品の取得
        WebView webview = (WebView)content.findViewById(R.id.WebView01);
        // 文書データ置換
    	String version = GetVersion();
    	String model = Build.MANUFACTURER + " " + Build.MODEL;
    	// The asset path comes from a string resource. Each replaceFirst fills one occurrence, so
    	// the model goes into the first two model placeholders.
    	String html = AndroidApp.LoadText(context, (String)getText(R.string.help_html));
    	html = html.replaceFirst("<!--version-->", version);
    	html = html.replaceFirst("<!--model-->", model);
    	html = html.replaceFirst("<!--model-->", model);
    	// Androidの4.0対策(アニメーション時に画面が白紙になる不具合の回避策)
    	// WebView部品に文書データを設定⇒2秒後に再作成、で回避できる。
        boolean fix = Build.VERSION.RELEASE.startsWith("4.0");
        // データ設定
        mData = html;
        mWebview = webview;
        // 表示部を登録
        setContentView(content);
        if(fix){
            // 白紙対策
        	String wait = AndroidApp.LoadText(context, "help/loading.html");
        	mWebview.loadDataWithBaseURL("file:///android_asset/help/", wait, "text/html", "utf-8", null);
        	// 2秒後に再作成
        	RepaintHandler handler = new RepaintHandler();
        	handler.sleep(2000);
        	mHandler = handler;
        } else {
        	mWebview.loadDataWithBaseURL("file:///android_asset/help/", html, "text/html", "utf-8", null);
        }
    }
	
	//////////////////////////////////////////////////
	// 終了時処理
	@Override
	protected void onDestroy() {
	    super.onDestroy();
		if(mWebview != null){
			// The WebView is stopped, detached from its clients and destroyed. The field is then
			// nulled, so a still-pending delayed reload ends in the handler's catch.
			mWebview.stopLoading();
			mWebview.setWebChromeClient(null);
			mWebview.setWebViewClient(null);
			this.unregisterForContextMenu(mWebview);
			mWebview.removeAllViews();
			mWebview.destroy();
			mWebview = null;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// 画面更新要求の送信
		Intent intent = new Intent("com.gmail.g30310.HachuDen01.WidgetService.UPDATE");
		sendBroadcast(intent); 
	}

	///////////////////////////////////////////////////
	// メニュー
	final int ID_Config = 0;

	// メニューの作成
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		boolean is_visible = true;
		// The settings item is shown unless the launching intent carries a false "menu" extra;
		// without the extra it stays visible.
		if(this.getIntent() != null){
			// メニュー項目を隠す属性があれば、そちらを参照する
			is_visible = this.getIntent().getBooleanExtra("menu", true);
		}
		if(is_visible){
			menu.add(Menu.NONE, 256, Menu.NONE, R.string.menu_config)
			.setIcon(android.R.drawable.ic_menu_preferences);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case 256:
			{
				Intent intent = new Intent();
				// Passes menu=false, the same extra this activity reads to hide its settings item.
				intent.setClassName("com.gmail.g30310.HachuDen01", "com.gmail.g30310.HachuDen01.ConfigActivity");
				intent.putExtra("menu", false);
				startActivity(intent);
			}
			break;
		}
		return true;
	}

	@Override
	public void onUserLeaveHint() {
		// The help screen finishes whenever the user leaves it by their own action, such as
		// pressing Home.
		finish();
	}

	// バージョン情報取得(文字列を返す)
	public String GetVersion(){
		// Builds "<ver_prefix> <versionName>", adding " (debug)" for a debuggable package. If the
		// package lookup fails, only the prefix and a space are returned.
		String version = getResources().getString(R.string.ver_prefix) + " ";
		try {
			String packname = this.getPackageName();
			PackageInfo packageinfo = getPackageManager().getPackageInfo(packname, PackageManager.GET_META_DATA);
			version += packageinfo.versionName;
			if((packageinfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0){
				version += " (debug)";
			}
		} catch(PackageManager.NameNotFoundException e) {
	    }
		return version;
	}
	public void Test(){
		try{
			// Parses test.ini into an IniProfile and shows it as a MarketDialog tagged TAG; any
			// failure is logged through Log_i.
			String sample = AndroidApp.LoadText(getApplicationContext(), "test.ini");
			IniProfile recipe = new IniProfile(sample);
			DialogFragment newFragment = MarketDialog.newInstance(recipe);
			newFragment.show(getSupportFragmentManager(), TAG);
		}catch(Exception e){
			Log_i(getApplicationContext(), e.getMessage());
		}
	}
}
