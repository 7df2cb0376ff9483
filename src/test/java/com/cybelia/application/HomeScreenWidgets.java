/*
 * Robolectric shadow for AppWidgetManager. It routes an update addressed by a provider's
 * ComponentName into the id-based update, so every id bound to that provider receives the same
 * views.
 */
package com.cybelia.application;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Stand-in for the home screen's part that Robolectric leaves out: a phone's AppWidgetManager
 * updates every bound instance of a provider when it is updated by ComponentName.
 */
@Implements(AppWidgetManager.class)
public class HomeScreenWidgets extends ShadowAppWidgetManager
{
	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views)
	{
		// The ids come from the shadow's own bindings, so tests must bind ids before a
		// provider-wide update shows anywhere.
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
