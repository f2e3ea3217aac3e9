/*
 * Screen that gathers two grants before the app continues: exemption from battery optimisation, on
 * Android 6.0 and later only, and the external storage write permission. Other activities call
 * CheckAndRequestPermissions, which opens this screen with the caller's class name and finishes
 * the caller. Each time the screen is created or resumed, updateControl redraws both checkmarks
 * from the live system state and enables OK only when both are satisfied. OK starts the activity
 * named in the extra, if any, and closes this screen.
 */
package com.gmail.g30310.HachuDen01;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageView;

/**
 * 
 * パーミッション設定画面のアクティビティクラス
 *
 */
public class PermissionActivity extends Activity {

	/**
	 * Request code for the storage permission dialog; its result is handled in
	 * onRequestPermissionsResult.
	 */
	public static final int REQUEST_CODE_PERMISSION = 100;
	/** 元の画面に戻る際に指定するクラス名のキー */
	public static final String RETURN_CLASSNAME_KEY = "ReturnClassName";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permission);

		Context context = getApplicationContext();

		// バッテリ最適化
		if (isAPI23Over()) {
			// The battery row only reacts to taps if the exemption was missing when the screen was
			// created.
			if (!checkBatteryOptimizations(context)) {
				findViewById(R.id.battery_opt_key).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						requestBatteryOptimizations();
					}
				});
			}
		} else {
			// Below 6.0 there is no such setting, so the row is hidden and
			// checkBatteryOptimizations reports true.
			findViewById(R.id.battery_opt_key).setVisibility(View.GONE);	
		}

		// ストレージのパーミション
		findViewById(R.id.permission_key).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				requestPermission();
			}
		});

		// OK
		findViewById(R.id.ok_key).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				returnActivity();
			}
		});
		
		updateControl();
	}

	protected void onResume() {
		super.onResume();
		// Re-reads the state after the settings screen or permission dialog returns, which is how
		// the checkmarks and the OK button pick up a new grant.
		updateControl();
	}

	/**
	 * バッテリ最適化設定済みの有無をチェックします
	 *  (Android 6.0未満では、常に設定済みとみなします)
	 * @param context
	 * @return true : 設定済み / false : 未設定
	 */
	private static boolean checkBatteryOptimizations(Context context) {
		boolean checkStatus = true;
		if (isAPI23Over() == true) {
			PowerManager pMgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			checkStatus = pMgr.isIgnoringBatteryOptimizations(context.getPackageName());
		}
		return checkStatus;
	}

	/**
	 * ストレージのパーミッションをチェックします
	 * @param context
	 * @return true : 設定済み / false : 未設定
	 */
	private static boolean checkStorage(Context context) {
		int checkStatus = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return (checkStatus == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * コントロール(OKボタン、チェック状態)を更新します
	 */
	private void updateControl() {
		Context context = getApplicationContext();

		// バッテリー
		boolean battery_check = true;
		// battery_check stays true below 6.0, so there only the storage permission decides the OK
		// button and the battery checkmark is left untouched.
		if (isAPI23Over()) {
			battery_check = checkBatteryOptimizations(context);
			setCheck(R.id.battery_opt_checkbox_key, battery_check);
		}

		// パーミッション
		boolean storage_check = checkStorage(context);
		setCheck(R.id.permission_checkbox_key, storage_check);
		
		// OKボタン
		boolean enable_ok = (battery_check && storage_check);
		findViewById(R.id.ok_key).setEnabled(enable_ok);
	}

	/**
	 * イメージ(チェック状態)を設定します
	 * @param id
	 * @param check
	 */
	void setCheck(int id, boolean check) {
		ImageView iv = (ImageView)findViewById(id);
		iv.setImageResource((check) ? R.drawable.checkmark_checked : R.drawable.checkmark_unchecked);
	}
	
	/**
	 * パーミッションの設定状態をコンテキストから確認を行う
	 * @param context
	 * @return true : パーミッション設定済み
	 */
	public static boolean checkPermission(Context context) {
		boolean check_permission = checkStorage(context);

		boolean check_battery = checkBatteryOptimizations(context);
		// Below 6.0 the battery half is always true, so only storage counts there.
		return (check_permission && check_battery);
	}

	/**
	 * パーミッションの設定要求を行う
	 */
	private void requestPermission() {
		Context context = getApplicationContext();
		if (!checkStorage(context)) {
	        ActivityCompat.requestPermissions(this,
	                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                REQUEST_CODE_PERMISSION);
		}
	}

	/**
	 * アプリをバッテリー最適化の対象外にする要求を行う
	 */
	private void requestBatteryOptimizations() {
		if (isAPI23Over() == false) {
			return;
		}

		Context context = getApplicationContext();
		if (checkBatteryOptimizations(context) == false) {
			// Android6.0 以上のとき、未設定の場合のみ、実行する
			Intent intent = new Intent();
			intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
			// The package: URI names this app, so the system dialog asks about it directly.
			intent.setData(Uri.parse("package:" + getPackageName()));
			startActivity(intent);
		}
	}

	/**
	 * アプリ情報画面を表示する
	 */
	private void openSettings() {
		try {
			Intent k = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				k = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
				k.setData(Uri.fromParts("package", getPackageName(), null));
				startActivity(k);
			} else {
				k = new Intent();
				k.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
				k.setData(Uri.fromParts("package", getPackageName(), null));
				startActivity(k);
			}			
		} catch (Exception e) {
			// 出来なかったら、画面を終了する
			finish();
		}
	}

	/**
	 * 元の画面に戻る
	 */
	private void returnActivity() {
		try {
			String returnClassName = getIntent().getStringExtra(RETURN_CLASSNAME_KEY);
			// Without the extra the screen just closes; a bad class name is swallowed by the catch
			// and the screen still finishes.
			if (returnClassName != null) {
				Intent intent = new Intent();
				intent.setClassName(this, returnClassName);
				startActivity(intent);
			}
		} catch (Exception e) {
		}
		finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_PERMISSION:
			// 何もせず、onResume で状態を更新する
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * 実行OSが Android6.0以降か否かを返す
	 */
	private static boolean isAPI23Over() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
	}
	
	/// パーミッションの確認. 未設定ならパーミッション設定画面を開き、呼び出し元を閉じて false を返す.
	public static boolean CheckAndRequestPermissions(Activity activity)
	{
	    // Returns true at once when both grants are present; otherwise the caller is finished here
	    // and started again from returnActivity after OK, so a caller that gets false is already
	    // finishing.
	    if (checkPermission(activity)) {
	        return true;
	    }
	    Intent intent = new Intent(activity, PermissionActivity.class);
	    intent.putExtra(RETURN_CLASSNAME_KEY, activity.getClass().getName());
	    activity.startActivity(intent);
	    activity.finish();
	    return false;
	}
	
}
