/*
 * Shows a settings screen whose choices are kept as integer flags and one file path in the private
 * "Notification_Mode" preferences. onCreate applies the stored language before inflating the
 * layout, writes default values on first run, copies the flags onto the toggles and wires the
 * listeners. Each toggle and its surrounding row commits 1 or 0 as soon as it changes, and the
 * language spinner stores 1 or 2 and then restarts the screen. The ringtone row opens a dialog
 * that leads to either the system ringtone picker or an audio file chooser; the ringType field
 * carries that choice to onActivityResult, which turns the returned URI into a file path stored
 * under "ringPath". The contact and rate rows launch email and store intents, each with a
 * fallback.
 */
package com.cybelia.application;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.List;

/**
 * Also acts as the language spinner's selection listener, so onItemSelected and onNothingSelected
 * below belong to that spinner.
 */
public class SettingActivity extends ActionBarActivity implements OnItemSelectedListener
{
	ToggleButton toggleBtnSilentMode,toggleBtnNotificationOnOff,toggleBtnAutoRebootStart;
	RelativeLayout silentMode,autoRebootStart,notification,ringSelector,contactUs,rateUs;
	SharedPreferences sharedPref;
	Spinner selectLanguage;
	String languageState[];
	ArrayAdapter<String> adapter_language;
	
	ConnectionDetector cd;
	Boolean isInternetPresent = false;

	/**
	 * Used as a value of ringType, not as a request code; both pickers are started with request
	 * code 999.
	 */
	private final int SELECT_MUSIC = 2;	
	ListView customRingListView;
	/**
	 * 1 after choosing the system picker, SELECT_MUSIC (2) after choosing a custom file;
	 * onActivityResult branches on it.
	 */
	int ringType;
	List<String> allFiles;
	
	AudioManager audioManager = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The locale must be changed before setContentView so that the inflated layout and the
		// strings read afterwards use the stored language.
		sharedPref = getSharedPreferences("Notification_Mode", Context.MODE_PRIVATE);
		
		// SelectLanguage: 1 = English, 2 = Hindi
		if(sharedPref.getInt("SelectLanguage",1)==2)
		{
			HelperClass.changeLanguage(getApplicationContext(), "hi");
		}
		else if(sharedPref.getInt("SelectLanguage", 1)==1)
		{
			HelperClass.changeLanguage(getApplicationContext(), "en_US");
		}
		
		setContentView(R.layout.settings);

		languageState=new String[]{"English","Hindi"};

		getSupportActionBar().setTitle(getResources().getString(R.string.settings));
		
		toggleBtnSilentMode = (ToggleButton) findViewById(R.id.toggleBtnSilentMode);	
		toggleBtnAutoRebootStart = (ToggleButton) findViewById(R.id.toggleBtnAutoRebootStart);	
		toggleBtnNotificationOnOff = (ToggleButton) findViewById(R.id.toggleBtnNotificationOnOff);	

		silentMode = (RelativeLayout) findViewById(R.id.silentMode);
		autoRebootStart = (RelativeLayout) findViewById(R.id.autoRebootStart);
		notification = (RelativeLayout) findViewById(R.id.notification);
		ringSelector = (RelativeLayout) findViewById(R.id.ringSelector);
		contactUs = (RelativeLayout) findViewById(R.id.contactUs);
		rateUs = (RelativeLayout) findViewById(R.id.rateUs);

		selectLanguage=(Spinner) findViewById(R.id.selectLanguage);

