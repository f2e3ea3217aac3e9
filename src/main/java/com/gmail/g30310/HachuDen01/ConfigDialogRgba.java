/*
 * Edits an ARGB color that is stored as an int preference, using four SeekBars, one per channel.
 * onCreateDialog inflates the layout and reads the stored color, or the default from the
 * arguments. It then turns each channel into a bar position. Every bar change calls update, which
 * rebuilds color from the four positions and refreshes the preview and the percent labels. Only
 * the OK button writes color back; Cancel leaves the preference unchanged. ButtonHandler opens the
 * dialog with a title, key and default color.
 */
package com.gmail.g30310.HachuDen01;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ConfigDialogRgba extends DialogFragment implements SeekBar.OnSeekBarChangeListener{
	private String key;                       //設定キー
	private int titleId;                        //タイトルID
	/**
	 * Divisor between a bar position and a channel value: position step means 255, so channels are
	 * quantised to multiples of about 25.5.
	 */
	private int step=10;                        //ステップ
	private int defaultColor=0;                    //デフォルト色
	private int color=0;                    //設定色
	/**
	 * Static, so all instances share it; it is assigned in onCreateDialog before setVal or getVal
	 * can run.
	 */
	private static SharedPreferences sp;    //SharedPreferences
	private SeekBar barR,barG,barB,barA;
	private TextView textR,textG,textB,textA;
	private ColorPreviewView cView;
	private String nameRed,nameGreen,nameBlue,nameAlpha;

	private String getKey(){
		return key;
	}

	public static DialogFragment newInstance(final int titleid,final String key,final int default_color) {
		Bundle args;
		ConfigDialogRgba f;
		args=new Bundle();
		args.putString("key",key);
		args.putInt("title",titleid);
		args.putInt("color",default_color);
		f=new ConfigDialogRgba();
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		AlertDialog dialog;
		key=getArguments().getString("key");
		titleId=getArguments().getInt("title");
		defaultColor=getArguments().getInt("color");
		Context context=getActivity().getApplicationContext();
		View view;
		try{
			LinearLayout root=new LinearLayout(context);
			LayoutInflater inflater=getActivity().getLayoutInflater();
			// With a non-null root, inflate attaches the layout to root and returns root, so view
			// is the LinearLayout wrapping dialog_rgba.
			view=inflater.inflate(R.layout.dialog_rgba, root);
		}catch(Exception e){
			Log.e("RIX","onCreateDialog "+e.toString());
			view=null;
		}
		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
		builder.setPositiveButton(R.string.alert_ok,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Saves the quantised color from the last update, not the originally stored value.
				setVal(color);
			}
		});
		builder.setNegativeButton(R.string.alert_cancel,new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id) {
				//NONE
			}
		});
		builder.setView(view);
		builder.setTitle(titleId);
		dialog=builder.create();
		nameRed=context.getResources().getString(R.string.color_red);
		nameGreen=context.getResources().getString(R.string.color_green);
		nameBlue=context.getResources().getString(R.string.color_blue);
		nameAlpha=context.getResources().getString(R.string.color_alpha);
		sp=PreferenceManager.getDefaultSharedPreferences(context);
		// All four bars, labels and the preview are looked up before any setProgress call, because
		// update, which is triggered by progress changes, touches every one of them.
		barR=(SeekBar)view.findViewById(R.id.SeekBarRed);
		barR.setOnSeekBarChangeListener(this);
		barG=(SeekBar)view.findViewById(R.id.SeekBarGreen);
		barG.setOnSeekBarChangeListener(this);
		barB=(SeekBar)view.findViewById(R.id.SeekBarBlue);
		barB.setOnSeekBarChangeListener(this);
		barA=(SeekBar)view.findViewById(R.id.SeekBarAlpha);
		barA.setOnSeekBarChangeListener(this);
		textR=(TextView)view.findViewById(R.id.TextView01);
		textG=(TextView)view.findViewById(R.id.TextView02);
		textB=(TextView)view.findViewById(R.id.TextView03);
		textA=(TextView)view.findViewById(R.id.TextView04);
		cView=(ColorPreviewView)view.findViewById(R.id.ColorView);
		//バーの設定。
		color=getVal();
		int intR=Color.red(color);
		int intG=Color.green(color);
		int intB=Color.blue(color);
		int intA=Color.alpha(color);
		// Maps 0 to 255 onto a position: red 100 gives (1000+9)/255 = 3, and 255 gives
		// (2550+9)/255 = 10.
		barR.setProgress((intR*step+step-1)/255);
		barG.setProgress((intG*step+step-1)/255);
		barB.setProgress((intB*step+step-1)/255);
		barA.setProgress((intA*step+step-1)/255);
		// This sets color from the bar positions even if the user moves nothing, so OK on stored
		// red 100 saves 3*255/10 = 76.
		update();
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog){
		//NONE
	}

	//SeekBar
	@Override
	public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser){
		// Also runs for the setProgress calls in onCreateDialog, since fromUser is ignored.
		update();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar){
		//NONE
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar){
		//NONE
	}

	private void setVal(int value){
		SharedPreferences.Editor editor=sp.edit();
		editor.putInt(getKey(),value);
		editor.commit();
	}

	private int getVal(){
		return sp.getInt(getKey(),defaultColor);
	}

	private void update(){
		int r,g,b,a;
		// Position to channel: position 5 gives 5*255/10 = 127, and the label below shows 5*100/10
		// = 50%.
		r=(barR.getProgress()*255)/step;
		g=(barG.getProgress()*255)/step;
		b=(barB.getProgress()*255)/step;
		a=(barA.getProgress()*255)/step;
		color=Color.argb(a,r,g,b);
		cView.setColor(color);
		textR.setText(nameRed+" "+Integer.toString((barR.getProgress()*100)/step)+"%");
		textG.setText(nameGreen+" "+Integer.toString((barG.getProgress()*100)/step)+"%");
		textB.setText(nameBlue+" "+Integer.toString((barB.getProgress()*100)/step)+"%");
		textA.setText(nameAlpha+" "+Integer.toString((barA.getProgress()*100)/step)+"%");
		cView.invalidate();
	}

	/**
	 * Changes only the field; onCreateDialog overwrites defaultColor from the arguments, so a
	 * value set before the dialog is created does not last.
	 */
	public void setDefault(int def){
		defaultColor=def;
	}

	public static class ButtonHandler implements View.OnClickListener {
		FragmentActivity _activity;
		public int _title;
		public int _defaultColor;
		public String _key;
		public ButtonHandler(FragmentActivity activity,final String key,final int title,final int default_color){
			_activity=activity;
			_title=title;
			_defaultColor=default_color;
			_key=key;
		}
		@Override
		public void onClick(View v) {
			// newInstance takes title, key, color, an order different from this constructor's key,
			// title, color.
			DialogFragment dialog=ConfigDialogRgba.newInstance(_title,_key,_defaultColor);
			dialog.show(_activity.getSupportFragmentManager(),"");
		}
	}
}
