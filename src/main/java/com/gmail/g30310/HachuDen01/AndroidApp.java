/*
 * Static helpers with no state of their own: dumping a SharedPreferences store as sorted
 * "key=value" lines, looking up a string resource by name and filling its "{$key}" tags from an
 * IniProfile section, building a device label from manufacturer and model, and reading an asset
 * file into one string. When a lookup or read fails, each method catches the exception and returns
 * a fallback, either the given name or an empty string.
 */
package com.gmail.g30310.HachuDen01;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AndroidApp {
    
    /**
     * The private constructor means the class is used only through its static methods.
     */
    private AndroidApp(){}
    
    /**
     * 設定ファイルの中身を返す。
     * (注 文字列は文字列の大小順にソートされます)
     * 
     * @param prefs 設定ファイル
     * @return 設定ファイルのダンプ結果をString型にして返す。
     */
	public static String DumpPreferences(SharedPreferences prefs){
		List<String> l = new ArrayList<String>();
		for (  String key : prefs.getAll().keySet()){
			Object value = prefs.getAll().get(key);
			if (value != null ){
				// Any key whose name contains "color" is cast to Integer and printed in hex; for
				// example, a stored value of -16776961 prints as "0xff0000ff". A non-Integer value
				// under such a key would throw ClassCastException.
				if ( key.indexOf("color") != -1){
					l.add(key +"=0x"+Integer.toHexString(((Integer)value).intValue()) +"\n");
				}else{
					l.add(key +"="+value.toString() +"\n");
				}
			}else{
				l.add(key +"=null" +"\n");
			}
		}
		// Each line begins with its key, so sorting whole lines orders the dump by key text.
		Collections.sort(l);
		String ret = new String();
		for (String key : l){
			ret += key;
		}
		return ret;
	}
	

    /**
     * 指定したリソース名から文字列を取得して返す。
     * 
     * @param resString (文字列を取得したい) リソース名
     * @param section タグの置き換えに使うプロファイルのセクション
     * @param profile タグの置き換えに使うプロファイル
     * @return リソースから取得した文字列、リソースが無い時は resString を返す。
     */
	public static String getText(Context ctx , String resString , String section , IniProfile profile){
        Integer ResId = null;
        String text = null;

        // 文字列はリソースIDが指定されています。
		try{
		    // getIdentifier returns 0 when no string has that name, and getString(0) throws, so
		    // text stays null and the name itself is returned below.
		    ResId = ctx.getResources().getIdentifier( resString , "string" , ctx.getPackageName());
			text  = ctx.getResources().getString(ResId);
		}catch(Exception ex){
		}

		if ( text == null ){
            // リソースが無い時は指定された文字列そのものを返します。
		    text = resString;
		    return text;
		}

		// リソースが指定されている時は {$something} というタグを
		// section にあるキーを検索して置き換えます。
		// 例:  {$test1} ⇒ プロフィールsection[$test1]の値がtext中の{$test1}になる。
        //
		try{
			// The reluctant ".+?" matches the shortest tag, so "{$a}x{$b}" gives two tags, not
			// one. The substring removes only the braces, so "{$test1}" looks up the key "$test1",
			// and a missing key becomes "".
			Pattern p = Pattern.compile("\\{\\$.+?\\}");
			Matcher m = p.matcher(text);
			while ( m.find()){
				String var = m.group();
				String val = profile.getString(section, var.substring(1 , var.length() - 1), "");
				// replace fills every copy of the same tag at once, while the matcher keeps
				// scanning the text it started with.
				text = text.replace( var , val);
			}
		}catch(Exception ex){
		}
		
        return text;
	}
	
	
    public static String GetManufacturerModel(){
    	String model = Build.MANUFACTURER + ' ' + Build.MODEL;
    	String ret = "";
    	for (int i = 0; i < model.length(); i++ ){
    		char ch = model.charAt(i);
    		// Each character other than an ASCII letter, digit, space or hyphen becomes "_", so
    		// "Foo Bar/X" becomes "Foo Bar_X" and the length never changes.
    		if (('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z') || ('0' <= ch && ch <= '9') || (' ' == ch) || ('-' == ch)){
    			ret += ch;
    		}else{
    			ret += "_";
    		}
    	}
    	return ret;
    }
	
	

    /**
     * AssetManager を使用して本文リストのファイルを読み込み返します。
     * 指定されたファイルが正常に読み込みできない場合は空文字列を返し、処理を終えます。
     * 
     * @return 読み込みしたファイルの中身、もしくは空文字列を返します。
     */
    public static String LoadText(Context ctx, String filename){
        String text = "";
        
        AssetManager am = ctx.getResources().getAssets();
        StringBuilder result = new StringBuilder();
        InputStream     is = null;
        BufferedReader  br = null;
        
        try{
            is = am.open(filename);
            br = new BufferedReader(new InputStreamReader(is));
            // readLine strips line endings, so each line is joined back with "\n"; a file without
            // a final newline gains one. If open fails, the initial empty string is returned.
            while ((text = br.readLine()) != null){
                result.append(text + "\n");
            }
            text = result.toString();
        }catch(IOException t){
        }finally{
            // Each stream is closed in its own try, so a failure closing one does not skip closing
            // the other.
            try{if (is != null) {  is.close();}}catch(IOException e){}
            try{if (br != null) {  br.close();}}catch(IOException e){}
        }
        
        return text;
    }
    
}
