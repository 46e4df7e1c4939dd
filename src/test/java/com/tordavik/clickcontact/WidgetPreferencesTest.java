/*
 * Exercises WidgetPreferences for one stored widget, id 3, with one contact in the provider;
 * open() stores the widget's number and then launches the screen for it. The tests cover each
 * preference's enabled state and summary, picking a contact through ACTION_PICK, a cancelled pick,
 * unticking the contact checkbox, a stored number that no longer resolves and a changed tap
 * action. Each test ends with onBackPressed, because that is the point at which the settings are
 * expected in the DAO.
 */
package com.tordavik.clickcontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.ContactsContract;

import com.tordavik.clickcontact.db.DAO;
import com.tordavik.clickcontact.object.WidgetInfo;
import com.tordavik.clickcontact.object.WidgetInfo.ClicAction;

import contacts.ContactsProviderStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetPreferencesTest {

	private static final int WIDGET_ID = 3;
	private DAO dao;
	private ContactsProviderStub contacts;

	@Before
	public void setUp() {
		contacts = HomeScreen.startPhone();
		// Contact id 4 is also the data row id returned by the picker below, since the provider
		// answers data/<id> by contact id.
		contacts.addContact(4, "Grace", "555-0100", null);
		dao = DAO.getDAO(RuntimeEnvironment.getApplication());
	}

	private WidgetPreferences open(String phoneNumber) {
		dao.updateWidgetInfo(new WidgetInfo(WIDGET_ID, phoneNumber));
		Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET_ID);
		return Robolectric.buildActivity(WidgetPreferences.class, intent).setup().get();
	}

	private static void click(WidgetPreferences preferences, String key) {
		// performClick with the screen runs the same handling as a user's tap: a checkbox toggles
		// and then the click listener runs.
		preferences.findPreference(key).performClick(preferences.getPreferenceScreen());
	}

	private static String contactSummary(WidgetPreferences preferences) {
		return preferences.findPreference("contact_to_call").getSummary().toString();
	}

	@Test
	public void pickedContactIsShownAndSavedOnBack() {
		WidgetPreferences preferences = open(null);
		// With no contact, the three-tap action is expected to be disabled while the two-tap one
		// stays enabled, and the contact row stays disabled until the checkbox is ticked.
		assertFalse(preferences.findPreference("widget_action_3").isEnabled());
		assertTrue(preferences.findPreference("widget_action_2").isEnabled());
		assertFalse(preferences.findPreference("contact_to_call").isEnabled());
		assertEquals("No contact selected", contactSummary(preferences));

		// The order matters: ticking the checkbox is what enables the contact row, and only then
		// does the click on that row start the picker.
		click(preferences, "contact_checkbox");
		click(preferences, "contact_to_call");
		Intent pick = shadowOf(preferences).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.getType());
		// The picker answers with a data URI whose last segment, 4, the provider maps to the
		// stored contact.
		shadowOf(preferences).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, 4)));
		// The summary shows the number followed by the contact name in parentheses.
		assertEquals("555-0100 (Grace)", contactSummary(preferences));

		// The DAO is read only after back, the point at which the screen is expected to save the
		// picked number.
		preferences.onBackPressed();
		assertTrue(preferences.isFinishing());
		assertEquals("555-0100", dao.getWidgetInfo(WIDGET_ID).getPhoneNumber());
	}

	@Test
	public void cancelledPickChangesNothing() {
		contacts.addContact(5, "Alan", "555-0200", null);
		WidgetPreferences preferences = open("555-0100");
		click(preferences, "contact_to_call");
		// The result is CANCELED even though it carries a valid URI for contact 5, so it must be
		// ignored and the stored contact kept.
		shadowOf(preferences).receiveResult(shadowOf(preferences).getNextStartedActivity(), Activity.RESULT_CANCELED,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, 5)));
		assertEquals("555-0100 (Grace)", contactSummary(preferences));
	}

	@Test
	public void uncheckingClearsTheContact() {
		WidgetPreferences preferences = open("555-0100");
		CheckBoxPreference checkbox = (CheckBoxPreference) preferences.findPreference("contact_checkbox");
		assertTrue(checkbox.isChecked());
		click(preferences, "contact_checkbox");
		assertFalse(checkbox.isChecked());
		assertEquals("No contact selected", contactSummary(preferences));
		preferences.onBackPressed();
		assertNull(dao.getWidgetInfo(WIDGET_ID).getPhoneNumber());
	}

	@Test
	public void contactThatNoLongerResolvesIsDropped() {
		// 555-0199 matches no stored contact, so the screen drops it on opening and saves null on
		// back.
		WidgetPreferences preferences = open("555-0199");
		assertEquals("No contact selected", contactSummary(preferences));
		preferences.onBackPressed();
		assertNull(dao.getWidgetInfo(WIDGET_ID).getPhoneNumber());
	}

	@Test
	public void chosenActionsAreStoredAndReadBack() {
		WidgetPreferences preferences = open(null);
		Preference twoTaps = preferences.findPreference("widget_action_2");
		// Calls the change listener directly with the enum constant's name, the value the list
		// would pass; the summary then becomes the label for that action.
		twoTaps.getOnPreferenceChangeListener().onPreferenceChange(twoTaps, ClicAction.CLIC_ACTION_NONE.name());
		assertEquals("Nothing", twoTaps.getSummary().toString());
		preferences.onBackPressed();
		WidgetInfo stored = dao.getWidgetInfo(WIDGET_ID);
		// The counts that were not changed keep their defaults: one tap calls and three taps
		// configure.
		assertEquals(ClicAction.CLIC_ACTION_CALL, stored.getActionMap().get(1));
		assertEquals(ClicAction.CLIC_ACTION_NONE, stored.getActionMap().get(2));
		assertEquals(ClicAction.CLIC_ACTION_CONFIGURE, stored.getActionMap().get(3));
	}
}
