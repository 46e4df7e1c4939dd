/*
 * Looks up a contact through the Android contacts provider and builds a Contact with its id,
 * display name, number and photo. The phone-number overload builds a PhoneLookup filter URI and
 * passes the number along. The URI-only overload passes null, so the number is read from the
 * cursor's Phone.NUMBER column. Every path ends in the three-argument method, which returns null
 * when no row matches or when any exception is caught.
 */
package com.tordavik.clickcontact.tool;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import com.tordavik.clickcontact.object.Contact;

import java.io.InputStream;

public class ContactManager {
	
	private static final String LOG_TAG = "ContactManager";
	
	public static final String DEFAULT_CONTACT_PHONE = "DEFAULT_CONTACT_PHONE";
	
	public static Contact findContact(Context context, String phoneNumber) {
		// Uri.encode escapes characters such as '+' or '#' so the whole number stays one path
		// segment of the filter URI.
		Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		Logger.d(LOG_TAG, "findContact " + lookupUri.toString());
		return findContact(context, lookupUri, phoneNumber);
	}
	
	public static Contact findContact(Context context, Uri lookupUri) {
		return findContact(context, lookupUri, null);
	}
	
	public static Contact findContact(Context context, Uri lookupUri, String phoneNumber) {
		Contact contact = null;
		Cursor cursor = null;
		try {
			ContentResolver cr = context.getContentResolver();
			cursor = cr.query(lookupUri, null, null, null, null);
			// Only the first matching row is used; if the query returns a null cursor, this call
			// throws and the catch below leads to a null result.
			if (cursor.moveToFirst()) {
				int contactId = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow(PhoneLookup._ID)));
				String contactName = cursor.getString(cursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
				// A supplied number is kept as the caller wrote it instead of the provider's
				// stored format.
				String contactNumber = phoneNumber != null ? phoneNumber : cursor.getString(cursor.getColumnIndexOrThrow(Phone.NUMBER));
				contact = new Contact(contactNumber, contactName);
				contact.setContactId(contactId);

		        Uri contactUri = ContentUris.withAppendedId( Contacts.CONTENT_URI, contactId );
		        // A null stream means the contact has no photo; the contact is still returned
		        // without an image.
		        InputStream photoDataStream = Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
		        if (photoDataStream != null) {
		        	contact.setContactImage(BitmapFactory.decodeStream(photoDataStream));
		        	photoDataStream.close();
		        }
		        Logger.d(LOG_TAG, "findContact contact.getPhoneNumber()=" + contact.getPhoneNumber());
		        // Returning here still runs the finally block, so the cursor is closed on success
		        // too.
		        return contact;
			}
		} catch (Exception e) {
			// Any failure, such as a missing column or a non-numeric id, is reported and falls
			// through to the null return.
			ExceptionTools.sendExceptionInSms(context, LOG_TAG, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

        Logger.d(LOG_TAG, "findContact contact=null");
		return null;
	}

}
