/*
 * Edits one widget's WidgetInfo on a preference screen: the action chosen for each click count and
 * an optional contact to call. The widget id from the intent picks the row that onCreate loads
 * from DAO; every listener and the contact picker change only this in-memory copy, and refresh()
 * redraws the summaries from it and registers the listeners again. The copy is written back to the
 * DAO only when the user presses back, which also closes the screen and lets WidgetConfiguration
 * finish.
 */
package com.tordavik.clickcontact;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract;

import com.tordavik.clickcontact.db.DAO;
import com.tordavik.clickcontact.object.Contact;
import com.tordavik.clickcontact.object.WidgetInfo;
import com.tordavik.clickcontact.object.WidgetInfo.ClicAction;
import com.tordavik.clickcontact.tool.Constants;
import com.tordavik.clickcontact.tool.ContactManager;
import com.tordavik.clickcontact.tool.ExceptionTools;
import com.tordavik.clickcontact.tool.Logger;
import com.tordavik.clickcontactlite.R;

public class WidgetPreferences extends PreferenceActivity {

	private static final String LOG_TAG = "WidgetPreferences";

	public static final int CALL_TYPE_PREFERENCE_RESULT = 1010;

	private WidgetInfo widgetInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			Logger.d(LOG_TAG,"onCreate");
	        addPreferencesFromResource(R.xml.widget_preferences);
	        
