/*
 * Shows the battery percentage on a home-screen widget: each update reads the latest
 * battery-changed broadcast, writes the level into a text view and progress bar, and makes the
 * text send a package-scoped broadcast when tapped.
 */
package com.cybelia.application.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.widget.RemoteViews;

import com.cybelia.application.R;

public class MyWidgetProvider extends AppWidgetProvider {
	RemoteViews remoteViews;
	Intent batteryStatus;
	IntentFilter ifilter;
	public static int  level;
	private static CharSequence getTitle() {
		return "Full Battery Alarm";
		
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		pushWidgetUpdate(context, remoteViews);
		context.startService(new Intent(context, MyBatteryReceiver.class));
		
	}

	public static PendingIntent buildButtonPendingIntent(Context context) {

		
		
		Intent intent = new Intent();
		intent.setAction(WidgetUtils.WIDGET_UPDATE_ACTION1);
		intent.setPackage(context.getPackageName());
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls, and
		// setPackage keeps the broadcast inside this app.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	public void pushWidgetUpdate(Context context, RemoteViews remoteViews) {
		RemoteViews updateViews = new RemoteViews(context.getPackageName(),R.layout.widget_layout);
		  ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	      // A null receiver just returns the sticky battery broadcast
	      batteryStatus = context.registerReceiver(null, ifilter);
	      // Falls back to 0 if the level extra is absent; the static field keeps this reading
	      // after the method returns.
	      level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
	      updateViews.setTextViewText(R.id.txt_percentage, level + "% ");
	      // A maximum of 100 treats the level as a percentage: 57 fills 57 of 100 steps.
	      updateViews.setProgressBar(R.id.seekArc, 100, level, false);
	      updateViews.setOnClickPendingIntent(R.id.txt_percentage, buildButtonPendingIntent(context));

		 ComponentName watchWidget = new ComponentName(context, MyWidgetProvider.class);
		 AppWidgetManager manager = AppWidgetManager.getInstance(context);		 
		 // Updating by ComponentName refreshes every instance of this widget at once.
		 manager.updateAppWidget(watchWidget, updateViews);
	}

}
