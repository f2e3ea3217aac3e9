/*
 * Shows a single-choice list dialog bound to one string preference. Two string-array resources are
 * matched by index: one holds the names shown to the user, the other the values stored. The entry
 * matching the current preference is preselected, and tapping an entry saves its value and tells
 * the host activity through Listener. ButtonHandler is the entry point from a settings screen: it
 * puts the current value's name into a summary TextView and, on click, builds the dialog through
 * newInstance. newInstance passes every setting as fragment arguments rather than fields, so they
 * survive re-creation of the fragment.
 */
package com.gmail.g30310.HachuDen01;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

public class ConfigDialogList extends DialogFragment {
	Listener _listener;
	SharedPreferences _preferences;
	private String [] _entrieName;
	private String [] _entrieValue;
	private String _key;
	private String _defaultValue;
	private int _title;

	public interface Listener{
		void onConfigDialogListClick(final int title);
	}

	public static DialogFragment newInstance(final String key,final String defaultValue,final int title,final int entrie,final int entrieValue) {
		Bundle args;
		ConfigDialogList f;
		args=new Bundle();
		args.putString("key",key);
		args.putString("defaultValue",defaultValue);
		args.putInt("title",title);
		args.putInt("entrie",entrie);
		args.putInt("entrieValue",entrieValue);
		f=new ConfigDialogList();
		f.setArguments(args);
		return f;
	}

	public void onAttach(Activity activity){
		super.onAttach(activity);
		try{
			// If the host activity does not implement Listener, the cast failure is only printed
			// and _listener stays null, so clicks still save the value but notify no one.
			_listener=(Listener)activity;
		}catch(ClassCastException e){
			e.printStackTrace();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		Context context;
		int index,selectedIndex;
		int entryId,entryValueId;
		String selectedValue;
		String[] entries;
		String[] entryValues;
		context=getActivity().getApplicationContext();
		_key=getArguments().getString("key");
		_title=getArguments().getInt("title");
		_defaultValue=getArguments().getString("defaultValue");
		entryId=getArguments().getInt("entrie");
		entryValueId=getArguments().getInt("entrieValue");
		entries=context.getResources().getStringArray(entryId);
		entryValues=context.getResources().getStringArray(entryValueId);
		_entrieName=entries;
		_entrieValue=entryValues;
		_preferences=PreferenceManager.getDefaultSharedPreferences(context);
		// Names and values are paired by index, so both arrays must have the same length; a
		// mismatch fails dialog creation here.
		if(entries.length!=entryValues.length)throw new IllegalStateException("entrieName.length!=entrieValue.length");
		selectedValue=_preferences.getString(_key,_defaultValue);
		// If the stored value matches no entry, the first item is preselected, but nothing is
		// written until the user picks one.
		selectedIndex=0;
		for(index=0;index<entryValues.length;index++){
			if(entryValues[index].compareTo(selectedValue)==0){
				selectedIndex=index;
				break;
			}
		}
		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
		builder.setSingleChoiceItems(entries, selectedIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which comes from the entries array, which has the same length as the values, so
				// the check only guards the array access.
				if(_entrieValue.length>which){
					String value;
					SharedPreferences.Editor editor;
					value=_entrieValue[which];
					editor=_preferences.edit();
					editor.putString(_key,value);
					// commit writes synchronously, so a listener that reads the preference right
					// after sees the new value.
					editor.commit();
				}
				if(_listener!=null)_listener.onConfigDialogListClick(_title);
				dialog.dismiss();
			}
		});
		builder.setTitle(_title);
		builder.setNegativeButton(R.string.alert_cancel,new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id) {
				//NONE
			}
		});
		builder.setTitle(getArguments().getInt("title"));
		return builder.create();
	}

	/*
	 * ボタンハンドラ
	 */
	public static class ButtonHandler implements View.OnClickListener{
		FragmentActivity _activity;
		//プリファレンス用。
		String _key;		//キー
		/**
		 * Starts as the default and is replaced by the stored value on each Update, so it is what
		 * onClick later passes to the dialog as its default.
		 */
		String _value;		//初期値
		int _title;			//ダイアログタイトル
		int _entrieName;	//名前
		int _entrieValue;	//値
		String _name;		//値の名前の文字列
		String[] _entrieNameString;
		String[] _entrieValueString;
		int _summary;		//画面上の項目
		public ButtonHandler(FragmentActivity activity,final String key,final String defaultValue,final int title,final int summary,final int entrieName,final int entrieValue){
			_activity=activity;
			_key=key;
			_value=defaultValue;
			_title=title;
			_entrieName=entrieName;
			_entrieValue=entrieValue;
			_summary=summary;
			_entrieNameString=activity.getApplicationContext().getResources().getStringArray(_entrieName);
			_entrieValueString=activity.getApplicationContext().getResources().getStringArray(_entrieValue);
			Update(activity);
		}
		public void Update(FragmentActivity activity){
			// The previous _value is the fallback, so a missing key keeps the last known value
			// instead of reverting.
			_value=PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString(_key,_value);
			for(int i=0;i<_entrieValueString.length;i++){
				// When no entry matches, the summary TextView and _name keep their old contents.
				if(_entrieValueString[i].compareTo(_value)==0){
					_name=_entrieNameString[i];
					TextView view=(TextView)(activity.findViewById(_summary));
					view.setText(_name);
					break;
				}
			}
		}
		@Override
		public void onClick(View v){
			// Passing the current _value as the default makes the dialog preselect the same entry
			// the summary shows.
			DialogFragment dialog=ConfigDialogList.newInstance(_key,_value,_title,_entrieName,_entrieValue);
			dialog.show(_activity.getSupportFragmentManager(),"");
		}
	}

}
