package com.gmail.g30310.HachuDen01;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

/**
 * 初回表示ビュー
 *
 */
public class FirstView extends View {
	/**
	 * コンストラクタ
	 * @param context	コンテキスト
	 */
	public FirstView( Context context ) {
		super( context );
	}
	/**
	 * 表示対応
	 * @param canvas	描画オブジェクト
	 */
	@Override protected void onDraw( Canvas canvas ) {
		// Fills the whole view with one fixed light colour on every draw and draws nothing else.
		canvas.drawColor( Color.rgb( 0xd6, 0xfb, 0xff ) );
	}
}
