/*
 * Robolectric tests of the battery widget. A sticky battery broadcast sets the level, addWidgets
 * binds ids and sends the update a home screen would, and the rendered views are read back from
 * the shadow AppWidgetManager. The tests also check that the provider starts MyBatteryReceiver,
 * that the running service re-pushes updates on battery changes and taps, and that it stops doing
 * so once destroyed.
 */
package com.cybelia.application.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.cybelia.application.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MyWidgetProviderTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final ComponentName provider = new ComponentName(app, MyWidgetProvider.class);
	private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

	/**
	 * The scale is 100, so the level equals the percentage: 42 gives "42% " and a bar at 42.
	 * Idling delivers the broadcast to any receiver already registered, such as a created service.
	 */
	private void battery(int level)
	{
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The home screen binds the ids and sends APPWIDGET_UPDATE, as on adding the widget. */
	private void addWidgets(int... ids)
	{
		for (int id : ids)
		{
			shadowOf(manager).bindAppWidgetId(id, provider);
		}
		// All ids travel in one broadcast, addressed only to MyWidgetProvider.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private TextView percentage(int id)
	{
		// The view is built from the last RemoteViews applied to that id.
		return shadowOf(manager).getViewFor(id).findViewById(R.id.txt_percentage);
	}

	/** Starts the service the way the widget asked for it. */
	private ServiceController<MyBatteryReceiver> startedService()
	{
		// The assert pins the service to an explicit component.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(new ComponentName(app, MyBatteryReceiver.class), started.getComponent());
		// Only create() runs, which registers the receiver; onStartCommand is never called.
		return Robolectric.buildService(MyBatteryReceiver.class, started).create();
	}

	@Test
	public void addingTheWidgetShowsTheLevelOnEveryInstanceAndStartsTheService()
	{
		battery(42);
		addWidgets(1, 2);
		for (int id : new int[] { 1, 2 })
		{
			// The text keeps a trailing space after the percent sign.
			assertEquals("42% ", percentage(id).getText().toString());
			View widget = shadowOf(manager).getViewFor(id);
			assertEquals(42, ((ProgressBar) widget.findViewById(R.id.seekArc)).getProgress());
		}
		startedService();
	}

	@Test
	public void theRunningServiceFollowsTheBatteryUntilItIsDestroyed()
	{
		battery(42);
		addWidgets(1);
		ServiceController<MyBatteryReceiver> service = startedService();
		battery(57);
		assertEquals("57% ", percentage(1).getText().toString());

		// Once destroy unregisters the receiver, the new level of 58 no longer reaches the widget,
		// so it keeps showing 57.
		service.destroy();
		battery(58);
		assertEquals("57% ", percentage(1).getText().toString());
	}

	@Test
	public void tappingTheWidgetPushesTheUpdateThroughTheService()
	{
		battery(42);
		addWidgets(1);
		startedService();
		// The text is blanked first so that the later "42% " can only come from a fresh push.
		RemoteViews blank = new RemoteViews(app.getPackageName(), R.layout.widget_layout);
		blank.setTextViewText(R.id.txt_percentage, "");
		manager.updateAppWidget(1, blank);
		assertEquals("", percentage(1).getText().toString());

		// The tap sends the widget's click PendingIntent, and the service's receiver, registered
		// for WIDGET_UPDATE_ACTION1, gets it once the looper is idled.
		percentage(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("42% ", percentage(1).getText().toString());

		PendingIntent tap = MyWidgetProvider.buildButtonPendingIntent(app);
		// The tap's intent must be immutable and limited by package to this app's receivers.
		assertTrue(shadowOf(tap).isImmutable());
		assertEquals(app.getPackageName(), shadowOf(tap).getSavedIntent().getPackage());
	}
}
