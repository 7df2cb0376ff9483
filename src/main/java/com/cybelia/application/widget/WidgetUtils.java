/*
 * Holds the broadcast action that the widget's tap intent carries.
 */
package com.cybelia.application.widget;

public class WidgetUtils {
	static final String WIDGET_UPDATE_ACTION1 =  "com.replaycretion.intent.action.UPDATE_WIDGET1";
	
}
