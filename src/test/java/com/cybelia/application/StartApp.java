/*
 * Builds the launcher activity from the package manager's launch intent and prints its title and
 * rows. It then supplies a battery level of 80 out of 100 and an APPWIDGET_UPDATE for widget id 1,
 * and prints the widget's text and bar. Nothing is asserted, so the run fails only if a step
 * throws.
 */
package com.cybelia.application;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cybelia.application.widget.MyWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start on the phone that Robolectric stands for, run by the README's start command and
 * not by the test run: it opens the launcher activity that the manifest names, adds the battery
 * widget to the home screen and prints what a person would see.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// The launch intent names the activity the manifest marks as MAIN and LAUNCHER; with none
		// it is null and the next line throws.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// asSubclass throws ClassCastException unless the launcher is an AppCompatActivity, which
		// getSupportActionBar needs.
		AppCompatActivity screen = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(AppCompatActivity.class), launch).setup().get();
		System.out.println("== " + screen.getSupportActionBar().getTitle() + " ==");
		// android.R.id.content holds the layout set by setContentView, so printing starts at the
		// screen's own views.
		print(screen.findViewById(android.R.id.content));

		// The phone's sticky battery broadcast, then the home screen adding the widget.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		ComponentName provider = new ComponentName(app, MyWidgetProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// Without a binding for id 1, getViewFor(1) has no view to return.
		shadowOf(manager).bindAppWidgetId(1, provider);
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 1 }));
		// The broadcasts are delivered on the main looper, so it is idled before the widget is
		// read.
		ShadowLooper.idleMainLooper();
		View widget = shadowOf(manager).getViewFor(1);
		System.out.println("== Home screen widget ==");
		// With level 80 this prints, for example, "80% [bar 80/100]", since the text carries a
		// trailing space as the widget tests show.
		System.out.println(((TextView) widget.findViewById(R.id.txt_percentage)).getText()
				+ "[bar " + ((ProgressBar) widget.findViewById(R.id.seekArc)).getProgress() + "/100]");
	}

	/** Prints each row of the screen on a line: its label, then its toggle's state. */
	private static void print(View view)
	{
		// A Spinner is also a ViewGroup, so it is handled first and its item views are not walked.
		if (view instanceof Spinner)
		{
			System.out.println("[" + ((Spinner) view).getSelectedItem() + " v]");
			return;
		}
		if (!(view instanceof ViewGroup))
		{
			return;
		}
		ViewGroup group = (ViewGroup) view;
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < group.getChildCount(); i++)
		{
			View child = group.getChildAt(i);
			// ToggleButton is itself a TextView, so it must be tested before the TextView branch
			// or it would print as a plain label.
			if (child instanceof ToggleButton)
			{
				line.append("  [").append(((ToggleButton) child).getText()).append("]");
			}
			else if (child instanceof TextView)
			{
				// Consecutive texts in one group join on a single line with no separator.
				line.append(((TextView) child).getText());
			}
			else
			{
				// Nested groups print their own lines before this group's line.
				print(child);
			}
		}
		// A group with no direct text prints no empty line.
		if (line.length() > 0)
		{
			System.out.println(line);
		}
	}
}
