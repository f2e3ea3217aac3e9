/*
 * Uses WidgetProviderBase unchanged; only the class name distinguishes this provider.
 */
package com.gmail.g30310.HachuDen01;

public class WidgetProvider3x3 extends WidgetProviderBase {

	
}
