/*
 * Lists items described by an IniProfile recipe and reports the player's choice to the game.
 * onCreateDialog resets Dialog/Result to -1, and createData turns the ItemN sections into
 * MarketItem rows. A row click checks level, wood and food needs and may ask for rebuild
 * confirmation; it then writes Result, and sendCommand passes the whole recipe as text to the
 * activity's glView. getText maps keys to string resources and expands {#...} and {$...}
 * placeholders.
 */
package com.gmail.g30310.HachuDen01;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// マーケット用ダイアログ
public class MarketDialog extends DialogFragment {
	private ArrayList<MarketItem> list = null;
	private MarketItemAdapter adapter = null;
	private IniProfile recipe = new IniProfile();

	// ダイアログの作成
	public static DialogFragment newInstance(IniProfile data) {
		MarketDialog dialog = new MarketDialog();
		// フィールドに値を登録
		if(data != null){
			dialog.recipe.putAll(data);
		}
		// 画面の回転でも、同じインスタンス(レシピ)のまま作り直す
		dialog.setRetainInstance(true);
		return dialog;
	}
	
	// ゲーム本体へ結果を送信
	public void sendCommand(){
		HachuDen01 activity = (HachuDen01)getActivity();
		if(activity != null){
			if(activity.glView != null){
				// The reply is the whole recipe serialized by IniProfile.toString, Dialog/Result
				// included. Nothing is sent when the fragment is detached or glView is null.
				activity.glView.SendCommandEx(recipe.toString());
			}
		}
	}
	
	// ダイアログ外部からのキャンセル操作
	public void closeDialog(){
		// Looks the dialog up by the tag "MarketDialog", so it closes only an instance shown under
		// that tag.
		MarketDialog dialog = (MarketDialog)getActivity().getSupportFragmentManager().findFragmentByTag("MarketDialog");
		if(dialog != null){
			dialog.onDismiss(dialog.getDialog());
		}
	}
	
	// 回転で古い画面と共に閉じられる時、フラグメントごと消えないようにする
	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	// ダイアログ終了時の動作
	@Override
	public void onCancel(DialogInterface dialog) {
		// ゲーム側へのレスポンスを設定
		sendCommand();
	}
	
