/*
 * Uses WidgetProviderBase unchanged; only the class name distinguishes this provider.
 */
package com.gmail.g30310.HachuDen01;

public class WidgetProvider2x2 extends WidgetProviderBase {

	
}
