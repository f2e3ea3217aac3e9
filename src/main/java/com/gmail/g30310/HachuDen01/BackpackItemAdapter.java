/*
 * Array adapter that draws each BackpackItem as one row of R.layout.backpackdialog_row, with an
 * icon, "name xN" on top and the comment below. It keeps its own reference to the list passed to
 * the constructor and indexes that list directly in getView, so changes to that list show on the
 * next redraw.
 */
package com.gmail.g30310.HachuDen01;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class BackpackItemAdapter extends ArrayAdapter<BackpackItem>{
	private ArrayList<BackpackItem> items;
	private LayoutInflater inflater;

	public BackpackItemAdapter(Context context, int textViewResourceId, ArrayList<BackpackItem> objects) {
		super(context, textViewResourceId, objects);
		this.items    = objects;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		// A recycled row arrives as convertView, and a new row is inflated only when none is
		// offered.
		if(convertView == null){
			// 受け取ったビューがnullなら新しくビューを生成
			convertView = this.inflater.inflate(R.layout.backpackdialog_row, null);
		}
		BackpackItem item = this.items.get(position);
		if (item != null){
			// Layout の中にある Widget を検索
			ImageView imageViewIcon= (ImageView)convertView.findViewById(R.id.imageview_icon);
			TextView  textViewTop  = (TextView )convertView.findViewById(R.id.textview_toptext);
			TextView  textViewBot  = (TextView )convertView.findViewById(R.id.textview_bottomtext);
			
			// アイコンID 0 は再利用された行のアイコンも消す
			if (imageViewIcon  != null){
				imageViewIcon .setImageResource( item.getIcon() );
			}
			if (textViewTop != null){
				// The top line joins the name and the count, for example "Apple x3".
				textViewTop .setText( item.getScreenName() + " x" + Integer.toString(item.getCount()) );
				item.getIcon();
			}
			if (textViewBot != null){
				 textViewBot.setText( item.getText() );
			}
		}
		return convertView;

	}
	
}
