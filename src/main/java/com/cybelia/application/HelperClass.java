/*
 * Switches the app's language at run time. A locale code is split into a language and an optional
 * country, made the JVM default, and written into the context's resource configuration.
 */
package com.cybelia.application;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class HelperClass
{
	/**
	 * Makes the given locale ("hi", or "en_US" for language en and country US) the default and
	 * that of the context's resources, so that views inflated next show its strings.
	 */
	public static void changeLanguage(Context context, String language)
	{
		// Only the first two parts are used, so "en_US_POSIX" gives language en and country US.
		String[] parts = language.split("_");
		Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
		Locale.setDefault(locale);

		Resources resources = context.getResources();
		Configuration config = resources.getConfiguration();
		config.setLocale(locale);
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}
}
