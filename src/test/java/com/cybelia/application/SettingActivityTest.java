/*
 * Robolectric tests that drive SettingActivity as a user would. They check what it stores in the
 * "Notification_Mode" preferences, which activities it starts and which toasts it shows. Each open
 * builds a fresh activity through its full lifecycle, and the preferences persist between opens
 * within a test, so later screens see earlier writes. Other apps are faked by registering
 * activities and intent filters with the shadow package manager. Ringtone URIs resolve through the
 * MediaFiles provider.
 */
package com.cybelia.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Reads here use -1 and null defaults so that a missing key stands apart from a stored 0 or
	 * empty string.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("Notification_Mode", Context.MODE_PRIVATE);

	private SettingActivity open(Intent intent)
	{
		// setup() runs create, start, postCreate, resume and visible, so listeners and
		// first-launch writes are in place before the test touches any view.
		return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
	}

	private void pickLanguage(SettingActivity screen, int position)
	{
		screen.selectLanguage.setSelection(position);
		// The spinner's selection listener runs later on the main thread, so the looper is idled
		// to deliver it before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Installs another app's activity ("package/class") that the filter leads to. */
	private void install(String activity, IntentFilter filter)
	{
		// The short form "package/.Class" expands the class with the package, as in
		// "android/.Chooser".
		ComponentName component = ComponentName.unflattenFromString(activity);
		// Implicit startActivity only matches activities whose filters include the default
		// category, so without it the fake app would never be found.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	private static IntentFilter viewing(String scheme)
	{
		// Matches any VIEW intent whose URI uses this scheme, such as market: or https: links.
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme(scheme);
		return filter;
	}

	@Test
	public void firstLaunchWritesDefaultsAndLaterLaunchesShowTheStoredValues()
	{
		SettingActivity screen = open(null);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// On an empty preference file the first launch stores the music stream's maximum volume, 1
		// for each flag and an empty ringPath.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), prefs.getInt("ringVolume", -1));
		for (String key : new String[] { "SilentMode", "AutoRebootStart", "DisplayNotification", "SelectLanguage" })
		{
			assertEquals(key, 1, prefs.getInt(key, -1));
		}
		assertEquals("", prefs.getString("ringPath", null));
		assertEquals("Settings", screen.getSupportActionBar().getTitle());
		assertTrue(screen.toggleBtnSilentMode.isChecked());
		// Spinner position 0 stands for stored SelectLanguage 1; the language test shows that the
		// stored value is the position plus one.
		assertEquals(0, screen.selectLanguage.getSelectedItemPosition());

		// commit writes synchronously, so the second open reads these values.
		prefs.edit().putInt("SilentMode", 0).putInt("DisplayNotification", 0).putString("ringPath", "/a.ogg").commit();
		screen = open(null);
		// The second launch must not reset stored values to defaults. SilentMode stays 0 and
		// ringPath keeps /a.ogg, while AutoRebootStart, still 1, shows as checked.
		assertEquals(0, prefs.getInt("SilentMode", -1));
		assertEquals("/a.ogg", prefs.getString("ringPath", null));
		assertFalse(screen.toggleBtnSilentMode.isChecked());
		assertTrue(screen.toggleBtnAutoRebootStart.isChecked());
		assertFalse(screen.toggleBtnNotificationOnOff.isChecked());
	}

	/** Tapping the row flips the toggle off and stores 0; tapping the toggle itself stores 1. */
	private void assertRowAndToggleStore(int rowId, int toggleId, String key)
	{
		// Every flag starts at 1 on a first open, so the row tap is the first flip to 0. The row
		// must drive the same toggle and key as the toggle itself.
		SettingActivity screen = open(null);
		ToggleButton toggle = (ToggleButton) screen.findViewById(toggleId);
		screen.findViewById(rowId).performClick();
		assertFalse(toggle.isChecked());
		assertEquals(0, prefs.getInt(key, -1));
		toggle.performClick();
		assertTrue(toggle.isChecked());
		assertEquals(1, prefs.getInt(key, -1));
	}

	@Test
	public void silentModeRowAndToggleStoreSilentMode()
	{
		assertRowAndToggleStore(R.id.silentMode, R.id.toggleBtnSilentMode, "SilentMode");
	}

	@Test
	public void autoRebootStartRowAndToggleStoreAutoRebootStart()
	{
		assertRowAndToggleStore(R.id.autoRebootStart, R.id.toggleBtnAutoRebootStart, "AutoRebootStart");
	}

	@Test
	public void notificationRowAndToggleStoreDisplayNotification()
	{
		assertRowAndToggleStore(R.id.notification, R.id.toggleBtnNotificationOnOff, "DisplayNotification");
	}

	@Test
	public void pickingALanguageStoresItAndRestartsTheScreenInThatLanguage()
	{
		SettingActivity english = open(null);
		// Picking the language already shown must not restart the screen.
		pickLanguage(english, 0);
		assertNull(shadowOf(english).getNextStartedActivity());

		// Position 1 stores 2, finishes this screen and starts a new one. Opening that intent
		// shows the strings in Hindi because the choice was applied before the restart.
		pickLanguage(english, 1);
		assertEquals(2, prefs.getInt("SelectLanguage", -1));
		assertTrue(english.isFinishing());
		SettingActivity hindi = open(shadowOf(english).getNextStartedActivity());
		assertEquals("सेटिंग्स", hindi.getSupportActionBar().getTitle());
		assertEquals("साइलेंट मोड", ((TextView) hindi.silentMode.getChildAt(0)).getText().toString());
		assertEquals(1, hindi.selectLanguage.getSelectedItemPosition());
		// The restarted screen's initial spinner selection matches the stored language, so it must
		// not restart itself again.
		assertNull(shadowOf(hindi).getNextStartedActivity());

		pickLanguage(hindi, 0);
		// Going back to position 0 stores 1 and brings back the English title.
		assertEquals(1, prefs.getInt("SelectLanguage", -1));
		assertEquals("Settings", open(shadowOf(hindi).getNextStartedActivity()).getSupportActionBar().getTitle());
	}

	/**
	 * A media provider whose rows hold the DATA path /music/NAME for each content://media.test/NAME but "none",
	 * which has no row, and "download", whose row has no DATA column.
	 */
	public static class MediaFiles extends ContentProvider
	{
		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			// For "download" the only column is _display_name, so no path column can be found. For
			// every other URI the columns are exactly the projection the caller asks for.
			MatrixCursor cursor = new MatrixCursor(uri.getLastPathSegment().equals("download") ? new String[] { "_display_name" } : projection);
			if (!uri.getLastPathSegment().equals("none"))
			{
				cursor.addRow(new Object[] { "/music/" + uri.getLastPathSegment() });
			}
			// For "none" the cursor has no rows.
			return cursor;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	}

	/** Taps the ringtone row, picks the dialog's item and returns the picker it started. */
	private Intent pickRingtone(SettingActivity screen, int item)
	{
		Robolectric.setupContentProvider(MediaFiles.class, "media.test");
		screen.ringSelector.performClick();
		// Item 0 opens the system ringtone picker and item 1 the audio file chooser, as the two
		// tests below show.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
		// Both pickers must use request code 999 so that the result comes back to the screen's
		// handler for it.
		assertEquals(999, picker.requestCode);
		return picker.intent;
	}

	@Test
	public void defaultRingtonePickerStoresThePickedFilePath()
	{
		SettingActivity screen = open(null);
		Intent picker = pickRingtone(screen, 0);
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		// The ringtone picker returns its choice in the EXTRA_RINGTONE_PICKED_URI extra, not as
		// the result's data.
		shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent()
				.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media.test/bell.ogg")));
		// The picked URI is resolved through MediaFiles to its file path before it is stored.
		assertEquals("/music/bell.ogg", prefs.getString("ringPath", null));
	}

	@Test
	public void customPickerStoresThePathKeepsItWhenCancelledAndStoresEmptyForNoRowOrPath()
	{
		SettingActivity screen = open(null);
		Intent picker = pickRingtone(screen, 1);
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("audio/*", picker.getType());
		// The file chooser returns the chosen file as the result's data URI.
		shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media.test/song.mp3")));
		assertEquals("/music/song.mp3", prefs.getString("ringPath", null));

		// A cancelled result with null data must leave the stored path alone.
		shadowOf(screen).receiveResult(pickRingtone(screen, 1), Activity.RESULT_CANCELED, null);
		assertEquals("/music/song.mp3", prefs.getString("ringPath", null));

		// A URI with no row still overwrites the previous path, leaving an empty string.
		shadowOf(screen).receiveResult(pickRingtone(screen, 1), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media.test/none")));
		assertEquals("", prefs.getString("ringPath", null));

		// A row lacking the path column and an authority that no provider serves must both store
		// an empty string as well.
		for (String withoutPath : new String[] { "content://media.test/download", "content://nowhere/song.mp3" })
		{
			shadowOf(screen).receiveResult(pickRingtone(screen, 1), Activity.RESULT_OK, new Intent().setData(Uri.parse(withoutPath)));
			assertEquals("", prefs.getString("ringPath", null));
		}
	}

	/** Taps the row and checks that it starts nothing and shows the message. */
	private void assertTapOnlyShows(SettingActivity screen, View row, int message)
	{
		row.performClick();
		// getNextStartedActivity takes the intent it returns off the queue, so each check sees
		// only starts made after the previous one.
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals(screen.getString(message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contactUsOpensGmailsComposeScreen()
	{
		// With activity checking on, starting an intent that nothing handles throws
		// ActivityNotFoundException, which lets the screen's fallbacks run.
		shadowOf(app).checkActivities(true);
		install("com.google.android.gm/.ComposeActivityGmail", IntentFilter.create(Intent.ACTION_VIEW, "text/plain"));
		SettingActivity screen = open(null);
		screen.contactUs.performClick();
		Intent compose = shadowOf(screen).getNextStartedActivity();
		// The screen must address the mail app's compose activity explicitly by this component.
		assertEquals("com.google.android.gm/.ComposeActivityGmail", compose.getComponent().flattenToShortString());
		// The recipient is passed as a one-element array.
		assertArrayEquals(new String[] { screen.getString(R.string.app_recipient) }, compose.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(screen.getString(R.string.app_subject), compose.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void contactUsWithoutGmailShowsAToastOrTheEmailChooser()
	{
		shadowOf(app).checkActivities(true);
		SettingActivity screen = open(null);
		// With neither a compose activity nor a chooser installed, the tap may only show the
		// email_no_client toast.
		assertTapOnlyShows(screen, screen.contactUs, R.string.email_no_client);

		// Once something handles ACTION_CHOOSER, the screen wraps an ACTION_SEND email of type
		// message/rfc822 in a chooser, and the wrapped intent sits in EXTRA_INTENT.
		install("android/.Chooser", new IntentFilter(Intent.ACTION_CHOOSER));
		screen.contactUs.performClick();
		Intent email = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("message/rfc822", email.getType());
	}

	@Test
	public void rateUsOpensTheMarketWhenOnline()
	{
		shadowOf(app).checkActivities(true);
		// The market link opens only because an activity for market: URIs is installed.
		install("market.app/.Main", viewing("market"));
		SettingActivity screen = open(null);
		screen.rateUs.performClick();
		assertEquals(Uri.parse("market://details?id=com.cybelia.application"), shadowOf(screen).getNextStartedActivity().getData());
	}

	@Test
	public void rateUsFallsBackToTheWebPageThenAToastAndOfflineStartsNothing()
	{
		shadowOf(app).checkActivities(true);
		SettingActivity screen = open(null);
		// With no handler for market: or https: links, the tap shows the rate_app_not_open toast.
		assertTapOnlyShows(screen, screen.rateUs, R.string.rate_app_not_open);

		// A browser for https links gets the web store page for the same package id.
		install("web.browser/.Main", viewing("https"));
		screen.rateUs.performClick();
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.cybelia.application"),
				shadowOf(screen).getNextStartedActivity().getData());

		// With the active network cleared, the screen treats the device as offline and only shows
		// offline_message, even though the browser is still installed.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertTapOnlyShows(screen, screen.rateUs, R.string.offline_message);
	}
}
