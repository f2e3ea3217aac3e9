/*
 * Holds the data for one row of the backpack dialog's list in plain mutable fields. Icon and count
 * start at zero and the two texts start empty, so a row whose setters are never called still has
 * values to show.
 */
package com.gmail.g30310.HachuDen01;

// 持ち物ダイアログの 1行分のデータ
public class BackpackItem {
	private int icon = 0;
	private String screenName = "";
	private String text = "";
	private int count = 0;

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
	public void setText(String text){
		this.text = text;
	}
	public int getCount(){
		return count;
	}
	public void setCount(int count){
		this.count = count;
	}
}