		selectLanguage.setSelection(sharedPref.getInt("SelectLanguage", 1));
		adapter_language = new ArrayAdapter<String>(SettingActivity.this, android.R.layout.simple_list_item_1,languageState);
		selectLanguage.setAdapter(adapter_language);
		selectLanguage.setOnItemSelectedListener(SettingActivity.this);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The music stream's maximum volume becomes the initial "ringVolume" default.
		int sys_Def_Volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);								

		sharedPref = getSharedPreferences("Notification_Mode", Context.MODE_PRIVATE);        
		// The presence of "ringerMode" marks that defaults were already written, so this block
		// runs only once per install and never overwrites the user's choices.
		if(!sharedPref.contains("ringerMode"))
		{
			SharedPreferences.Editor editor=sharedPref.edit();
			editor.putInt("FirstRun",0);
			editor.putInt("isListnerStart",1);
			editor.putInt("ringVolume",sys_Def_Volume);
			editor.putInt("ringerMode",1);
			editor.putInt("vibrateMode",0);
			editor.putInt("LEDMode",0);
			editor.putInt("isAppServiceStart",0);
			editor.putInt("SilentMode",1);
			editor.putInt("AutoRebootStart",1);
			editor.putInt("DisplayNotification",1);
			editor.putInt("SelectLanguage",1);
			editor.putString("ringPath", "");
			editor.putInt("isConnected",0);
			// commit writes synchronously, so the reads just below see these defaults.
			editor.commit();
		}

		sharedPref=getSharedPreferences("Notification_Mode", Context.MODE_PRIVATE);
		if(sharedPref.getInt("SilentMode",0)==1)
		{
			toggleBtnSilentMode.setChecked(true);
		}
		
		if(sharedPref.getInt("AutoRebootStart",0)==1)
		{
			toggleBtnAutoRebootStart.setChecked(true);
		}
		
		if(sharedPref.getInt("DisplayNotification",0)==1)
		{
			toggleBtnNotificationOnOff.setChecked(true);
		}
		
		// Maps the stored language code to spinner positions: 1 (English) to 0, 2 (Hindi) to 1.
		if(sharedPref.getInt("SelectLanguage",1)==1)
		{
			selectLanguage.setSelection(0);
		}
		else if(sharedPref.getInt("SelectLanguage",1)==2)
		{
			selectLanguage.setSelection(1);
		}
		
		// Fires both on a direct tap of the toggle and when a row click below calls setChecked.
		toggleBtnSilentMode.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{ 
			@Override 
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked)
			{
				SharedPreferences.Editor editor=sharedPref.edit();
				if (isChecked)
				{
					editor.putInt("SilentMode",1);	
				}
				else
				{
					editor.putInt("SilentMode",0);			
				}
				editor.commit();
				sharedPref = getSharedPreferences("Notification_Mode", Context.MODE_PRIVATE);
			}
		}); 
		
		toggleBtnAutoRebootStart.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{ 
			@Override 
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked)
			{
				SharedPreferences.Editor editor=sharedPref.edit();
				if (isChecked)
				{
					editor.putInt("AutoRebootStart",1);	
				}
				else
				{
					editor.putInt("AutoRebootStart",0);			
				}
				editor.commit();
				sharedPref = getSharedPreferences("Notification_Mode", Context.MODE_PRIVATE);
			}
		}); 
		
		toggleBtnNotificationOnOff.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{ 
			@Override 
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked)
			{
				SharedPreferences.Editor editor=sharedPref.edit();
				if (isChecked)
				{
					editor.putInt("DisplayNotification",1);	
				}
				else
				{
					editor.putInt("DisplayNotification",0);			
				}
				editor.commit();
				sharedPref = getSharedPreferences("Notification_Mode", Context.MODE_PRIVATE);
			}
		}); 
		
		// Lets a tap anywhere on the row flip the toggle. The setChecked call also triggers the
		// toggle's own listener, so the key is committed there as well as in the block after it.
		silentMode.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				if(toggleBtnSilentMode.isChecked())
				{
					toggleBtnSilentMode.setChecked(false);
				}
				else 
				{ 
					toggleBtnSilentMode.setChecked(true);
				}

				SharedPreferences.Editor editor=sharedPref.edit();
				if(toggleBtnSilentMode.isChecked())
				{
					editor.putInt("SilentMode",1);	
				}
				else
				{
					editor.putInt("SilentMode",0);			
				}
				editor.commit();
				sharedPref = getSharedPreferences("Notification_Mode", Context.MODE_PRIVATE);
			}
		});
		
		autoRebootStart.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				if(toggleBtnAutoRebootStart.isChecked())
				{
					toggleBtnAutoRebootStart.setChecked(false);
				} 
				else 
				{ 
					toggleBtnAutoRebootStart.setChecked(true);
				}

				SharedPreferences.Editor editor=sharedPref.edit();
				if(toggleBtnAutoRebootStart.isChecked())
				{
					editor.putInt("AutoRebootStart",1);	
				}
				else
				{
					editor.putInt("AutoRebootStart",0);			
				}
				editor.commit();
				sharedPref = getSharedPreferences("Notification_Mode", Context.MODE_PRIVATE);
			}
		});
		
		notification.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				if(toggleBtnNotificationOnOff.isChecked())
				{
					toggleBtnNotificationOnOff.setChecked(false);
				} 
				else 
				{ 
					toggleBtnNotificationOnOff.setChecked(true);
				}

				SharedPreferences.Editor editor=sharedPref.edit();
				if(toggleBtnNotificationOnOff.isChecked())
				{
					editor.putInt("DisplayNotification",1);	
				}
				else
				{
					editor.putInt("DisplayNotification",0);			
				}
				editor.commit();
				sharedPref = getSharedPreferences("Notification_Mode", Context.MODE_PRIVATE);
			}
		});
				
		// Leads to showAlertDialog, whose picker result comes back through onActivityResult.
		ringSelector.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				showAlertDialog();
			}
		});
		
		contactUs.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				openGmail();				
			}
		});
		
		rateUs.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
		  		rateUs();
			}
		});
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view,int position, long id)
	{
		// The spinner also reports its initial selection after the adapter is set. Because the
		// branches below act only when the stored code differs from the chosen one, that initial
		// report changes nothing and cannot cause an endless restart loop.
		selectLanguage.setSelection(position);

		SharedPreferences.Editor editor=sharedPref.edit();

		if(position==0)
		{
			// Example: the stored value is 2 (Hindi) and the user picks position 0, so 1 is
			// stored, the locale is set to en_US and the screen is rebuilt.
			if(sharedPref.getInt("SelectLanguage",1)!=1)
			{
				editor.putInt("SelectLanguage",1);
				HelperClass.changeLanguage(getApplicationContext(), "en_US");
				editor.commit();
				sharedPref = getSharedPreferences("Notification_Mode", Context.MODE_PRIVATE);
				refreshActivity();
			}
		}
		else if(position==1)
		{
			if(sharedPref.getInt("SelectLanguage",1)!=2)
			{
				editor.putInt("SelectLanguage",2);
				HelperClass.changeLanguage(getApplicationContext(), "hi");
				editor.commit();
				sharedPref = getSharedPreferences("Notification_Mode", Context.MODE_PRIVATE);
				refreshActivity();
			}			
		}																		
	}
	
	/**
	 * Finishes this instance and starts a fresh one so that every view is inflated again under the
	 * new locale.
	 */
	void refreshActivity()
	{
		finish();
		Intent i=new Intent(getApplicationContext(),SettingActivity.class);
		startActivity(i);
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) 
	{
		
	}
	
	/**
	 * Targets the Gmail compose activity by its explicit class name. Any exception, such as
	 * ActivityNotFoundException when that app is absent, falls through to the generic chooser in
	 * sendEmail.
	 */
	private void openGmail()
	{
		try
		{
			Intent gmail = new Intent(Intent.ACTION_VIEW);
			gmail.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
			gmail.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.app_recipient) });
			gmail.setData(Uri.parse(getString(R.string.app_recipient)));
			gmail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_subject));
			gmail.setType("text/plain");
			gmail.putExtra(Intent.EXTRA_TEXT, "");
			startActivity(gmail);
		}
		catch(Exception ex)
		{									
			sendEmail();
		}									
	}
		
	/**
	 * The "message/rfc822" type narrows the chooser to email-capable apps. If no app can handle
	 * it, a toast is shown instead of letting the exception escape.
	 */
	private void sendEmail() 
	{
		String recipient = getString(R.string.app_recipient);
		String subject = getString(R.string.app_subject);
		String[] recipients = {recipient};
		final Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("message/rfc822");
		email.putExtra(Intent.EXTRA_EMAIL, recipients);
		email.putExtra(Intent.EXTRA_SUBJECT, subject);

		try 
		{
			startActivity(Intent.createChooser(email,getString(R.string.email_choose_from_client)));
		} 
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(this, getString(R.string.email_no_client),Toast.LENGTH_LONG).show();
		}
	}
	
	public void rateUs() 
	{
		boolean rated = false;
		if(chake_internet(this)==true)
		{
			rated = MyStartActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
			if(!rated)
			{
				rated = MyStartActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
				if(!rated)
				{
					Toast.makeText(this, getString(R.string.rate_app_not_open), Toast.LENGTH_SHORT).show();
				}
			}
		}
		else
		{
			Toast.makeText(getBaseContext(),getResources().getString(R.string.offline_message), Toast.LENGTH_LONG).show();
		}
		
	}
	
	/**
	 * Besides returning the result, it leaves the detector and its answer in the cd and
	 * isInternetPresent fields.
	 */
	public Boolean chake_internet(Context context)
	{

		cd = new ConnectionDetector(context);
		isInternetPresent = cd.isConnectingToInternet();

		if (isInternetPresent)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Returns true when the activity starts and false only on ActivityNotFoundException; other
	 * exceptions propagate to the caller.
	 */
	private boolean MyStartActivity(Intent aIntent)
	{
		boolean flag = false;
		try
		{
			startActivity(aIntent);
			flag = true;
		}
		catch (ActivityNotFoundException noMarektReaderException)
		{
			flag = false;
		}
		return flag;
	}
	
	public void showAlertDialog()
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		final CharSequence[] options = { "Default", "Custom" };


		alertDialog.setTitle(getResources().getString(R.string.choose_ringtone));
		// The item index matches the options array: 0 is "Default", 1 is "Custom".
		alertDialog.setItems(options,new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int item) 
			{
				switch (item) 
				{
				case 0:
					defaultChoose();
					// 1 = system ringtone picker
					ringType=1;
					break;
					
				case 1:
					ringType=SELECT_MUSIC;
					showCustomRings();
					
					break;
				}
			}
		});

		AlertDialog alert = alertDialog.create();
		alert.show();
	}

	/**
	 * Hiding the silent and default entries means a picked result is a concrete ringtone URI
	 * rather than a placeholder. TYPE_ALL lists ringtones, notifications and alarms together.
	 */
	public void defaultChoose()
	{
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,getResources().getString(R.string.select_ringtone_for_alarm));
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_ALL);
		startActivityForResult(intent, 999);
	}

	public void showCustomRings()
	{
		Intent intent_upload = new Intent();
		intent_upload.setType("audio/*");
		intent_upload.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent_upload, 999);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled or failed pick leaves "ringPath" untouched. requestCode is not checked
		// because both pickers use 999, and ringType tells them apart.
		if (resultCode == RESULT_OK)
		{
			switch (ringType) 
			{
				case 1:
				{
					// The ringtone picker returns its selection as an extra, not as the intent's
					// data.
					Uri defaultRingtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);						
					if(defaultRingtoneUri!=null)
					{
						// The stored ringPath is a file path, not a URI. It is "" when the content
						// provider returns no row or no path.
						String path=getRealPathFromURI(getApplicationContext(), defaultRingtoneUri);
						
						SharedPreferences.Editor editor_Service=sharedPref.edit();
						editor_Service.putString("ringPath",path);
						editor_Service.commit();	
						sharedPref = getSharedPreferences("Notification_Mode", Context.MODE_PRIVATE);
					}
					break;
				}
	
				case SELECT_MUSIC:
				{
					// The content chooser returns the chosen item as the intent's data URI, unlike
					// the ringtone picker.
					Uri customRingtoneUri = data.getData();
					
					if(customRingtoneUri!=null)
					{
						String path=getRealPathFromURI(getApplicationContext(), customRingtoneUri);
						
						SharedPreferences.Editor editor_Service=sharedPref.edit();
						editor_Service.putString("ringPath",path);
						editor_Service.commit();	
						sharedPref = getSharedPreferences("Notification_Mode", Context.MODE_PRIVATE);
					}
					break;
				}
			}
		}
	}

	/**
	 * The DATA column name is shared by all MediaStore tables, so the Images constant also works
	 * for audio URIs. No cursor, an empty one or one without that column gives "" rather than an exception.
	 */
	private String getRealPathFromURI(Context context, Uri contentUri) 
	{
		String[] proj = { MediaStore.Images.Media.DATA };
		// Queries only the DATA column of whatever provider owns the URI.
		Cursor cursor = getContentResolver().query(contentUri, proj, null, null,null);
		if (cursor == null)
		{
			return "";
		}
		// On an empty cursor moveToFirst fails and leaves the position outside the rows, which the
		// isAfterLast/isBeforeFirst check below catches.
		cursor.moveToFirst();
		String result;
		int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		if (cursor.isAfterLast() || cursor.isBeforeFirst() || column < 0) 
		{
			result = "";
		} 
		else
		{
			result = cursor.getString(column);
		}
		// The cursor is closed on both the empty and the found path before returning.
		cursor.close();
		return result;
	}
	
	/**
	 * Only delegates to the default behaviour, which finishes this screen.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
}
