/*
 * Widget provider behavior shared by the sized subclasses. It starts WidgetService when widgets
 * are enabled or updated, and sends an UPDATE broadcast when a ready action arrives.
 */
package com.gmail.g30310.HachuDen01;

import com.gmail.g30310.HachuDen01.HachuDenProvider.WidgetService;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class WidgetProviderBase extends AppWidgetProvider 
{
	/**
	 * One Watchdog for all providers, created on first use with the log name "widget".
	 */
	static Watchdog mWatchdog = null;
	
	static void Watchdog_Write( Context context, String text )
	{
		if( mWatchdog == null && context != null )  mWatchdog = new Watchdog( context, "HachuDen", "widget" );
		
		if( mWatchdog != null ) mWatchdog.Write( context, text );
	}

	static void Log_d( Context context, String text )
	{
		if( mWatchdog == null && context != null )  mWatchdog = new Watchdog( context, "HachuDen", "widget" );
		
		// Goes to logcat only, and only in debuggable builds; nothing is written to the log files.
		if( mWatchdog != null ) mWatchdog.Log_i( text );
	}
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		
		Log_d( context, "WidgetProviderBase.onEnabled");
		WidgetService.Start( context.getApplicationContext() );
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		Log_d( context, "WidgetProviderBase.onUpdate (startService)");
		WidgetService.Start( context.getApplicationContext() );
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// The base call dispatches standard widget actions to onEnabled and onUpdate before the
		// ready check runs.
		super.onReceive(context, intent);
		
		if( intent == null ) return;
		if( intent.getAction() == null )  return;
		
		
		// Any action ending in ACTION_READY, whatever its prefix, triggers the UPDATE broadcast.
		if( intent.getAction().endsWith("ACTION_READY") ) {
			
			
			context.sendBroadcast( new Intent("com.gmail.g30310.HachuDen01.WidgetService.UPDATE") );
			
		}
	}

}
