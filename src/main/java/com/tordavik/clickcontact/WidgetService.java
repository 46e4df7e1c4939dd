/*
 * Redraws one home-screen widget each time it is started: onStartCommand takes the widget id from
 * the intent, buildUpdate turns that widget's stored WidgetInfo into RemoteViews showing the
 * chosen contact's name and photo or the app's defaults, and the result is pushed through
 * AppWidgetManager. The image gets a click broadcast carrying the widget id, which
 * CallerWidget.onReceive handles. Its action constants are shared with CallerWidget.
 */
package com.tordavik.clickcontact;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.tordavik.clickcontact.db.DAO;
import com.tordavik.clickcontact.object.Contact;
import com.tordavik.clickcontact.object.WidgetInfo;
import com.tordavik.clickcontact.tool.ContactManager;
import com.tordavik.clickcontact.tool.ExceptionTools;
import com.tordavik.clickcontact.tool.Logger;
import com.tordavik.clickcontactlite.R;

public class WidgetService extends Service {

	private static final String LOG_TAG = "WidgetService";

 	/**
 	 * Built from the package of the imported R class, so builds with different resource packages
 	 * use different action strings.
 	 */
 	public static final String ACTION_WIDGET_PHONE = R.class.getPackage().getName() + ".ACTION_WIDGET_PHONE";
	
 	public static final String ACTION_WIDGET_BUTTON = R.class.getPackage().getName() + ".ACTION_WIDGET_BUTTON";

 	public static final String QUICK_UPDATE = "quickUpdate";

 	public static final String URI_SCHEME = "clickcontact_widget";
 	
	@Override
	public IBinder onBind(Intent intent) {
		Logger.i(LOG_TAG,"onBind() intent=" + intent);
		return null;
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int retour = super.onStartCommand(intent, flags, startId);
        
        try {
        	Logger.i(LOG_TAG,"onStartCommand() intent=" + intent);
	        // A null intent, as on a restart of the service, is skipped and nothing is drawn.
	        if (intent != null) {
	        	int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	        	RemoteViews updateViews = buildUpdate(this, appWidgetId);
	        	AppWidgetManager manager = AppWidgetManager.getInstance(this);
	        	manager.updateAppWidget(appWidgetId, updateViews);
	        }
        } catch (Exception e) {
        	ExceptionTools.sendExceptionInSms(getBaseContext(), LOG_TAG, e);
        }
        
        return retour;
    }
    
    public RemoteViews buildUpdate(Context context, int appWidgetId) {
    	
		Logger.i(LOG_TAG,"buildUpdate() appWidgetId=" + appWidgetId);
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget);
		Logger.i(LOG_TAG,"buildUpdate() remoteView=" + remoteView);

		DAO dao = DAO.getDAO(context);
		WidgetInfo widgetInfo = dao.getWidgetInfo(appWidgetId); 
		
		// The same load-or-create step as the configuration screen, so a widget placed without
		// configuration still gets a stored row.
		if (widgetInfo == null) {
			// No stored info for this widget: create a default one
			Logger.i(LOG_TAG,"buildUpdate() reinit");
			widgetInfo = new WidgetInfo(appWidgetId, null);
			dao.updateWidgetInfo(widgetInfo);
			widgetInfo = dao.getWidgetInfo(appWidgetId);
		}
        
		String contactName = null;
        Bitmap contactImage = null;
        // The lookup uses the stored phone number, which is null when no contact was chosen.
        Contact foundContact = ContactManager.findContact(getBaseContext(), widgetInfo.getPhoneNumber());
		if (foundContact != null) {
			contactName = foundContact.getContactName();
			contactImage = foundContact.getContactImage();
		} else if (widgetInfo.getPhoneNumber() != null) {
			widgetInfo.setPhoneNumber(null);
		}
		// Three outcomes: no contact shows the app icon and name, a contact with a photo shows
		// name and photo, and one without a photo shows the placeholder image.
		if (contactName == null) {
	        remoteView.setImageViewResource(R.id.contact_img, R.drawable.main_icon);
	        remoteView.setTextViewText(R.id.call_text, context.getResources().getString(R.string.app_name));
		} else {
	        remoteView.setTextViewText(R.id.call_text, contactName);
	        if (contactImage != null) {
		        remoteView.setImageViewBitmap(R.id.contact_img, contactImage);
	        } else {
		        remoteView.setImageViewResource(R.id.contact_img, R.drawable.contact_no_photo);
	        }
		}
		// Pending intent on the contact image
        remoteView.setOnClickPendingIntent(R.id.contact_img, makeImagePendingIntent(context, appWidgetId));

		return remoteView;	
    }

	private PendingIntent makeImagePendingIntent(Context context, int appWidgetId) {
		Logger.i(LOG_TAG,"makeImagePendingIntent() appWidgetId=" + appWidgetId);
		Intent active = new Intent();
		active.setAction(ACTION_WIDGET_BUTTON);
		active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The widget id is the request code so each widget keeps its own PendingIntent; with one
		// shared code the intents would compare equal, since extras are ignored, and
		// FLAG_UPDATE_CURRENT would give every widget the id of the last one built.
		return(PendingIntent.getBroadcast(context, appWidgetId, active,
										  PendingIntent.FLAG_UPDATE_CURRENT));
	}

}