	// ダイアログ作成時の処理
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = getContentView();
		// 選択結果を未選択(-1)に初期化する
		recipe.putInt("Dialog", "Result", -1);
		// リストを初期化する
		createData();
		// アダプタを作成する
		Context context = getActivity().getApplicationContext();
	    adapter = new MarketItemAdapter(context, R.layout.marketdialog_row, list);
	    // リストのデータを表示する
	    ListView listView1 = (ListView)view.findViewById(R.id.listview_items);
	    listView1.setAdapter(adapter);
	    // 項目選択時の動作
		listView1.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, final int position, long id) {
				// Dialog/CurSel marks the item already chosen (-1 if unset). The shortage check
				// runs first and shows its own alert on failure. The result is -1 when that check
				// fails or when the current item is tapped again; for example, CurSel=2 and a tap
				// on row 2 give -1.
				final int old_selected = recipe.getInt("Dialog", "CurSel", -1);
				// 条件未達のボタン、または選択中の項目なら動作させない
				final int selected = (LevelAndResourceAlert(position) && (position != old_selected)) ? position : -1;
				// 動作時のアラートを取得する(家の建替えかどうか)
				String alert = "";
				// Dialog/Alert is read only for a new valid choice. For -1 the alert stays empty,
				// so -1 is sent and the list closes at once.
				if((selected != old_selected) && (selected != -1)){
					alert = getRecipeStringDefault(-1, "Alert", "");
				}
				// For Rebuild, a confirmation fills {old} and {new} with the two items' names, and
				// Result is written and sent only on Yes; Cancel leaves the list open.
				if(alert.equalsIgnoreCase("Rebuild")){
					// 確認ボタン付きの, 家の建替え用のダイアログボタン
					IconYesNoDialog.newInstance(
							R.string.house_rebuild_title, 
							getText("house_rebuild", selected)
							.replace("{old}", getText(getRecipeString2(old_selected, "Name", false), -1))
							.replace("{new}", getText(getRecipeString2(selected, "Name", false), -1)),
							R.string.alert_yes,
							new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, final int which) {
									// 項目選択時の結果を反映させる
									recipe.putInt("Dialog", "Result", selected);
									// ゲーム側へのレスポンスを設定
									sendCommand();
									// ダイアログを閉じる
									closeDialog();
								}
							},
							R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
			                    @Override
								public void onClick(DialogInterface dialog, int id) {
			                    	// 今回は何もしない
			                    }
			                },
			                0,
			                null
					).show(MarketDialog.this.getFragmentManager(), "IconYesNoDialog");
				} else {
					// 項目選択時の結果を反映させる
					recipe.putInt("Dialog", "Result", selected);
					// ゲーム側へのレスポンスを設定
					sendCommand();
					// ダイアログを閉じる
					closeDialog();
				}
			}
		});
	    // 下部の案内用メッセージボックスを設定(必須ではない)
    	TextView status = (TextView)view.findViewById(R.id.textview_status);
    	if(status != null){
    		status.setText(getText("dialog_market_status", -1));
    	}
		// ダイアログを作成する
		builder.setTitle(getResources().getString(R.string.title_sphere));
		builder.setView(view);
		Dialog dialog = builder.create();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				// 何もしない
			}
		});
		return dialog;
	}

	// ////////////////////////////////////////////////////
	// 選択した項目の、前提レベルや必要資源が足りない場合に通知する
	private boolean LevelAndResourceAlert(final int item){
		// Shows a one-button alert with the text of the first failing check's resource and returns
		// false; true means the item may be chosen.
		String text = CheckLevelAndResource(item);
		if(text != null){
			// 確認ボタン付きのダイアログ
			IconYesNoDialog.newInstance(
					0,
					getText(text, item), 
					R.string.alert_yes,
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, final int which) {
							// 今回は何もしない
						}
					},
					0,
					null,
					0,
					null
			).show(MarketDialog.this.getFragmentManager(), "IconYesNoDialog");
			return false;
		}
		return true;
	}

	// 前提レベルや必要資源チェック
	private String CheckLevelAndResource(final int item){
		String text = null;
		// 必要なレベル
		int lv = getRecipeInt(-1, "$LV"); 
		int lv_rq = getRecipeInt(item, "$LV-");
		// A required value of 0 means no requirement. Checks run level, wood, food and stop at the
		// first shortage: with Dialog $LV=3 and Item1 $LV-=5, the level key is returned even if
		// wood is short too.
		if((lv_rq != 0) && (lv < lv_rq)){
			text = "dialog_market_alert_req_lev";
		}
		// 必要な木材
		if(text == null){
			int wood = getRecipeInt(-1, "$WOOD");
			int wood_rq = getRecipeInt(item, "$WOOD-");
			if((wood_rq != 0) && (wood < wood_rq)){
				text = "dialog_market_alert_req_wood";
			}
		}
		// 必要なフード(つまり食糧)
		if(text == null){
			int food = getRecipeInt(-1, "$FOOD");
			int food_rq = getRecipeInt(item, "$FOOD-");
			if((food_rq != 0) && (food < food_rq)){
				text = "dialog_market_alert_req_food";
			}
		}
		return text;
	}
	
	// 必要なレベルと資源のテキストを作成する
	private String GetRequiredString(final int item){
		String text_rq = "";
		// Joins the text of each nonzero requirement with ", " and wraps the result in the prefix
		// and suffix resources. With only $LV- and $FOOD- set, that gives prefix + level + ", " +
		// food + suffix; with none, the text stays empty.
		if(getRecipeInt(item, "$LV-") != 0){
			text_rq += getText("dialog_market_comment_req_lev", item);
		}
		if(getRecipeInt(item, "$WOOD-") != 0){
			if(text_rq.length() != 0){
				text_rq += ", ";
			}
			text_rq += getText("dialog_market_comment_req_wood", item);
		}
		if(getRecipeInt(item, "$FOOD-") != 0){
			if(text_rq.length() != 0){
				text_rq += ", ";
			}
			text_rq += getText("dialog_market_comment_req_food", item);
		}
		if(text_rq.length() != 0){
			text_rq =
				getText("dialog_market_comment_req_prefix", item)
				+ text_rq
				+ getText("dialog_market_comment_req_suffix", item);
		}
		return text_rq;
	}
	
	// ///////////////////////////////////////////////////
	// 表示部を作成する
	private View getContentView(){
		// レイアウトファイルだけで表示を作成する
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.marketdialog, null);
		return view;
	}

	// 環境データからキーに対応した値を取得する(既定値の指定あり)
	private String getRecipeStringDefault(int item, String entry, String def){
		// Item numbers 0 and up read section ItemN, such as Item3; -1 reads section Dialog.
		String section_name = (item >= 0) ? "Item" + Integer.toString(item) : "Dialog";  
		return recipe.getString(section_name, entry, def);
	}
	
	// 環境データからキーに対応した値を取得する(環境データの整理のため、取得用にラップする)
	private String getRecipeString(int item, String entry){
		return getRecipeString2(item, entry, true);
	}
	
	// 環境データからキーに対応した値を取得(未登録時はテキスト翻訳用のキーを返す)
	private String getRecipeString2(int item, String entry, boolean add_suffix){
		String section_name = (item >= 0) ? "Item" + Integer.toString(item) : "Dialog";
		String tag = recipe.getString("Dialog", "Tag", "default");
		String item_name = recipe.getString(section_name, "Tag", "default");
		String suffix = "";
		// 既定のサフィックスがあれば、それを加える
		if(add_suffix){
			suffix = recipe.getString(section_name, entry + "_Suffix", "");
		}
		// テキスト翻訳用のキーの作成(この中で「小文字」へ変換する)
		String key_name = (item >= 0 ? "dialog_" + tag + "_" : "dialog_") + item_name + "_" + entry + suffix;
		// Example: Dialog Tag market, Item2 Tag house and entry Name give
		// dialog_market_house_name; for -1 the key is dialog_market_name, and a missing Tag reads
		// as default. This key is returned only when the section has no such entry.
		key_name = key_name.toLowerCase(Locale.ENGLISH);
		return recipe.getString(section_name, entry, key_name);
	}
	
	// 環境データからキーに対応した値(数値)を取得する
	private int getRecipeInt(int item, String entry){
		String section_name = (item >= 0) ? "Item" + Integer.toString(item) : "Dialog";
		return recipe.getInt(section_name, entry, 0);
	}

	// テキスト翻訳による文字列の取得
	private String getText(String entry, int item){
		String string = "";
		// 指定したテキストが無い場合は, そのまま英字文字列と同じ文字列を返す
		try{
			// When no string resource has this name, getString fails and the key comes back
			// unchanged; createData relies on that equality.
			int id = getResources().getIdentifier(
				entry,
				"string",
				getActivity().getApplicationContext().getPackageName()
			);
			string = getResources().getString(id);
		}catch(Exception e){
			return entry;
		}
		// テキスト中の別のキーワードの存在チェック
		boolean loop = true;
		int count = 0;
		// Up to 8 passes let text brought in by one replacement be expanded again. A pass with no
		// match ends the loop, and an exception keeps the text built so far.
		while(loop && (count < 8)){
			loop = false;
			try{
				// サフィックスの検索
				Pattern pattern_suffix = Pattern.compile("\\{\\#.+?\\}");
				Matcher matcher_suffix = pattern_suffix.matcher(string);
				while(matcher_suffix.find()){
					String key = matcher_suffix.group();
					// {#name} becomes the string resource of that name. {#..} uses this key up to
					// its last underscore, so dialog_market_house_name gives dialog_market_house.
					String key_value = key.substring(2, key.length() - 1);
					// かつ{...}パターンを検出すれば、置き換える
					if(key_value.equals("..")){
						// 「..」の場合は、自身のキーの最後の「_」より前を使用する
						int last = entry.lastIndexOf('_');
						if(last != -1){
							key_value = entry.substring(0, last);
						}
					}
					// 文字列リソースを検索して置き換える
					int id = getResources().getIdentifier(
						key_value,
						"string",
						getActivity().getApplicationContext().getPackageName()
					);
					string = string.replace(key, getResources().getString(id));
					loop = true;
				}
				// マクロの検索
				Pattern pattern_macro = Pattern.compile("\\{\\$.+?\\}");
				Matcher matcher_macro = pattern_macro.matcher(string);
				while(matcher_macro.find()){
					String key = matcher_macro.group();
					// かつ{...}パターンを検出すれば、置き換える
					string = string.replace(key, getRecipeString(item, key.substring(1, key.length() - 1)));
					loop = true;
				}
				count++;
			}catch(Exception e){
				break;
			}
		}
		return string;
	}

	// 画像IDの取得
	private int getImage(String entry){
		int id = 0;
		// 指定した画像ファイルが無い場合は、0 を返す
		try{
			// getIdentifier yields 0 when no drawable has this name, so a missing icon becomes id
			// 0.
			id = getResources().getIdentifier(
				entry,
				"drawable",
				getActivity().getApplicationContext().getPackageName()
			);
		}catch(Exception e){
		}
		return id;
	}

	// ダイアログのデータ作成
	private void createData(){
		list = new ArrayList<MarketItem>();
		int off_black = Color.rgb(32, 32, 32);

		// Dialog/Count sets the number of rows, read from Item0 through Item(Count-1); a missing
		// count gives an empty list.
		int item_count = recipe.getInt("Dialog", "Count", 0);
		for(int item = 0; item < item_count; item++){
			String icon = getRecipeString(item,  "Icon");
			String name = getRecipeString(item, "Name");
			String comment_key = getRecipeString(item, "Comment");
			String comment = getText(comment_key, item);
			String comment_rq = GetRequiredString(item);
			// An unchanged key means the comment has no resource, so the
			// dialog_market_questionmark3 text is shown instead.
			if(comment.equals(comment_key)){
				// これはプレイヤーへの選択のヒントの追加用
				comment = getText("dialog_market_questionmark3", item);
			}
			// The requirement line comes first, with the comment on a new line below it; when only
			// one exists, it is used alone.
			if(comment_rq.length() == 0){
				comment_rq = comment;
			} else {
				if(comment.length() != 0){
					comment_rq += "\n" + comment;
				}
			}
			MarketItem data = new MarketItem();
			data.setIcon(getImage(icon));
			data.setScreenName(getText(name, item));
			data.setText(comment_rq, off_black);
			list.add(data);
		}
	}
}
