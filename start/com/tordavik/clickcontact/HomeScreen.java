/*
 * Acts as the home screen and the device around the app under Robolectric, with static helpers
 * that the tests share. startPhone must come first: it registers the contacts provider and lets
 * alarms fire. After that, passTime both advances the main looper and runs every WidgetService
 * start the app asked for, since Robolectric only records those starts. drawWidget, tap and
 * describeWidget drive and read the views the shadow widget manager keeps for an id, and configure
 * walks WidgetConfiguration into WidgetPreferences and back.
 */
package com.tordavik.clickcontact;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordavik.clickcontact.db.DAO;
import com.tordavik.clickcontact.object.WidgetInfo;
import com.tordavik.clickcontactlite.R;

import contacts.ContactsProviderStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

/**
 * The start: runs the app under Robolectric the way a home screen does. It puts the contact given
 * with -Dcontact.name and -Dcontact.number in the contacts stand-in, places one widget, runs its
 * configuration (picking that contact, then back), lets the host deliver the scheduled broadcasts
 * and start WidgetService, and prints what the widget shows and the settings stored for it.
 * Its static methods are the host's part, which the tests use as well.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {

	/**
	 * Also used as the data row id in the picker result, because the provider looks data rows up
	 * by contact id.
	 */
	public static final long CONTACT_ID = 1;

	/** Registers the contacts stand-in and lets alarms fire as the clock advances. */
	public static ContactsProviderStub startPhone() {
		// Without auto-schedule, alarms set through the shadow alarm manager are only recorded and
		// do not fire as the looper's clock advances.
		ShadowAlarmManager.setAutoSchedule(true);
		// Returns the registered provider instance so that callers can add contacts to it.
		return Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
	}

	/** Places a widget bound to CallerWidget, as a home screen does before configuring it. */
	public static void placeWidget(int appWidgetId) {
		Application app = RuntimeEnvironment.getApplication();
		// Binding the id to CallerWidget lets the shadow manager show later updates for this id,
		// which getViewFor then returns.
		shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(appWidgetId, new ComponentName(app, CallerWidget.class));
	}

	/** Lets time pass: alarms fire, broadcasts are delivered, and WidgetService runs each start. */
	public static void passTime(long millis) {
		// Advances the paused main looper's clock by millis and runs everything that falls due,
		// including alarms and broadcasts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		Intent started;
		// Keeps going until the queue is empty, so service starts requested while earlier ones run
		// are handled as well.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// Each start gets a new service instance, which is created and then given one command
			// with flags 0 and start id 1.
			Robolectric.buildService(WidgetService.class, started).create().startCommand(0, 1);
		}
	}

	/** Places a widget with the given settings and has the host send UPDATE for it. */
	public static void drawWidget(WidgetInfo widgetInfo) {
		Application app = RuntimeEnvironment.getApplication();
		placeWidget(widgetInfo.getWidgetId());
		// The settings go into the DAO before the UPDATE broadcast is sent, so that the drawing
		// can find them.
		DAO.getDAO(app).updateWidgetInfo(widgetInfo);
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetInfo.getWidgetId()}));
		// Delivers the UPDATE and runs any service it starts before returning.
		passTime(0);
	}

	/** Taps the widget's image the given number of times in quick succession. */
	public static void tap(int appWidgetId, int times) {
		View widget = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(appWidgetId);
		for (int i = 0; i < times; i++) {
			// The click fires the PendingIntent that the widget set on its image view.
			widget.findViewById(R.id.contact_img).performClick();
			// Only queued work runs between clicks and no time passes, so all the clicks fall in
			// one series.
			passTime(0);
		}
	}

	/** Runs a new widget's configuration: ticks "call a contact", picks the given contact, then back. */
	public static WidgetConfiguration configure(int appWidgetId, Uri pickedContact) {
		// The same action and extra a home screen sends when it asks the app to configure a new
		// widget.
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		WidgetConfiguration configuration = Robolectric.buildActivity(WidgetConfiguration.class, intent).setup().get();
		ShadowActivity configurationShadow = shadowOf(configuration);
		// WidgetConfiguration is expected to have started WidgetPreferences during setup.
		Intent preferencesIntent = configurationShadow.getNextStartedActivity();
		WidgetPreferences preferences = Robolectric.buildActivity(WidgetPreferences.class, preferencesIntent).setup().get();
		// The checkbox comes first because the contact row is enabled only once it is ticked.
		preferences.findPreference("contact_checkbox").performClick(preferences.getPreferenceScreen());
		preferences.findPreference("contact_to_call").performClick(preferences.getPreferenceScreen());
		Intent pick = shadowOf(preferences).getNextStartedActivity();
		shadowOf(preferences).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(pickedContact));
		preferences.onBackPressed();
		// Passes the preferences screen's own result code back, which lets the configuration
		// activity finish.
		configurationShadow.receiveResult(preferencesIntent, shadowOf(preferences).getResultCode(), null);
		return configuration;
	}

	/** Describes what the widget shows: its text and which image. */
	public static String describeWidget(int appWidgetId) {
		View widget = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(appWidgetId);
		TextView text = widget.findViewById(R.id.call_text);
		Drawable image = ((ImageView) widget.findViewById(R.id.contact_img)).getDrawable();
		String imageName;
		// A missing image counts as resource 0, so it falls through to the last branch.
		int resourceId = image == null ? 0 : shadowOf(image).getCreatedFromResId();
		if (resourceId == R.drawable.main_icon) {
			imageName = "app icon";
		} else if (resourceId == R.drawable.contact_no_photo) {
			imageName = "no-photo image";
		} else if (image instanceof BitmapDrawable) {
			imageName = "contact photo";
		} else {
			imageName = "no image";
		}
		return "\"" + text.getText() + "\" with the " + imageName;
	}

	@Test
	public void run() {
		// The defaults apply when the system properties are not given.
		String name = System.getProperty("contact.name", "Ada Lovelace");
		String number = System.getProperty("contact.number", "+44 20 7946 0000");
		startPhone().addContact(CONTACT_ID, name, number, null);
		int appWidgetId = 1;
		placeWidget(appWidgetId);
		WidgetConfiguration configuration = configure(appWidgetId,
				ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, CONTACT_ID));
		// One second lets the alarms scheduled by configuration fire and the widget redraw before
		// it is described.
		passTime(1000);

		WidgetInfo stored = DAO.getDAO(configuration).getWidgetInfo(appWidgetId);
		System.out.println("Configuration result: " + (shadowOf(configuration).getResultCode() == Activity.RESULT_OK ? "OK" : "CANCELED"));
		System.out.println("Widget " + appWidgetId + " shows " + describeWidget(appWidgetId));
		System.out.println("Stored settings: number " + stored.getPhoneNumber() + ", actions " + stored.getActionMap());
	}
}
