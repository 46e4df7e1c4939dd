/*
 * Acts as the widget's configuration screen and also holds shared helpers for redrawing widgets
 * and checking the trial. On creation it reads the widget id, presets a cancelled result, makes
 * sure a WidgetInfo row exists for that id, then opens WidgetPreferences for a result; when that
 * screen returns, backMethod redraws every stored widget and reports success. updateWidget reaches
 * CallerWidget through short alarms that deliver enable and update broadcasts.
 * isTrialPeriodFinished compares the stored installation date with a fixed trial length, but only
 * in builds that are not the full edition.
 */
package com.tordavik.clickcontact;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.tordavik.clickcontact.activities.TrialExpirationAlert;
import com.tordavik.clickcontact.db.DAO;
import com.tordavik.clickcontact.object.GlobalConfiguration;
import com.tordavik.clickcontact.object.WidgetInfo;
import com.tordavik.clickcontact.tool.ExceptionTools;
import com.tordavik.clickcontact.tool.Logger;
import com.tordavik.clickcontactlite.R;

import java.util.List;

public class WidgetConfiguration extends Activity {

	public static final int WIDGET_PREFERENCE_RESULT = 1030;

	private static final String LOG_TAG = "WidgetConfiguration";

	public static final int LIST_VIEW_ID = 3001;
	
	private int appWidgetId = 0;
	
	private WidgetInfo widgetInfo;

 	private static String FULL_PACKAGE = "com.tordavik.clickcontact";
	
	/**
	 * True only when the package of the R class imported here equals FULL_PACKAGE, so the build's
	 * resource package decides which edition the code acts as.
	 */
	public static boolean isFullVersion() {
		return FULL_PACKAGE.equals(R.class.getPackage().getName());
	}

