/*
 * Receives the widget's broadcasts and hands the work on: updates start WidgetService once per
 * widget id to redraw it, deletions remove the widget's stored WidgetInfo through DAO, and the two
 * custom actions defined in WidgetService either open PhoneManager or pass the widget's stored
 * info to PhoneManager.touchAction. onReceive sees every broadcast first and passes to the
 * framework only the actions it does not handle itself, and the framework then calls onUpdate or
 * onEnabled.
 */
package com.tordavik.clickcontact;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.tordavik.clickcontact.activities.PhoneManager;
import com.tordavik.clickcontact.db.DAO;
import com.tordavik.clickcontact.object.WidgetInfo;
import com.tordavik.clickcontact.tool.ExceptionTools;
import com.tordavik.clickcontact.tool.Logger;

public class CallerWidget extends AppWidgetProvider {
	private static final String LOG_TAG = "CallerWidget";

	public void onEnabled(Context context) {
		Logger.i(LOG_TAG,"onEnabled()");
		super.onEnabled(context);
		
	}

    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Logger.d(LOG_TAG,"onUpdate()");
        for (int appWidgetId : appWidgetIds) {
        	updateDisplay(context,appWidgetId, false);
		}
    }

	/**
	 * The redraw itself is done by WidgetService, which reads the id extra from this intent.
	 */
	private void updateDisplay(Context context, int appWidgetId, boolean quickUpdate) {
		Logger.i(LOG_TAG,"updateDisplay() appWidgetId=" + appWidgetId);
		Intent intent = new Intent(context, WidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.putExtra(WidgetService.QUICK_UPDATE, quickUpdate);
		context.startService(intent);
	}
	
    public void onDeleted (Context context, int[] appWidgetIds) {
		Logger.d(LOG_TAG,"onDelete()");
        for (int appWidgetId : appWidgetIds) {
    		DAO dao = DAO.getDAO(context);
    		dao.deleteWidgetInfo(appWidgetId);
        }
        super.onDeleted(context, appWidgetIds);
    }

	public void onReceive(Context context, Intent intent) {
        try { 
        	Logger.i(LOG_TAG,"onReceive()");
        	// Zero is AppWidgetManager.INVALID_APPWIDGET_ID, so a broadcast without the id extra
        	// skips both id-based branches below.
        	int appWidgetId = 0;
        	if (intent != null && intent.getExtras() != null) {
        		appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        	}
        	final String action = intent.getAction();
        	Logger.d(LOG_TAG,"OnReceive:Action: " + action);
        	// Deletions are handled here and not by super.onReceive, so onDeleted gets only the
        	// single id taken from the extras.
        	if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
        		// Remove the stored info of the deleted widget
        		Logger.i(LOG_TAG,"onReceive() ACTION_APPWIDGET_DELETED");
        		if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
        			onDeleted(context, new int[]{appWidgetId});
        		}
        	} else if (WidgetService.ACTION_WIDGET_PHONE.equals(action)) {
        		Logger.i(LOG_TAG,"onReceive() ACTION_WIDGET_PHONE");
        		// Passing true lets the trial check show its own expiry alert; the phone screen
        		// opens only when the check returns false.
        		if (! WidgetConfiguration.isTrialPeriodFinished(context,true)) {
	        		Intent launchPhone = new Intent(context, PhoneManager.class);
	        		// Starting an activity from a receiver's context, outside any activity task,
	        		// needs this flag.
	        		launchPhone.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        		context.startActivity(launchPhone);
        		} 
        	} else if (WidgetService.ACTION_WIDGET_BUTTON.equals(action)) {
        		Logger.i(LOG_TAG,"onReceive() ACTION_WIDGET_BUTTON");
        		if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
    				DAO dao = DAO.getDAO(context);
    				WidgetInfo widgetInfo = dao.getWidgetInfo(appWidgetId);
    		        PhoneManager.touchAction(context, appWidgetId,widgetInfo);
        		}
        	} else {
        		super.onReceive(context, intent);
        	}
        } catch (Exception e) {
			ExceptionTools.sendExceptionInSms(context, LOG_TAG, e);
		}
	}
    
}
