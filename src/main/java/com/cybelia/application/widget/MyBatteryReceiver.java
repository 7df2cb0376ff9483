/*
 * Keeps the battery widget current for as long as the service lives. The receiver is registered in
 * onCreate and removed in onDestroy, and every broadcast it gets makes a new MyWidgetProvider push
 * its update with a null second argument.
 */
package com.cybelia.application.widget;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Started by the widget: while it runs, each battery change and each WIDGET_UPDATE_ACTION1
 * broadcast (a tap on the widget) pushes the widget update again.
 */
public class MyBatteryReceiver extends Service {
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			new MyWidgetProvider().pushWidgetUpdate(context, null);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction(WidgetUtils.WIDGET_UPDATE_ACTION1);
		// Battery changes are a sticky broadcast, so registering delivers the last one at once and
		// the widget is refreshed on start.
		registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
