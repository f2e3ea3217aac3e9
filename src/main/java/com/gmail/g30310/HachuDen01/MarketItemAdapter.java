/*
 * Binds each MarketItem of the list passed to the constructor to a row inflated from
 * marketdialog_row, showing its icon, screen name and text in the item's own text color. Rows
 * handed back by the list for reuse are filled again instead of being inflated anew.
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

//------------------------------------------------------------------------------
public class MarketItemAdapter extends ArrayAdapter<MarketItem>
{
	/**
	 * Writes at info level under the tag HachuDen.
	 */
	void Log_i(String text) { android.util.Log.i("HachuDen", text); }

	/**
	 * Same list object the base ArrayAdapter was given, so getView reads exactly the positions the
	 * adapter reports.
	 */
	private ArrayList<MarketItem> items;
    private LayoutInflater inflater;

//-----------------------------------------------------------------------------
    public MarketItemAdapter(Context context, int textViewResourceId, ArrayList<MarketItem> objects)
    {
        super(context, textViewResourceId, objects);
		this.items = objects;
        this.inflater = 
			(LayoutInflater)context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
    }

//-----------------------------------------------------------------------------
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Inflate only when no recycled row is offered; a reused row keeps its old content until
        // the setters below overwrite it.
        if (view == null) {
            view = inflater.inflate(R.layout.marketdialog_row, null);
        }
        MarketItem item = items.get(position);
        
		// A null entry leaves the row's views as they were and returns the row as is.
		if (item != null) 
		{
            ImageView iconView = (ImageView) view.findViewById(R.id.imageview_icon);
            TextView topTextView = (TextView) view.findViewById(R.id.textview_toptext);
            TextView bottomTextView = (TextView) view.findViewById(R.id.textview_bottomtext);
            // An icon id of 0 means no icon; setImageResource(0) also clears a recycled row's icon.
            if (iconView != null) {
                iconView.setImageResource(item.getIcon());
            }
            if (topTextView != null) {
                topTextView.setText(item.getScreenName());
            }
            if (bottomTextView != null) {
                bottomTextView.setText(item.getText());
				bottomTextView.setTextColor(item.getTextColor());
            }
        }
		return view;
    }
}
