/*
 * Checks what CallerWidget draws on UPDATE and that a tap on its image broadcasts the button
 * action. Each test fills the contacts provider returned by HomeScreen.startPhone, draws a widget
 * through HomeScreen and compares the one-line description. A contact without a photo is shown as
 * its name with the no-photo image, a stored photo is shown as a bitmap, and a null or unmatched
 * number is shown as the app name with its icon. KeptCursorsContacts wraps the provider to prove
 * that every cursor a lookup opens is closed.
 */
package com.tordavik.clickcontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;

import com.tordavik.clickcontact.object.WidgetInfo;

import contacts.ContactsProviderStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetDrawingTest {

	private Application app;
	private ContactsProviderStub contacts;

	/** The contacts stand-in, keeping each cursor that it hands out. */
	public static class KeptCursorsContacts extends ContactsProviderStub {
		final List<Cursor> handedOut = new ArrayList<Cursor>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The call goes to the base query, so lookups get the same answers as from the plain
			// provider and only the recording is added.
			Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
			handedOut.add(cursor);
			return cursor;
		}
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		contacts = HomeScreen.startPhone();
	}

	/** Stores the widget's number, then has the host send UPDATE for it. */
	private String draw(int appWidgetId, String phoneNumber) {
		HomeScreen.drawWidget(new WidgetInfo(appWidgetId, phoneNumber));
		return HomeScreen.describeWidget(appWidgetId);
	}

	@Test
	public void updateDrawsTheContactAndATapSendsTheButtonAction() {
		contacts.addContact(1, "Grace", "555-0100", null);
		assertEquals("\"Grace\" with the no-photo image", draw(8, "555-0100"));

		HomeScreen.tap(8, 1);
		// getBroadcastIntents keeps every broadcast sent so far, including the UPDATE from
		// drawWidget, so the tap's intent is expected to be the last one.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent tap = sent.get(sent.size() - 1);
		assertEquals(WidgetService.ACTION_WIDGET_BUTTON, tap.getAction());
		assertEquals(8, tap.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	@Test
	public void contactPhotoIsShown() {
		Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Encoding to PNG gives the bytes that the provider stores and returns in the photo
		// column.
		photo.compress(Bitmap.CompressFormat.PNG, 100, png);
		contacts.addContact(2, "Alan", "555-0200", png.toByteArray());
		assertEquals("\"Alan\" with the contact photo", draw(9, "555-0200"));
	}

	@Test
	public void withoutContactTheAppNameAndIconAreShown() {
		assertEquals("\"Contact Widget Lite\" with the app icon", draw(10, null));
		// A number that matches no stored contact must be drawn just like a missing number.
		assertEquals("\"Contact Widget Lite\" with the app icon", draw(11, "555-0999"));
	}

	@Test
	public void eachLookupClosesItsCursor() {
		// This registers a second provider on the contacts authority after the one from setUp, so
		// that the widgets' lookups reach this recording subclass.
		KeptCursorsContacts kept = Robolectric.setupContentProvider(KeptCursorsContacts.class, ContactsContract.AUTHORITY);
		kept.addContact(3, "Edsger", "555-0300", null);
		assertEquals("\"Edsger\" with the no-photo image", draw(12, "555-0300"));
		// A lookup that finds nothing must close its cursor as well, not only a lookup that
		// succeeds.
		draw(13, "555-0999");
		// Without this, the loop below would pass vacuously if no query had been made.
		assertFalse(kept.handedOut.isEmpty());
		for (Cursor cursor : kept.handedOut) {
			assertTrue(cursor.isClosed());
		}
	}
}
