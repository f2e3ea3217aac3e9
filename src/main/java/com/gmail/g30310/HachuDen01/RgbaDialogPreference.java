/*
 * Dialog preference that edits an ARGB color with four seek bars, each moving in coarse steps of
 * 1/step of the 0 to 255 range. Binding the dialog reads the stored int from the default shared
 * preferences under this preference's key and sets the bars; every bar move redraws the preview
 * and percentage labels; a positive close writes the color back under the same key.
 */
package com.gmail.g30310.HachuDen01;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * カラーを色（赤、青、緑、透明度）で選択するためのクラスです。
 */
public class RgbaDialogPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	private SeekBar barR;
	private SeekBar barG;
	private SeekBar barB;
	private SeekBar barA;
	private TextView textR;
	private TextView textG;
	private TextView textB;
	private TextView textA;
	private ColorPreviewView cView;
	/**
	 * Static, so every instance shares the SharedPreferences fetched by the most recent
	 * constructor.
	 */
	private static SharedPreferences sp;
	/**
	 * Number of steps per channel: progress p maps to p*255/step, e.g. 5 gives 127.
	 */
	private int step = 10;
	/**
	 * Returned when the key holds no value; setDefault must run before the dialog binds to take
	 * effect.
	 */
	private int defaultColor = 0;
	private String nameRed, nameGreen, nameBlue, nameAlpha;
	
	/**
	 * コンストラクタです。
	 * @param context コンテキスト
	 * @param attrs 属性セット
	 */
	public RgbaDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// 色の名前を取得
		nameRed   = context.getResources().getString(R.string.color_red);
		nameGreen = context.getResources().getString(R.string.color_green);
		nameBlue  = context.getResources().getString(R.string.color_blue);
		nameAlpha = context.getResources().getString(R.string.color_alpha);
		
		sp = PreferenceManager.getDefaultSharedPreferences(context);
		setDialogLayoutResource(R.layout.rgbadlg);
	}
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		// シークバーを取得
		barR = (SeekBar) view.findViewById(R.id.SeekBarRed);
		barR.setOnSeekBarChangeListener(this);
		barG = (SeekBar) view.findViewById(R.id.SeekBarGreen);
		barG.setOnSeekBarChangeListener(this);
		barB = (SeekBar) view.findViewById(R.id.SeekBarBlue);
		barB.setOnSeekBarChangeListener(this);
		barA = (SeekBar) view.findViewById(R.id.SeekBarAlpha);
		barA.setOnSeekBarChangeListener(this);
		
		textR = (TextView) view.findViewById(R.id.TextView01);
		textG = (TextView) view.findViewById(R.id.TextView02);
		textB = (TextView) view.findViewById(R.id.TextView03);
		textA = (TextView) view.findViewById(R.id.TextView04);
		cView = (ColorPreviewView) view.findViewById(R.id.ColorView);
		
		// Each channel is rounded up to a step, e.g. red 128 gives (1280+9)/255 = 5 and 255 gives
		// 10, so after a save 128 comes back as 127.
		int val = getVal();
		// シークバーのプログレスをセット
		barR.setProgress((step * Color.red(val) + step - 1) / 255);
		barG.setProgress((step * Color.green(val) + step - 1) / 255);
		barB.setProgress((step * Color.blue(val) + step - 1) / 255);
		barA.setProgress((step * Color.alpha(val) + step - 1) / 255);
		
		update();
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Uses the same mapping as update, so the saved color is the one shown in the preview.
		if(positiveResult) {
			// OKボタンを押された時処理
			int r = barR.getProgress()  * 255 / step;
			int g = barG.getProgress()  * 255 / step;
			int b = barB.getProgress()  * 255 / step;
			int a = barA.getProgress()  * 255 / step;
			setVal(Color.argb(a, r, g, b));
		}
	}

	/**
	 * プログレスバーの状態が変わった時処理を記述します。
	 */
	public void onProgressChanged(SeekBar bar, int prog, boolean fromUser) {
		// Called both for user drags and for the setProgress calls made while binding.
		update();
	}
	
	/**
	 * 選択された色を透明度を含めてデータベースに登録します。
	 * @param aRGB 透明度を含む色
	 */
	private void setVal(int aRGB) {
		// DBを取得
		SharedPreferences.Editor editor = sp.edit();
		// 設定を登録
		editor.putInt(this.getKey(), aRGB);
		// commit writes synchronously, so the value is stored before onDialogClosed returns.
		editor.commit();
	}
	
	/**
	 * データベースに登録されている現在の色（透明度を含む）を返します。
	 * @return 色
	 */
	private int getVal() {
		String key = this.getKey();
		return sp.getInt(key, defaultColor);
	}

	/**
	 * シークバーの変化を表すビューに反映します。
	 */
	private void update() {
		int r = barR.getProgress()  * 255 / step;
		int g = barG.getProgress()  * 255 / step;
		int b = barB.getProgress()  * 255 / step;
		int a = barA.getProgress()  * 255 / step;
		int c = Color.argb(a, r, g, b);
		cView.setColor(c);
		// Labels show progress as a percentage of step, e.g. 5 of 10 prints 50%.
		textR.setText(nameRed   + " " + Integer.toString(barR.getProgress() * 100 / step) + "%");
		textG.setText(nameGreen + " " + Integer.toString(barG.getProgress() * 100 / step) + "%");
		textB.setText(nameBlue  + " " + Integer.toString(barB.getProgress() * 100 / step) + "%");
		textA.setText(nameAlpha + " " + Integer.toString(barA.getProgress() * 100 / step) + "%");
		cView.invalidate();
	}

	public void onStartTrackingTouch(SeekBar bar) {		
	}

	public void onStopTrackingTouch(SeekBar bar) {
	}

	public void setDefault(int color) {
		defaultColor = color;
	}

}
