package com.gmail.g30310.HachuDen01;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A property list class that can read from and write to a text.
 * 
 * プロパティ情報のクラス
 * ＜例＞
 * IniProfile ini = new IniProfile();
 * ini.fromString("[section]\nkey=value\n");
 * String value = ini.getString("section", "key", "");
 */
public class IniProfile{
	/**
	 * Maps each section name to its key-value map. Both levels are TreeMaps, so toString writes
	 * sections and keys in sorted order.
	 */
	private TreeMap<String, TreeMap<String, String>> data = new TreeMap<String, TreeMap<String, String>>();

	/**
	 * Default constructor of a empty profile.
	 * 空のプロファイルのコンストラクタ
	 */
	public IniProfile(){
		// nop
	}

	/**
	 * Constructor from a text.
	 * テキストからのコンストラクタ
	 * @param string text data.
	 */
	public IniProfile(String string){
		if(string != null){
			// テキストから読み込み
			fromString(string);
		}
	}

	/**
	 * Load from a text.
	 * テキストから読み込み
	 * @param string text data.
	 * @return It always returns true.
	 */
	public boolean fromString(String string){
		// 改行で分割
		String[] list = string.split("\\r\\n|\\n");
		// パラメータ解析
		String section = "";
		// Lines are split on \r\n or \n. Entries before the first section header go into section
		// "". A repeated key keeps its last value. Keys and values are not trimmed, so "k = v"
		// stores key "k " and value " v".
		for(int i = 0; i < list.length; i++){
			String token = list[i];
			// コメント部の削除
			int comment = token.indexOf(";");
			if(comment != -1){
				token = token.substring(0, comment);
			}
			// Measured after comment removal, so "[]" and a line such as "k=" are skipped.
			if(token.length() < 3){
				// 3文字未満の行は無視する
				continue;
			}
			// A header must fill the whole line; with leading spaces the line is treated as a key
			// line instead.
			if(token.startsWith("[") && token.endsWith("]")){
				// セクション処理
				section = token.substring(1, token.length() - 1);
			} else {
				// 行内の「キー」と「値」の分離処理(1つ目の = で区切られる)
				int equal = token.indexOf("=");
				// Lines without "=" are ignored. The split uses the first raw "=", and normalize
				// writes a stored "=" as \e, so keys containing "=" round-trip.
				if(equal != -1){
					String key = unnormalize(token.substring(0, equal));
					String val = unnormalize(token.substring(equal + 1));
					// データ格納
					this.putString(section, key, val);
				}
			}
		}
		return true;
	}
	
	/**
	 * Save as a text.
	 * テキストにセーブ
	 * @return text data.
	 */
	public String toString(){
		// 戻す
		String profile = "";
		// A section whose keys were all erased still gets a header line.
		String section_string = "";
		for(String section : data.keySet()){
			String section_name = section.toString();
			// セクション名をセーブ
			section_string += "[" + section_name + "]\n";
			// データをセーブ
			TreeMap<String, String> list = data.get(section_name);
			for(String key : list.keySet()){
				String entry_key_name = key.toString();
				String entry_value_name = list.get(entry_key_name);
				section_string += normalize(entry_key_name) + "=" + normalize(entry_value_name) + "\n";
			}
			// セクション単位で連結する
			profile += section_string;
			section_string = "";
		}
		return profile;
	}
	
	/**
	 * Delete all entrys.
	 * すべてのエントリーを削除
	 */
	public void clear(){
		data.clear();
	}
	
	/**
	 * Return true if the profile is empty.
	 * プロファイルに 1つもセクションが存在しない
	 * @return true : empty.
	 */
	public boolean empty(){
		// A section whose keys were all erased still counts, so this stays false.
		return data.size() == 0;
	}

	/**
	 * Eraze the entry.
	 * 指定したエントリーを削除
	 * @param section section that includes the key.
	 * @param key target name of the entry.
	 */
	public void erase(String section, String key){
		// A null section clears everything, and a null key removes the whole section.
		if(section == null){
			// すべて削除
			data.clear();
		} else if(key == null){
			// セクション削除
			data.remove(section);
		} else {
			// 値削除
			TreeMap<String, String> list = data.get(section);
			if(list != null){
				list.remove(key);
			}				
		}
	}

	/**
	 * Add all entrys of the profile.
	 * プロファイル情報のマージ
	 * @param ini target profile.
	 */
	public void putAll(IniProfile ini){
		// Copies entries into this profile's own maps; when section and key already exist, the
		// incoming value wins.
		for(String section : ini.data.keySet()){
			String section_name = section.toString();
			Map<String, String> map = ini.data.get(section_name);
			for(String key : map.keySet()){
				String key_name = key.toString();
				this.putString(section_name, key_name, map.get(key_name));
			}
		}
	}

	/**
	 * Add the string value.
	 * @param section section that includes the entry.
	 * @param entry target name of the entry.
	 * @param value target value.
	 */
	/**
	 * 文字列値の保存
	 * @param section セクション名
	 * @param entry 保存するキー名
	 * @param value 値
	 */
	public void putString(String section, String entry, String value){
		// Creates the section on first use.
		TreeMap<String, String> list = data.get(section);
		if(list == null){
			list = new TreeMap<String, String>();
			list.put(entry,  value);
			data.put(section, list);
		} else {
			list.put(entry,  value);
		}
	}
	
	/**
	 * Get the string value.
	 * @param section section that includes the entry.
	 * @param entry target name of the entry.
	 * @param defaultvalue default value.
	 * @return string value.
	 */
	public String getString(String section, String entry, String defaultvalue){
		String value = defaultvalue;
		// データ読込処理
		TreeMap<String, String> list = data.get(section);
		if(list == null){
			// セクションが無かった場合
		} else {
			// A missing key, or a key stored with a null value, yields defaultvalue.
			value = list.get(entry);
			if(value == null){
				// 未登録時はデフォルト値
				value = defaultvalue;
			}
		}
		return value;
	}
	
