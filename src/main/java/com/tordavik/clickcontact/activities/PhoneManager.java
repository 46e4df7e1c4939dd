/*
 * Turns repeated taps on a home-screen widget into one action chosen by the number of taps.
 * touchAction counts taps in the static nbClic and keeps the touched WidgetInfo in lastWidgetInfo.
 * On the first tap it sets an alarm that broadcasts ACTION_WIDGET_PHONE for the widget 500 ms
 * later. onCreate reads the same static state: it looks up the count in the widget's action map,
 * clears the count, then calls, texts, opens configuration or finishes. A call with no stored
 * number goes through the contact picker and comes back in onActivityResult.
 */
package com.tordavik.clickcontact.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.tordavik.clickcontact.WidgetConfiguration;
import com.tordavik.clickcontact.WidgetService;
import com.tordavik.clickcontact.object.Contact;
import com.tordavik.clickcontact.object.WidgetInfo;
import com.tordavik.clickcontact.object.WidgetInfo.ClicAction;
import com.tordavik.clickcontact.tool.Constants;
import com.tordavik.clickcontact.tool.ContactManager;
import com.tordavik.clickcontact.tool.ExceptionTools;
import com.tordavik.clickcontact.tool.Logger;

public class PhoneManager extends Activity  {
	
	private static final String LOG_TAG = "PhoneManager";
	
	public final static String ACTION_TYPE = "ActionType";
	public final static String URI_SCHEME = "hangoff_app";
	
	/**
	 * Taps counted so far in the current burst; touchAction raises it and onCreate consumes it and
	 * sets it back to 0.
	 */
	public static int nbClic = 0;
	/**
	 * Delay in ms between the first tap and the alarm broadcast; taps inside this window add to
	 * the same count.
	 */
	private static final int TIME_TO_LAUNCH_ACTION = 500;
	/**
	 * A touch more than this many ms after the previous touch, or on another widget, starts a new
	 * count.
	 */
	private static final int TIME_TO_RESET = 2000;
	private static WidgetInfo lastWidgetInfo;
	
	protected void onCreate(Bundle savedInstanceState)	{
		try	{	
			super.onCreate(savedInstanceState);
			Logger.i(LOG_TAG, "onCreate nbClic="+nbClic+" lastWidgetInfo="+lastWidgetInfo);
			if (nbClic > 0 && lastWidgetInfo!=null) {
				// The count selects the action: two taps within the window give nbClic 2 and the
				// action stored under key 2, while a count with no entry gives null.
				ClicAction clicAction = lastWidgetInfo.getActionMap().get(nbClic);
				// Cleared before launching so a later creation does not replay the same burst; the
				// finally block clears it again if anything throws.
				nbClic=0;
				if (clicAction!=null) {
					launchAction(clicAction, lastWidgetInfo.getPhoneNumber());
				}
				else {
					if (clicAction==ClicAction.CLIC_ACTION_CONFIGURE) {
						launchAction(ClicAction.CLIC_ACTION_CONFIGURE, null);
					} else {
						finish();
					}
				}
			}
		}
		catch (Exception exc)	{
			// Any failure is reported through ExceptionTools and the activity closes.
			ExceptionTools.sendExceptionInSms(getBaseContext(),LOG_TAG,exc);
			finish();
		} finally {
			nbClic=0;
		}		
	}
    
    
    @Override
    public void onBackPressed() {
    	Logger.d(LOG_TAG,"onBackPressed");
    	super.onBackPressed();
    }

