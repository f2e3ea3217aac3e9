/*
 * Holds the data for one row of the market dialog's list, laid out like the backpack row but with
 * a text colour in place of a count. setText is the only setter for text and colour, so the two
 * are always replaced together.
 */
package com.gmail.g30310.HachuDen01;

// マーケット用ダイアログの 1行分のデータ
public class MarketItem {
	private int icon = 0;
	private String screenName = "";
	private String text = "";
	private int textColor = 0;

	public int getIcon(){
		return icon;
	}
	public void setIcon(int icon){
		this.icon = icon;
	}
	public String getScreenName(){
		return screenName;
	}
	public void setScreenName(String screenName){
		this.screenName = screenName;
	}
	public String getText(){
		return text;
	}
	public int getTextColor(){
		return textColor;
	}
	public void setText(String text, int textColor){
		this.text = text;
		this.textColor = textColor;
	}
}