	/**
	 * Add the integer value.
	 * @param section section that includes the entry.
	 * @param entry target name of the entry.
	 * @param value target value.
	 */
	public void putInt(String section, String entry, int value){
		this.putString(section, entry, Integer.toString(value));
	}

	/**
	 * Get the integer value.
	 * @param section section that includes the entry.
	 * @param entry target name of the entry.
	 * @param defaultvalue default value.
	 * @return integer value.
	 */
	public int getInt(String section, String entry, int defaultvalue){
		// A stored value that is not a decimal integer throws NumberFormatException; the default
		// applies only when the key is absent.
		String value = this.getString(section, entry, Integer.toString(defaultvalue));
		// 「整数値」への変換
		return Integer.valueOf(value);
	}

	/**
	 * Add the boolean value.
	 * @param section section that includes the entry.
	 * @param entry target name of the entry.
	 * @param value target value.
	 */
	public void putBoolean(String section, String entry, boolean value){
		this.putString(section, entry, Boolean.toString(value));
	}

	/**
	 * Get the boolean value.
	 * @param section section that includes the entry.
	 * @param entry target name of the entry.
	 * @param defaultvalue default value.
	 * @return boolean value.
	 */
	public boolean getBoolean(String section, String entry, boolean defaultvalue){
		// Any stored text other than "true", in any letter case, reads as false.
		String value = this.getString(section, entry, Boolean.toString(defaultvalue));
		// 「論理値」への変換
		return Boolean.valueOf(value);
	}

	/**
	 * Add the float value.
	 * @param section section that includes the entry.
	 * @param entry target name of the entry.
	 * @param value target value.
	 */
	public void putFloat(String section, String entry, float value){
		this.putString(section, entry, Float.toString(value));
	}

	/**
	 * Get the float value.
	 * @param section section that includes the entry.
	 * @param entry target name of the entry.
	 * @param defaultvalue default value.
	 * @return float value.
	 */
	public float getFloat(String section, String entry, float defaultvalue){
		// Stored text that does not parse as a float throws NumberFormatException.
		String value = this.getString(section, entry, Float.toString(defaultvalue));
		// 「浮動小数点値」への変換
		return Float.valueOf(value);
	}
	
	/**
	 * It returns the list of all exist section names.
	 * The contents of the string list does not contain "[" and "]".
	 * @return string list.
	 */
	Set<String> getSections(){
		// セクションのリストを返す
		Set<String> list = new HashSet<String>();
		// Returns a new HashSet copy: it is unordered, and changing it does not touch the profile.
		list.addAll(data.keySet());
		return list;
	}
	
	/**
	 * It returns the list of specified section.
	 * The contents of the string list does not contain "[" and "]".
	 * @param section target section name.
	 * @return string list.
	 */
	Set<String> getEntrys(String section){
		// セクションに格納された値のリストを返す
		Set<String> list = new HashSet<String>();
		// An unknown section yields an empty set.
		TreeMap<String, String> map = data.get(section);
		if(map != null){
			list.addAll(map.keySet());
		}
		return list;
	}

	/**
	 * 制御用文字のエスケープ文字列への変換
	 * その他の制御文字は、エスケープしない
	 * 
	 * \r 復帰
	 * \n 改行
	 * \e イコール
	 * \s セミコロン
	 * \t タブ
	 * \\ バックスラッシュ
	 */
	private String normalize(String string){
		if(string == null){
			return string;
		}
		String text = "";
		int cursor = 0;
		int length = string.length();
		// Example: "a=b;c" becomes "a\eb\sc", so the text survives fromString's comment and "="
		// handling.
		while(cursor < length){
			switch(string.charAt(cursor)){
			case '\r':		text += "\\r"; break;	// 復帰
			case '\n':		text += "\\n"; break;	// 改行
			case  '=':		text += "\\e"; break;	// イコール
			case  ';':		text += "\\s"; break;	// セミコロン
			case '\t':		text += "\\t"; break;	// タブ
			case '\\':		text += "\\\\"; break;	// バックスラッシュ
			default:	text += string.charAt(cursor); break;
			}
			cursor++;
		}
		return text;
	}
	
	/**
	 * 制御用のエスケープ文字列から文字への変換
	 * 未定義のエスケープ文字列は破棄する
	 * 
	 * \r 復帰
	 * \n 改行
	 * \e イコール
	 * \s セミコロン
	 * \t タブ
	 * \\ バックスラッシュ
	 */
	private String unnormalize(String string){
		if(string == null){
			return string;
		}
		String text = "";
		int cursor = 0;
		int length = string.length();
		while(cursor < length){
			char token = string.charAt(cursor);
			// A trailing lone backslash is kept as is, and an undefined pair such as "\x" is
			// dropped entirely. Example: "a\eb" becomes "a=b".
			if((token == '\\') && (cursor + 1 < length)){
				// ２文字コードの変換
				cursor++;
				token = string.charAt(cursor);
				switch(token){
				case 'r':		text += "\r"; break;	// 復帰
				case 'n':		text += "\n"; break;	// 改行
				case 'e':		text += "="; break;		// イコール
				case 's':		text += ";"; break;		// セミコロン
				case 't':		text += "\t"; break;	// タブ
				case '\\':		text += token; break;	// バックスラッシュ
				default: break;	// ２文字目が未定義の場合は、何も追加しない
				}
			} else {
				// １文字で出力
				text += token;
			}
			cursor++;
		}
		return text;
	}
}
