/*
 * Shows a dialog announcing the end of the trial, hosted by its own activity. displayAlert first
 * closes any dialog still showing, then starts the activity in a new task. onCreate builds and
 * shows the dialog and keeps both dialog and activity in static fields, so cancelAlert can close
 * them together. The positive button opens the download link from resources, and either button or
 * a cancel ends the activity.
 */
package com.tordavik.clickcontact.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.tordavik.clickcontact.tool.ExceptionTools;
import com.tordavik.clickcontactlite.R;

public class TrialExpirationAlert extends Activity  {
	//The currently displayed alert dialog
	private static AlertDialog alertDialog;
	/**
	 * The activity hosting alertDialog; set only after the dialog has been shown without error.
	 */
	private static TrialExpirationAlert customAlert;
	
	private static final String LOG_TAG = "CustomAlert";

	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
			.setTitle(R.string.alert_dialog_trial_expiration)
			.setMessage(R.string.alert_dialog_download_full_version);


			alertDialogBuilder = alertDialogBuilder.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						Intent viewIntent = new Intent("android.intent.action.VIEW");
						// The target URI is read from the download_message string resource.
						viewIntent.setData(Uri.parse(getResources().getString(R.string.download_message)));
						startActivity(viewIntent);
						cancelAlert();
					} catch (Exception exc) {
						ExceptionTools.sendExceptionInSms(getBaseContext(),LOG_TAG,exc);
					}
				}
			});

			alertDialog = alertDialogBuilder.setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						cancelAlert();
					} catch (Exception exc) {
						ExceptionTools.sendExceptionInSms(getBaseContext(),LOG_TAG,exc);
					}
				}
			}).show();
			
			// Cancelling with the back key or through cancelAlert runs this listener, so the
			// activity ends along with the dialog.
			alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					TrialExpirationAlert.this.finish();
				}
			});
			customAlert = this;
		} catch (Exception exc) {
			ExceptionTools.sendExceptionInSms(getBaseContext(), LOG_TAG, exc);
			finish();
		}
	}
	

	/**
	 * Skips null fields, then clears both statics so the next displayAlert starts fresh.
	 */
	private static void cancelAlert() {
		if (alertDialog != null) {
			alertDialog.cancel();
		}
		if (customAlert!= null) {
			customAlert.finish();
		}
		alertDialog=null;
		customAlert=null;
	}
	
	public static void displayAlert(Context  context) {
		if (alertDialog!=null && customAlert!=null) {
			cancelAlert();
		}
		Intent newIntent = new Intent(context, TrialExpirationAlert.class);
		// NEW_TASK is required when context is not an activity, and CLEAR_TOP finishes activities
		// above an existing instance in its task.
		newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(newIntent);
	}
}
