/*
 * Shows a list dialog of items described by an IniProfile "recipe". Section "Dialog" holds Count
 * and Tag, and sections "Item0", "Item1" and so on hold each item's Icon, Name, Comment, Count and
 * Tag. onCreateDialog sets Result to -1 and builds one row per item. Tapping a row stores its
 * position as Result and sends the whole recipe, serialized by toString, to the activity's glView
 * through SendCommandEx; onCancel sends it with Result still -1. Names and comments are looked up
 * as string resources whose "{$key}" tags are filled from the item's section.
 */
package com.gmail.g30310.HachuDen01;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackpackDialog extends DialogFragment{
    
    private ArrayList<BackpackItem> list    = null;
    private BackpackItemAdapter     adapter = null;

    // for Profile
    private IniProfile recipe = new IniProfile();
    
    /**
     * putAll copies the given profile into this instance's recipe; a null profile leaves the
     * recipe empty, so Count is 0 and the list has no rows.
     */
    public static DialogFragment newInstance(IniProfile profile){
        BackpackDialog instance = new BackpackDialog();
        if (profile != null){
            instance.recipe.putAll(profile);
        }
        // keep the recipe when the screen turns
        instance.setRetainInstance(true);
        return instance;
    }
    
    /**
     * Nothing is sent when the fragment is detached or the activity has no glView yet.
     */
    public void sendCommand(){
        HachuDen01 act = ((HachuDen01) getActivity());
        if (act != null){
            if (act.glView != null){
                act.glView.SendCommandEx(recipe.toString());
            }
        }
    }
    
    public void closeDialog(){
        // The fragment finds itself by the tag "BackpackDialog", so it must be shown under that
        // tag. onDismiss is called directly rather than cancel, so onCancel does not send a second
        // time.
        BackpackDialog self = (BackpackDialog)getActivity().getSupportFragmentManager().findFragmentByTag("BackpackDialog");
        if (self != null){
            self.onDismiss(self.getDialog());
        }
    }
    
    // closed with the old screen when it turns: keep the retained fragment
    @Override
    public void onDestroyView(){
        // Clearing the dismiss message keeps the dialog's destruction during rotation from
        // dismissing the retained fragment.
        if (getDialog() != null && getRetainInstance()){
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onCancel(DialogInterface dialog){
        sendCommand();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        View view = getContentView();
        // Result starts at -1, so a send that happens without a tap reports no selection.
        recipe.putInt("Dialog", "Result", -1);
        
        // データ構築
        createData();
        
        // アダプタを作成
        Context ctx = getActivity().getApplicationContext();
        adapter = new BackpackItemAdapter(ctx , R.layout.backpackdialog_row ,list);

        // リストビューにアダプタをセット
        ListView listView =(ListView)view.findViewById(R.id.listview_items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id){
              // position is the 0-based row index, which matches the "Item" + index section of the
              // tapped item.
              recipe.putInt("Dialog","Result",position);
              sendCommand();
              closeDialog();
          }
        });
        
        
        // setup
        builder.setTitle(getResources().getString(R.string.dialog_itemlist_title));
        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                // 何もしない
            }});

        return dialog;
    }
    
    // dialog content_view is ...
    @SuppressLint("InflateParams")
    private View getContentView() {
        return getActivity().getLayoutInflater().inflate( R.layout.backpackdialog , null);
    }
    
    // recipe sector getSring
    // If index is negative then target index is "Dialog".
    // otherwise then "Item" + numString(index)
    @SuppressLint("DefaultLocale")
    private String getRecipeString(final int index , final String key){
        // For example, index 2 reads section "Item2", and -1 reads section "Dialog".
        String sector = (index >= 0) ? "Item"+Integer.toString(index) : "Dialog";
        String result = "";
        
        String tag = recipe.getString("Dialog", "Tag", "default");
        String itemTag = recipe.getString(sector, "Tag", "default");
        String suffix  = recipe.getString(sector, key+"_Suffix" , "");
        // When the key is missing, the default is a resource name, lowercased:
        // "dialog_<dialogTag>_<itemTag>_<key><suffix>" for an item. With Dialog Tag "Shop", Item0
        // Tag "Apple", key "Name" and no suffix, the default is "dialog_shop_apple_name".
        String  def    = "dialog_" + ((index >= 0) ? tag +"_" : "") + itemTag+"_"+key+suffix;
        def = def.toLowerCase(Locale.ENGLISH);
        
        result = recipe.getString(sector, key, def);
        return result;
    }
    
    // recipe sector getInt
    // If index is negative then target index is "Dialog".
    // otherwise then "Item" + numString(index)
    private int getRecipeInt(final int index , final String key){
        String sector = (index >= 0) ? "Item"+Integer.toString(index) : "Dialog";
        return recipe.getInt(sector, key, 0);
    }

    // get str
    private String getText(final String name , final int index){

        String result = "";
        
        // Resursから文字列を取得します
        try{
            final int id = getResources().getIdentifier(
                    name , "string" , getActivity().getApplicationContext().getPackageName());
            // A name with no string resource gets id 0, getString(0) throws, and the name is shown
            // as it stands.
            result = getResources().getString(id);
        }catch(Exception ex){
            //*** リソースが指定されていない時
            result = name;
            return result;
        }
        
        // リソースから正常に文字列が取得されている時
        try{
            Pattern p = Pattern.compile("\\{\\$.+?\\}");
            Matcher m = p.matcher(result);
            while ( m.find()){
                String var = m.group();
                // The tag "{$Price}" becomes the key "$Price" in this item's section; if that key
                // is missing, the default resource name built from it is inserted, not a blank.
                String val = getRecipeString(index , var.substring(1 , var.length() - 1));
                result = result.replace( var , val);
            }
        }catch(Exception ex){}

        return result;
    }

    // get png
    private int getImage(final String name){

        int result = 0;
        
        // ResursからdrawableのIDを取得します
        try{
            // getIdentifier returns 0 rather than throwing when no drawable matches, so 0 is the
            // usual value for "no icon".
            final int id = getResources().getIdentifier(
                    name , "drawable" , getActivity().getApplicationContext().getPackageName());
            result = id;
        }catch(Exception ex){
            result = 0;
        }

        return result;
    }
    
    private void createData(){
        list = new ArrayList<BackpackItem>();
        
        int count = 0;
        int index = 0;
        count = recipe.getInt("Dialog", "Count", 0);
        
        // Items are read from Item0 to Item(Count-1). A missing section still produces a row,
        // showing default resource names and a count of 0.
        for (index = 0; index < count; index++){
            String icon = getRecipeString(index , "Icon");
            String name = getRecipeString(index , "Name");
            String text = getRecipeString(index , "Comment");
            int       cc = getRecipeInt   (index , "Count");
            
            BackpackItem item = new BackpackItem();
            item.setIcon(getImage(icon));
            item.setScreenName(getText(name , index));
            item.setText(getText(text , index));
            item.setCount(cc);
            list.add(item);
        }
    }

}
