/*
 * Splits a command string into a table of strings, where ";" ends a row and "," ends a column.
 * Inside parentheses every character is kept, and only the outermost pair of parentheses is
 * dropped. The constructor parses once into _page, and the getters read that table, returning ""
 * or 0 for positions past the end of a row or of the table.
 */
package com.gmail.g30310.HachuDen01;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class CommandString{

    private class Page{
	  public String[] _value = null;
	}
    /**
     * Holds one entry per row, each with that row's column strings; rows can have different
     * lengths.
     */
    private Page[] _page = null;
  
    public CommandString(String cmd){
      parseCommand(cmd);
    }
    
	public int getRowCount(){
	  if (_page == null)       {return 0;}
	  return _page.length;
	}
	
	public int getColCount(int Row){
	  // Only the upper bound is checked, so Row and Col are expected to be non-negative.
	  if (Row >= getRowCount()){return 0;}
	  if (_page[Row]._value == null){return 0;}
	  return _page[Row]._value.length;
	}
	
	public String getString(int Row , int Col){
	  if (Col >= getColCount(Row)){return "";}
	  return _page[Row]._value[Col];
	}
	
	public int getInt(int Row , int Col){
	  String val = getString(Row,Col);
	  if (val.length() == 0){
		return 0;
	  }
	  // Only an empty cell maps to 0; text such as "abc" makes Integer.valueOf throw
	  // NumberFormatException.
	  return Integer.valueOf(val);
	}

	private int parseCommand(String cmd){
	  List<ArrayList<String>> row      = new ArrayList<ArrayList<String>>();
	  List<String>            col      = new ArrayList<String>();
	  int                     nopcmd   = 0;
	  int                     deeps    = 0;
	  int                     maxcols  = 0;
      String                  token    = "";

      row.add((ArrayList<String>)col);
      for (int i = 0; i < cmd.length(); i++){
        char ch = cmd.charAt(i);
        // deeps is the depth before this character and ndeps the depth after it, so an opening '('
        // at depth 0 and the ')' that returns to depth 0 both take the else branch.
        int ndeps = deeps;
    	if ('(' == ch){ ndeps++;}
        if (')' == ch){ ndeps--;}
        if ((0 == deeps) && (deeps == ndeps)){
          if ((',' == ch) || (';' == ch)){
        	col.add(token);
            token = "";
            nopcmd++;
            if (';' == ch){
            	if (maxcols < col.size()){maxcols = col.size();}
            	col = new ArrayList<String>();
            	row.add((ArrayList<String>)col);
            }
          }else{
            token = token + ch;
          }
        }else{
          // if 0 < deeps all char to AnyChar
          // v(1,2,3) ⇒ v1,2,3
          if ((((0 == deeps) && ('(' == ch)) || (0 == ndeps) && (')' == ch))){
            // 外側の括弧は捨てる
          }else{
            // else then add
            token = token + ch;
          }
        }
        deeps = ndeps;
      }
      // A trailing token is added only when it is non-empty, so "a;" ends with an empty last row,
      // while "a," gets no empty last column.
      if (token.length() != 0){
    	col.add(token);
        nopcmd  += 1;
      }
      if (maxcols < col.size()){
    	maxcols = col.size();
      }
      
      _page = new Page[row.size()];
      int Row = 0;
      for(ArrayList<String> l : row){
    	Iterator<String> i = l.iterator();
    	int colcount = l.size();
    	_page[Row] = new Page();
    	_page[Row]._value = new String[colcount];
    	int Col = 0;
    	while (i.hasNext()){
          String val = i.next();
    	  _page[Row]._value[Col] = val;
    	  Col++;
    	}
    	Row++;
      }
      
	  return nopcmd;

	}
}
