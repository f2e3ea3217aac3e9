/*
 * Shows a dialog built from an IniProfile recipe and, when the user presses OK or cancels it,
 * sends the recipe back as text through the hosting HachuDen01 activity's glView.SendCommandEx.
 * onCreateDialog picks the mode from the Tag key of the "Dialog" section. With "msgbox", the title
 * and message come from string resources named by the Title and Text keys. Any other tag shows a
 * status text with a star rating and, when the parameter starts with "@log,", a list of bonuses.
 * Both paths resolve their text through getText, which also expands placeholders.
 */
package com.gmail.g30310.HachuDen01;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StatusDialog extends DialogFragment
{
	public static enum Mode
	{
		STATUS,
		MSGBOX,
	}

	private IniProfile recipe = new IniProfile();

	/**
	 * Stays empty when the one-argument newInstance is used, so createStatusText skips the log
	 * section.
	 */
	private String param = "";
	
	public boolean		mApplicationDebuggable = false;
	
	private Mode		mode = Mode.STATUS;
	
	public static DialogFragment newInstance(IniProfile _recipe, String _param) {
		
		StatusDialog dialog = new StatusDialog();
		
		dialog.param = _param;
		
		if (_recipe != null) dialog.recipe.putAll( _recipe );
		
		// The recipe and parameter stay when the screen turns.
		dialog.setRetainInstance(true);
		
		return dialog;
	}

	public static DialogFragment newInstance(IniProfile _recipe) {

		StatusDialog dialog = new StatusDialog();
		if (_recipe != null) dialog.recipe.putAll( _recipe );
		dialog.setRetainInstance(true);
		return dialog;
	}

	public void sendCommand() {
		// If the fragment is detached or glView is null, the command is dropped rather than
		// queued.
		HachuDen01 act = (HachuDen01) getActivity();

		if( act != null && act.glView != null ) {
			act.glView.SendCommandEx( recipe.toString() );
		}

	}
	
	
    public void closeDialog() {
    	// Finds only a dialog added under the tag "StatusDialog" and calls its onDismiss itself.
    	StatusDialog dialog = (StatusDialog)getActivity().getSupportFragmentManager().findFragmentByTag("StatusDialog");
    	
    	if( dialog != null ) dialog.onDismiss( dialog.getDialog() );
    }

	// A retained dialog closed with the old screen must not take the fragment with it.
	@Override
	public void onDestroyView() {
		if( getDialog() != null && getRetainInstance() ) getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	/**
	 * Cancelling sends the same command as OK, so the receiver cannot tell them apart by this
	 * call.
	 */
	@Override
	public void onCancel (DialogInterface dialog)
	{
		sendCommand();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// Result starts at -1, and nothing in this class changes it before the recipe is sent.
		recipe.putInt("Dialog","Result",-1);
		
		String		title = getResources().getString( R.string.title_sphere );
		
		mode = ( recipe.getString("Dialog","Tag","").compareTo("msgbox") == 0 ) ? Mode.MSGBOX : Mode.STATUS;
		
		Context context = getActivity().getApplicationContext();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		if( mode == Mode.MSGBOX ) {
			// Title and Text hold resource names, not the text itself; an unknown name shows up as
			// that name in lowercase.
			title = getText( getStr("Title") ).toString();
			builder.setMessage( getText( getStr("Text") ) );
		}
		else{
			builder.setMessage( createStatusText() );
		}
		
		builder.setTitle(title);
		
		builder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id)
			{
				sendCommand();
			}
		});

		// Any failure here is swallowed and leaves mApplicationDebuggable false.
		try {
			String szPackName = context.getPackageName();
			PackageInfo info  = context.getPackageManager().getPackageInfo(szPackName, PackageManager.GET_META_DATA);

			if( ( info.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE ) != 0 ) {
				mApplicationDebuggable = true;
			}
		}
		catch(Exception e) {
		}

		return builder.create();
	}
	
	private String getStr( String key ) {
		return recipe.getString("Dialog",key,"");
	}

	private int getInt( String key ) {
		return recipe.getInt("Dialog",key,0);
	}

	// Looks up a string resource and expands {#name} (another string resource, {#..} = parent key)
	// and {$name} (a value from the dialog section) placeholders.
	private String getText( String _key ) {
		
		// Resource names are matched in lowercase, so "Hello_World" looks up hello_world; a
		// missing name gives id 0, getString throws, and the lowercased key is returned instead.
		String 	key = _key.toLowerCase(Locale.ENGLISH);
		int		id = 0;
		String	text = "";
		
		try {
			id = getResources().getIdentifier(key, "string", getActivity().getApplicationContext().getPackageName() );
			text = getResources().getString(id);
		}
		catch( Exception e ) {
			return key;
		}


		boolean		again = true;
		
		// Runs at most 8 passes. A pass that replaced anything runs again, so placeholders inside
		// inserted text also expand, and a pass that finds none ends the loop.
		for( int loop=0;again && loop < 8; loop++ )
		{
			try {
				again = false;
				
				Matcher matcher = Pattern.compile("\\{\\#.+?\\}").matcher( text );
				
				while( matcher.find() ) {
					String str1 = matcher.group();
					String str2 = str1.substring( 2, str1.length() - 1 );
					
					// ".." means the current key up to its last underscore, e.g.
					// statusdialog_bonus_max gives statusdialog_bonus; with no underscore the
					// lookup fails and expansion stops.
					if( str2.equals("..") ) {
						int loc = key.lastIndexOf('_');
						if( loc != -1 ) str2 = key.substring(0, loc );
					}
	
					id = getResources().getIdentifier( str2, "string", getActivity().getApplicationContext().getPackageName() );
					
					text = text.replace( str1, getResources().getString( id ) );
					again = true;
				}
				
				
				matcher = Pattern.compile("\\{\\$.+?\\}").matcher( text );
	
				while( matcher.find() ) {
					
					String s1 = matcher.group();
					// Only the braces are cut off, so {$StarQuality} reads the key "$StarQuality"
					// with its dollar sign.
					String s2 = s1.substring( 1, s1.length() - 1 );
					
					text = text.replace( s1, getStr( s2 ) );
					again = true;
				}
			}
			catch( Exception e ) {
				// A failed lookup ends expansion and returns the text as far as it got.
				break;
			}
		}

		return text;
	}

	private String createStatusText() {
		String	text = getText("statusdialog_status");
		
		
		try {
			int     quality  = getInt( "$StarQuality" );
			String  _star = getResources().getString( R.string.statusdialog_star );
			
			String	star = _star;
			// Gives one star plus one per two quality points, e.g. quality 5 gives 1 + 5/2 = 3
			// stars; a missing value reads 0 and gives one star.
			for( int loop = 0 ; loop < quality / 2 ; loop++ ) star += _star;
			
			text = text.replace( "((QUALITY))", star );

		}
		catch( Exception e ) {
		}

		// Each log row with a nonzero column 2 adds a heading from statusdialog_<column 1> with
		// that percent, then one line per row of the nested command string in column 3.
		if( param.startsWith("@log,") ) {
			CommandString cmdLog = new CommandString( param );
			
			text += "\n";
			
			for( int loop = 0 ; loop < cmdLog.getRowCount() ; loop ++ ) {
				if( cmdLog.getInt(loop, 2) == 0 ) continue;
				
				text += "\n" + getText("statusdialog_" + cmdLog.getString(loop, 1 ) ) + " +" + cmdLog.getString(loop, 2) + "%\n";
				
				CommandString cmd = new CommandString( cmdLog.getString(loop, 3 ) );
				
				for( int index = 0 ; index < cmd.getRowCount() ; index ++ ) {
					
					String str1 =  " +" + cmd.getString( index, 1 ) + "%";
					// A count of 2 or more is shown as xN, followed by the bonus_max text when it
					// equals the limit in column 3. For example, percent 10 with count 3 of 3
					// gives " +10%x3", then the bonus_max text and the item name.
					if( cmd.getInt( index, 2 ) >= 2 ) {
						
						str1 += "x" + cmd.getString( index, 2 );
						
						if( cmd.getInt( index, 2 ) == cmd.getInt( index, 3 ) ) str1 += getText("statusdialog_bonus_max");
						
					}
					str1 += " " + getText( "statusdialog_" + cmd.getString( index, 0 ) );
					str1 += "\n";
					text +=  str1;

				}
			}
		}
		
		return text;
	}
}
