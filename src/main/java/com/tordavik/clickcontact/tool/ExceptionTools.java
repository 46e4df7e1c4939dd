/*
 * Reports an exception both to the log and as an SMS draft in the user's messaging app, with a
 * body made of the tag followed by the stack trace.
 */
package com.tordavik.clickcontact.tool;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class ExceptionTools {

	/**
	 * Logs the exception, then hands its report (the tag and the stack trace) to the messaging
	 * app as a new SMS. It never throws, since its callers run it inside their catch.
	 */
	public static void sendExceptionInSms(Context context, String logTag, Exception exception) {
		try {
			Logger.e(logTag, "Exception", exception);
			Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
			smsIntent.putExtra("sms_body", logTag + "\n" + Log.getStackTraceString(exception));
			// The context may be an Application or a receiver's context, and starting an activity
			// from one of those without this flag throws; the catch below would then swallow that.
			smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(smsIntent);
		} catch (Exception e) {
			Logger.e(logTag, "sendExceptionInSms failed", e);
		}
	}

}
