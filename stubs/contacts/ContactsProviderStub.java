/*
 * Serves contact lookups from an in-memory map.
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the phone's contacts database (the com.android.contacts provider), which
 * Robolectric lacks. It holds the contacts that a run or a test puts in, one number each, and
 * answers only what ContactManager asks: a phone-number lookup, a picked phone row
 * (data/&lt;id&gt;, whose id is the contact's) and a contact's photo. Register it with
 * Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY).
 */
public class ContactsProviderStub extends ContentProvider {

	private static final int PHONE_LOOKUP = 1;
	private static final int DATA_ROW = 2;
	private static final int CONTACT_PHOTO = 3;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ROW);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
	}

	private static class StoredContact {
		final long id;
		final String name;
		final String number;
		final byte[] photo;

		StoredContact(long id, String name, String number, byte[] photo) {
			this.id = id;
			this.name = name;
			this.number = number;
			this.photo = photo;
		}
	}

	private final Map<Long, StoredContact> contacts = new LinkedHashMap<Long, StoredContact>();

	/**
	 * Puts a contact in; photo is an encoded image (PNG, JPEG), or null for none.
	 */
	public void addContact(long id, String name, String number, byte[] photo) {
		contacts.put(id, new StoredContact(id, name, number, photo));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Projection, selection and sort order are ignored here, whereas the real contacts
		// provider honours them.
		switch (MATCHER.match(uri)) {
		case PHONE_LOOKUP:
			MatrixCursor lookup = new MatrixCursor(new String[] {PhoneLookup._ID, PhoneLookup.DISPLAY_NAME});
			String digits = digits(uri.getLastPathSegment());
			for (StoredContact contact : contacts.values()) {
				if (!digits.isEmpty() && digits.equals(digits(contact.number))) {
					lookup.addRow(new Object[] {contact.id, contact.name});
				}
			}
			return lookup;
		case DATA_ROW:
			MatrixCursor data = new MatrixCursor(new String[] {Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER});
			// The id is looked up as a contact id here, whereas the real data/<id> URI names a
			// data row id.
			StoredContact picked = contacts.get(Long.parseLong(uri.getLastPathSegment()));
			if (picked != null) {
				data.addRow(new Object[] {picked.id, picked.name, picked.number});
			}
			return data;
		case CONTACT_PHOTO:
			MatrixCursor photo = new MatrixCursor(new String[] {Contacts.Photo.PHOTO});
			StoredContact owner = contacts.get(Long.parseLong(uri.getPathSegments().get(1)));
			if (owner != null && owner.photo != null) {
				photo.addRow(new Object[] {owner.photo});
			}
			return photo;
		default:
			throw new IllegalArgumentException("Not answered by this stand-in: " + uri);
		}
	}

	private static String digits(String number) {
		return number == null ? "" : number.replaceAll("[^0-9]", "");
	}

	@Override
	public String getType(Uri uri) {
		// Null here, whereas the real provider returns a MIME type for its URIs.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read-only stand-in");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only stand-in");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only stand-in");
	}
}