	/**
	 * Ten days in milliseconds: 10 × 24 × 60 × 60 × 1000 = 864,000,000, which fits in int before
	 * it is widened to long.
	 */
	public static long TRIAL_PERIOD_DURATION = 10 * 24 * 60 * 60 * 1000; // 10 days

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		try {
			Logger.d(LOG_TAG,"onCreate()");
			super.onCreate(savedInstanceState);
	    
			Intent intent = getIntent();
	        
			Bundle bundle = intent.getExtras();
	        if (bundle != null) {
	        	// A missing id extra yields INVALID_APPWIDGET_ID, and backMethod then never
	        	// reports success.
	        	appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	        	Logger.d(LOG_TAG,"onCreate(): appWidgetId=" + appWidgetId);
				// Return error by default
	            Intent resultValue = new Intent();
	            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	            // Until backMethod replaces this result, leaving the screen reports the
	            // configuration as cancelled to the widget host, which then does not keep the
	            // widget.
	            setResult(RESULT_CANCELED, resultValue);
	        } else {
	        	// Without extras there is no widget to configure, so the activity closes at once.
	        	finish();
	        	return;
	        }
			
			launchWidgetPreferences();
	        
		} catch (Exception e) {
			ExceptionTools.sendExceptionInSms(getBaseContext(), LOG_TAG, e);
			finish();
		}
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		Logger.d(LOG_TAG,"onResume()");
		
	}

    @Override
	public void onBackPressed() {
		Logger.d(LOG_TAG,"onBackPressed");
		backMethod();
	}
    
    /**
     * Acts only while a WidgetInfo is loaded: it redraws every widget the DAO knows, not just this
     * one, returns RESULT_OK with this id and finishes. Clearing widgetInfo afterwards makes a
     * second call, such as a back press after the preferences result, do nothing. If either check
     * fails, the activity stays open with the cancelled result from onCreate.
     */
    public void backMethod() {        	
		try {
			Logger.d(LOG_TAG,"backMethod(): appWidgetId = " + appWidgetId + " widgetInfo = " + widgetInfo);
			if ((appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) &&
					(widgetInfo != null)) {
				Logger.d(LOG_TAG,"update all widgets");
				DAO dao = DAO.getDAO(getBaseContext());
				List<WidgetInfo> widgetInfoList = dao.getWidgetInfoList(); 
				// Copies the stored ids into an array; rows for widgets 12 and 15 give {12, 15}.
				int widgetId[] = new int[widgetInfoList.size()];
				for (int i=0;i<widgetInfoList.size();i++) {
					widgetId[i]=widgetInfoList.get(i).getWidgetId();
				}
				updateWidget(getBaseContext(), widgetId);
				// Return success with the change
	    		Intent resultValue = new Intent();
	            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	            setResult(RESULT_OK, resultValue);
	            finish();
			}
			widgetInfo = null;
		} catch (Exception e) {
			ExceptionTools.sendExceptionInSms(getBaseContext(), LOG_TAG, e);
			finish();
		}
    }
    
    public static void updateWidget(Context context, int widgetId) {
    	updateWidget(context,new int[]{widgetId});
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.d(LOG_TAG,"requestCode=" + requestCode + " resultCode=" + resultCode);
		// Any result from WidgetPreferences, a cancel included, completes the configuration; other
		// request codes are ignored.
		switch (requestCode) {
		case WIDGET_PREFERENCE_RESULT:
			backMethod();
			break;
		}

	}

	/**
	 * Schedules two alarms, not direct broadcasts: ENABLED is due after 100 ms and UPDATE after
	 * 110 ms, both aimed at CallerWidget with the ids. The two PendingIntents share request code 0
	 * but differ in action, so they stay distinct, and FLAG_UPDATE_CURRENT gives a still-pending
	 * alarm of the same action the newest id array. ELAPSED_REALTIME alarms do not wake a sleeping
	 * device, so delivery can wait until it wakes.
	 */
	public static void updateWidget(Context context, int[] widgetId) {
		// First we build an Intent to enable the widget
		
		Intent enableIntent = new Intent(context, CallerWidget.class);
		enableIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
		enableIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetId);
		PendingIntent enablePendingIntent = PendingIntent.getBroadcast(context, 0, enableIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Trigger the widget enabling
		AlarmManager alarmManagerEnable = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    alarmManagerEnable.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 100, enablePendingIntent);
		
        // Then the UPDATE intent
        Intent updateIntent = new Intent(context, CallerWidget.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetId);
		PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, 0/*request code*/, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    // Start a little bit later
	    AlarmManager alarmManagerUpdate = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    alarmManagerUpdate.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 110, updatePendingIntent);

	}
	
	private void launchWidgetPreferences() {
		Logger.d(LOG_TAG,"launchWidgetPreferences()");	
		DAO dao = DAO.getDAO(getBaseContext());
		// Loads the row or creates it, saves it, then reads it back so widgetInfo holds what the
		// DAO stored.
		widgetInfo = dao.getWidgetInfo(appWidgetId); 
		
		if (widgetInfo == null) {
			widgetInfo = new WidgetInfo(appWidgetId, null);
		}
		dao.updateWidgetInfo(widgetInfo);
		widgetInfo = dao.getWidgetInfo(appWidgetId);
		
		Intent widgetPreferences = new Intent(this, WidgetPreferences.class);
		widgetPreferences.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetInfo.getWidgetId());
		startActivityForResult(widgetPreferences,WIDGET_PREFERENCE_RESULT);
		
		// startActivityForResult returns at once, so this redraw is scheduled while the
		// preferences screen is still open; the redraw that follows the edits comes from
		// backMethod.
		updateWidget(getBaseContext(),appWidgetId);
    }

	/**
	 * Always false in the full edition. Otherwise an installation date 11 days ago gives
	 * 950,400,000 ms elapsed, more than 864,000,000, so the result is true and, when diplayAlert
	 * is set, the expiry alert is shown first; exactly ten days still counts as running because
	 * the comparison is strict.
	 */
	public static boolean isTrialPeriodFinished(Context context, boolean diplayAlert) {
		if (! isFullVersion()) {
			DAO dao = DAO.getDAO(context);
			GlobalConfiguration globalConfiguration = dao.getGlobalConfiguration();
			if ((System.currentTimeMillis() - globalConfiguration.getInstallationDate()) > TRIAL_PERIOD_DURATION) {
				if (diplayAlert) {
					TrialExpirationAlert.displayAlert(context);
				}
				return true;
			}
		}
		return false;
	}

}
