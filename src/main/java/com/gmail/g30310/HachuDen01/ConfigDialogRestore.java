/*
 * Lists restore points from GamedataManager and restores the one the user taps. Each pair from
 * GetRestoreList has a first string, shown as the item label and inserted into the success
 * message, and a second string, passed to GamedataManager.Restore. The outcome is reported only by
 * a long Toast. ButtonHandler opens the dialog from a button.
 */
package com.gmail.g30310.HachuDen01;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

public class ConfigDialogRestore extends DialogFragment {
	Activity _activity;
	ArrayList<Pair<String,String>> _list;

	public static DialogFragment newInstance() {
		ConfigDialogRestore fragment;
		fragment=new ConfigDialogRestore();
		return fragment;
	}

	public void onAttach(Activity activity){
		super.onAttach(activity);
		_activity=activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		_list=GamedataManager.GetRestoreList(getActivity().getApplicationContext());
		CharSequence[] cslist=new CharSequence[0];
		if(_list!=null){
			// At most 100 entries are listed, and a null list gives an empty dialog. For example,
			// 150 pairs give items 0 to 99, and the rest cannot be chosen.
			cslist=new CharSequence[_list.size()>100?100:_list.size()];
			for(int i=0;i<cslist.length;i++){
				cslist[i]=_list.get(i).first;
			}
		}

		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
		builder.setItems(cslist,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){
				// Items exist only when _list was non-null, so _list can be dereferenced here, and
				// which is always below both 100 and the list size.
				if(_list.size()>which){
					Context context=getActivity().getApplicationContext();
					boolean r=GamedataManager.Restore(context,
							_list.size()>which?_list.get(which).second:"");
					String path=_list.size()>which?_list.get(which).first:"error";
					if(r){
						// The success string carries a "[path]" placeholder; replaceFirst takes a
						// regular expression, so the brackets are escaped.
						Toast.makeText(
								context,
								getResources().getString(R.string.gamedata_restore_success).replaceFirst("\\[path\\]",path),
								Toast.LENGTH_LONG
						).show();
					}else{
						Toast.makeText(
								context,
								getResources().getString(R.string.gamedata_restore_error),
								Toast.LENGTH_LONG
						).show();
					}
				}
			}
		});
		builder.setNegativeButton(R.string.alert_cancel,new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id) {
				//NONE
			}
		});
		builder.setTitle(R.string.gamedata_restore);
		return builder.create();
	}

	/*
	 * ボタンハンドラ
	 */
	public static class ButtonHandler implements View.OnClickListener{
		FragmentActivity _activity;
		public ButtonHandler(FragmentActivity activity){
			_activity=activity;
		}
		@Override
		public void onClick(View v){
			DialogFragment dialog=ConfigDialogRestore.newInstance();
			dialog.show(_activity.getSupportFragmentManager(),"");
		}
	}

	//プログレスダイアログ
	static ProgressDialog _progressDialog;

}
