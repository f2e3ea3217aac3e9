/*
 * Shows a title, a message and up to three buttons as an AlertDialog in a retained DialogFragment.
 * newInstance stores resource ids and listeners in fields, and onCreateDialog reads them each time
 * the dialog is built. Retaining the instance keeps the listeners, which a Bundle can't hold,
 * across rotation.
 */
package com.gmail.g30310.HachuDen01;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

//はい・いいえ ボタンが表示されるアイコン付きダイアログ
public class IconYesNoDialog extends DialogFragment {

	// ダイアログインスタンスの作成
	public static DialogFragment newInstance(
			int title,
			String message,
			int positive,
			DialogInterface.OnClickListener listenerPositive,
			int negative,
			DialogInterface.OnClickListener listenerNegative,
			int neutral,
			DialogInterface.OnClickListener listenerNeutral){
		IconYesNoDialog dialog = new IconYesNoDialog();
		// フィールドに値を登録
		dialog.textMessage = message;
		// A zero id picks a default: the sphere title, and Yes/No for the positive and negative
		// labels. The neutral label has no default.
		dialog.stringidTitle = (title != 0) ? title : R.string.sphere;
		dialog.stringidPositiveButton = (positive != 0) ? positive : R.string.alert_yes;
		dialog.stringidNegativeButton = (negative != 0) ? negative : R.string.alert_no;
		dialog.stringidNeutralButton = neutral;
		dialog.listenerPositiveButton = listenerPositive;
		dialog.listenerNegativeButton = listenerNegative;
		dialog.listenerNeutralButton = listenerNeutral;
		// 画面の回転でも、同じインスタンス(文言とリスナー)のまま作り直す
		dialog.setRetainInstance(true);
		return dialog;
	}
	
	// ダイアログ外部からのキャンセル操作
	public void closeDialog(){
		// Finds only a dialog shown under the tag "IconYesNoDialog", which is the tag MarketDialog
		// uses.
		IconYesNoDialog dialog = (IconYesNoDialog)getActivity().getSupportFragmentManager().findFragmentByTag("IconYesNoDialog");
		if(dialog != null){
			dialog.onDismiss(dialog.getDialog());
		}
	}

	// (押下処理用の)フィールド変数
	private int stringidTitle = 0;
	private String textMessage = "";
	private int stringidPositiveButton = 0;
	private int stringidNegativeButton = 0;
	private int stringidNeutralButton = 0;
	private DialogInterface.OnClickListener listenerPositiveButton = null;
	private DialogInterface.OnClickListener listenerNegativeButton = null;
	private DialogInterface.OnClickListener listenerNeutralButton = null;
	
	// ダイアログ表示内容を作成する
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(stringidTitle);
		builder.setMessage(textMessage);
		// A button appears only when its listener is non-null, so callers hide a button by passing
		// null. MarketDialog's shortage alert, for example, gets a single Yes button.
		if(listenerPositiveButton != null){
			builder.setPositiveButton(stringidPositiveButton, listenerPositiveButton);	// 決定ボタン動作
		}
		if(listenerNegativeButton != null){
			builder.setNegativeButton(stringidNegativeButton, listenerNegativeButton);	// キャンセルボタン動作
		}
		if(listenerNeutralButton != null){
			builder.setNeutralButton(stringidNeutralButton,  listenerNeutralButton);	// 中立ボタン動作
		}
		return builder.create();
	}
	
	// 回転で古い画面と共に閉じられる時、フラグメントごと消えないようにする
	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance()) {
			// Clearing the dismiss message keeps the dialog, which is torn down with the old view
			// on rotation, from dismissing the retained fragment.
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// キャンセル時処理(戻るボタン押下など)、今回は何もしない
	}
}