			Intent intent = getIntent();
	        // Zero is the default when the extra is missing; no lookup is made then, widgetInfo
	        // stays null and the screen closes.
	        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
	        if (widgetId != 0) {
				DAO dao = DAO.getDAO(getBaseContext());
				widgetInfo = dao.getWidgetInfo(widgetId);
	        }
			if (widgetInfo != null) {
				CheckBoxPreference contact_checkbox = (CheckBoxPreference) findPreference("contact_checkbox");				
				// The checkbox starts ticked only when a phone number is already stored, before
				// refresh reads it.
				contact_checkbox.setChecked(widgetInfo.getPhoneNumber() != null);
				refresh();
	            
			} else {
				finish();
			}
		} catch (Exception e) {
			ExceptionTools.sendExceptionInSms(getBaseContext(), LOG_TAG, e);
			finish();
		}
		
	}

	private void refresh() {

		Logger.d(LOG_TAG,"refresh");
		
        // Needs preferences keyed widget_action_1 up to widget_action_NB_CLIC_MAX in the XML and
        // an action-map entry for every count in that range.
        for (int clicCount=1;clicCount<=WidgetInfo.NB_CLIC_MAX;clicCount++) {
        	
	        // The anonymous listener needs a final copy of the click count, the action-map key from 1
	        // to NB_CLIC_MAX.
	        final int clicCountCopy=clicCount;

        	ListPreference widgetActionPreference = (ListPreference) findPreference("widget_action_" + clicCountCopy);
			// The third click count's list is shown but the user cannot change it.
			if (clicCountCopy == 3) {
			    widgetActionPreference.setEnabled(false);
			}
	        
	        widgetActionPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){

				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					// The new value is an entry value, which is a ClicAction name, so valueOf maps
					// it back to the constant.
					refresh(clicCountCopy, ClicAction.valueOf((String) newValue));
					return true;
				}
	        	
	        });
	        // Draws the list from the action currently stored for this count.
	        refresh(clicCount, widgetInfo.getActionMap().get(clicCount));
        	
        }
        
        Preference contact_to_call = findPreference("contact_to_call");
        contact_to_call.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
            	Intent intent = new Intent(Intent.ACTION_PICK);
            	intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            	// The request code must match the case in onActivityResult.
            	startActivityForResult(intent,Constants.CONTACT_TO_CALL);
                return true;
            }
        });

        CheckBoxPreference contact_checkbox = (CheckBoxPreference) findPreference("contact_checkbox");
        contact_checkbox.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
            	CheckBoxPreference contact_checkbox = (CheckBoxPreference)preference;
            	// Setting the value here, before the listener returns, lets refresh see the new
            	// state in isChecked(); the framework would only apply it after this method.
            	contact_checkbox.setChecked((Boolean)newValue);
            	refresh();
                return true;
            }
        	
        });
        
        // The contact picker entry can be used only while the checkbox is ticked.
        contact_to_call.setEnabled(contact_checkbox.isChecked());
        Contact foundContact = null;
        if (contact_checkbox.isChecked() 
        		&& (widgetInfo.getPhoneNumber() != null)) {
    		foundContact = ContactManager.findContact(getBaseContext(), widgetInfo.getPhoneNumber());
        }
		// An unticked box, no stored number, or a number no longer found in the contacts all end
		// in the else branch and clear the stored number, so a later save removes the contact from
		// the widget.
		if (foundContact != null) {
			contact_to_call.setSummary(foundContact.getPhoneNumber() + " ("+ foundContact.getContactName() + ")");
		} else {
			widgetInfo.setPhoneNumber(null);
	        contact_to_call.setSummary(R.string.preferences_no_contact_selected);				
		}
	}
	
	/**
	 * Records the action for the count in the action map, then rebuilds the list from every
	 * ClicAction: entries are the display strings and entry values the constant names, both in
	 * values() order.
	 */
	private void refresh(int clicCount, ClicAction clicAction) {
		widgetInfo.getActionMap().put(clicCount, clicAction);
    	ListPreference widgetActionPreference = (ListPreference) findPreference("widget_action_" + clicCount);
        widgetActionPreference.setSummary(clicAction.getClicActionStringRes());
        
        String entries[] = new String[ClicAction.values().length];
        String entryValues[] = new String[ClicAction.values().length];
        for (int i=0;i<ClicAction.values().length;i++) {
        	entries[i] = getResources().getString(ClicAction.values()[i].getClicActionStringRes());
        	entryValues[i] = ClicAction.values()[i].name();
        }
        widgetActionPreference.setEntries(entries);
        widgetActionPreference.setEntryValues(entryValues);
        // The indexes pick entries by their position in ClicAction.values(), so CALL, SMS and
        // CONFIGURE select the first, second and third entry; any other constant leaves the
        // selected value as it was.
        switch (clicAction) {
        case CLIC_ACTION_CALL:
        	widgetActionPreference.setValueIndex(0);
        	break;
        case CLIC_ACTION_SMS:
        	widgetActionPreference.setValueIndex(1);
        	break;
        case CLIC_ACTION_CONFIGURE:
        	widgetActionPreference.setValueIndex(2);
        	break;
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks and other request codes leave widgetInfo unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case Constants.CONTACT_TO_CALL: 
				// Get the Uri of the selected phone number
				try {
		    		Uri uri = data.getData();
		    		Contact foundContact = ContactManager.findContact(getBaseContext(), uri);
		    		// When the picked URI resolves to no contact the previous number stays, and
		    		// refresh then checks that number again.
		    		if (foundContact != null) {
						Logger.d(LOG_TAG,"onActivityResult foundContact.getPhoneNumber()=" + foundContact.getPhoneNumber());
		    			widgetInfo.setPhoneNumber(foundContact.getPhoneNumber());
		    		}
					refresh();
				} catch (Exception e) {
					ExceptionTools.sendExceptionInSms(getBaseContext(), LOG_TAG, e);
				}		
				break;
			}
		}
	}
	
    @Override
	public void onBackPressed() {
		Logger.d(LOG_TAG,"onBackPressed");
		// super.onBackPressed finishes the activity and the save follows; this is the only place
		// this class writes to the DAO, so edits reach it only by leaving through back.
		super.onBackPressed();
		DAO dao = DAO.getDAO(getBaseContext());
		dao.updateWidgetInfo(widgetInfo);
    }
    
}