    /**
     * Each branch either hands off to another app or screen and finishes, or waits for a picker
     * result; CLIC_ACTION_CONFIGURE reads lastWidgetInfo, so that field must still be set.
     */
    private void launchAction(ClicAction clicAction, String phoneNumber) {
    	Logger.i(LOG_TAG,"call clicAction="+clicAction.name());
    	if (clicAction!=null) {
    		switch (clicAction) {
				case CLIC_ACTION_CALL:
					// With no number stored, the user first picks a phone entry; the result comes
					// back as request CONTACT_TO_CALL.
					if (phoneNumber!=null) {
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse("tel:"+ phoneNumber));
						startActivity(callIntent);
						finish();
					} else {
						Intent intent = new Intent(Intent.ACTION_PICK);
						intent.setType(Phone.CONTENT_TYPE);
						startActivityForResult(intent, Constants.CONTACT_TO_CALL);
					}
					break;
				case CLIC_ACTION_SMS:
					Intent smsIntent = new Intent(Intent.ACTION_VIEW);
					// With no number the URI is just "sms:", so no recipient is filled in.
					String smsString = "sms:";
					if (phoneNumber!=null) {
						smsString+=phoneNumber;
					}
					smsIntent.setData(Uri.parse(smsString));
					startActivity(smsIntent);
					finish();
					break;
				case CLIC_ACTION_CONFIGURE:
					Intent intent = new Intent(this,WidgetConfiguration.class);
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, lastWidgetInfo.getWidgetId());
					startActivity(intent);
					finish();
					break;
				case CLIC_ACTION_NONE:
					finish();
					break;
			}
    	}
    }

    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	try {
    		// A null result, as when the picker is dismissed, or an unmatched contact closes the
    		// activity; a found contact goes back through launchAction, which reopens the picker
    		// if that contact's number is null.
    		if (requestCode == Constants.CONTACT_TO_CALL) {
    			if (data != null) {
					Uri contactData = data.getData();
					Contact foundContact = ContactManager.findContact(getBaseContext(), contactData);
					Logger.d(LOG_TAG,"initCallMenu foundContact="+foundContact);
					if (foundContact!=null) {
						
						String phoneNumber = foundContact.getPhoneNumber();
						launchAction(ClicAction.CLIC_ACTION_CALL, phoneNumber);
					} else {
						finish();
					}
				} else {
					finish();
				}
    		} else if (requestCode==Constants.REQUEST_PHONE) {
				Logger.d(LOG_TAG,"onActivityResult : end of Call");
				finish();
			} else if (requestCode==Constants.REQUEST_SMS) {
				Logger.d(LOG_TAG,"onActivityResult : end of Sms");
				finish();
			} 
    		super.onActivityResult(requestCode, resultCode, data);
			
    	} catch(Exception exc) {
    		ExceptionTools.sendExceptionInSms(getBaseContext(), LOG_TAG, exc);
        	finish();
        }
    }
    
	/**
	 * Call main method
	 * @param 	activity 	activity which calls the method
	 * @param 	number 		the number to call
	 */
	public static void call(Activity activity,final String number) {
		try {
			Logger.d(LOG_TAG,"call "+number);
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:"+ number));
			// REQUEST_PHONE routes the return to the end-of-call branch when the caller is
			// this activity.
			activity.startActivityForResult(callIntent,Constants.REQUEST_PHONE);
			
		} catch (ActivityNotFoundException activityException) {
			// A missing handler for the call intent is only logged, and the caller is not told.
			Logger.e(LOG_TAG, "Call failed", activityException);
			activityException.printStackTrace();
		}
	}

	/**
	 * Synchronized because it updates the shared static counters, and it acts only while
	 * isTrialPeriodFinished returns false. Example: taps at 0, 300 and 450 ms on one widget: the
	 * first resets the count and sets the alarm for 500 ms, and the next two raise nbClic to 3. A
	 * tap on another widget, or one 2.5 s after the last, starts over at 1.
	 */
	public static synchronized void touchAction(Context context, int appWidgetId, WidgetInfo widgetInfo) {
		Logger.i(LOG_TAG,"touchAction");
		if (!WidgetConfiguration.isTrialPeriodFinished(context,true)) {
			// The gap is measured from the previous touch, so each tap pushes the reset point 2000
			// ms further out.
			if (lastWidgetInfo == null || lastWidgetInfo.getId()!=widgetInfo.getId() || (System.currentTimeMillis()-lastWidgetInfo.getLastTouchDate())>TIME_TO_RESET) {
				lastWidgetInfo = null;
				nbClic = 0;
				Logger.i(LOG_TAG,"touchAction reinit nbClic="+nbClic);
			}
			if (nbClic==0) {
				lastWidgetInfo = widgetInfo;
				lastWidgetInfo.setLastTouchDate(System.currentTimeMillis());
				Logger.i(LOG_TAG,"touchAction nbClic==0");
				Intent widgetPhone = new Intent();
				widgetPhone.setAction(WidgetService.ACTION_WIDGET_PHONE);
				widgetPhone.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				// Request code 0 with FLAG_UPDATE_CURRENT reuses one matching pending intent and
				// replaces its widget id extra.
				PendingIntent newPending = PendingIntent.getBroadcast(context, 0, widgetPhone, PendingIntent.FLAG_UPDATE_CURRENT);
				
				AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				// ELAPSED_REALTIME does not wake the device, so the broadcast can be delayed while
				// it sleeps.
				alarms.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + TIME_TO_LAUNCH_ACTION, newPending);
				nbClic++;
			} else if (lastWidgetInfo!=null && lastWidgetInfo.getId()==widgetInfo.getId()) {
				// A later tap in the window raises the count and refreshes the touch date used by
				// the reset check.
				nbClic++;
				lastWidgetInfo.setLastTouchDate(System.currentTimeMillis());
				Logger.i(LOG_TAG,"touchAction nbClic="+nbClic);
			}
		}
	}
}
