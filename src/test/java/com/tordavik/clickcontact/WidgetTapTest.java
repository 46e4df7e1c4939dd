/*
 * Checks what a series of taps on a drawn widget does once the tap alarm fires. setUp adds one
 * contact and draws widget 1 with its number, and afterTaps lets time pass and builds the
 * PhoneManager that the receiver started. One, two and three taps must call, open an SMS and
 * reopen configuration. A tap on another widget restarts the count, a count mapped to nothing runs
 * nothing, and with no stored number PhoneManager asks for a contact first. The trial tests move
 * the installation date either side of TRIAL_PERIOD_DURATION and, once it is expired, expect
 * TrialExpirationAlert instead of PhoneManager.
 */
package com.tordavik.clickcontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;

import com.tordavik.clickcontact.activities.PhoneManager;
import com.tordavik.clickcontact.activities.TrialExpirationAlert;
import com.tordavik.clickcontact.db.DAO;
import com.tordavik.clickcontact.object.GlobalConfiguration;
import com.tordavik.clickcontact.object.WidgetInfo;
import com.tordavik.clickcontact.object.WidgetInfo.ClicAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WidgetTapTest {

	/**
	 * A margin in milliseconds that places the installation time just inside or just past the
	 * trial.
	 */
	private static final long MINUTE = 60 * 1000;

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		HomeScreen.startPhone().addContact(1, "Grace", "555-0100", null);
		// The tap count is static: a series left open by another test must not carry over.
		PhoneManager.nbClic = 0;
		HomeScreen.drawWidget(new WidgetInfo(1, "555-0100"));
	}

	/** Lets the tap alarm fire, then starts what the widget's receiver started. */
	private Activity afterTaps() {
		// tap() advances no time, so the taps stay in one series; advancing 600 ms here lets the
		// scheduled tap alarm fire.
		HomeScreen.passTime(600);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(PhoneManager.class.getName(), started.getComponent().getClassName());
		// The started intent is handed to the built activity so that PhoneManager sees the extras
		// the receiver put in.
		return Robolectric.buildActivity(PhoneManager.class, started).setup().get();
	}

	private static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void oneTwoAndThreeTapsCallTextAndConfigure() {
		HomeScreen.tap(1, 1);
		Activity phoneManager = afterTaps();
		Intent call = nextStarted(phoneManager);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:555-0100", call.getDataString());
		// PhoneManager is expected to finish right after it starts the call.
		assertTrue(phoneManager.isFinishing());

		// The previous series ended in afterTaps, so these two taps are expected to count from
		// zero.
		HomeScreen.tap(1, 2);
		Intent sms = nextStarted(afterTaps());
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("sms:555-0100", sms.getDataString());

		HomeScreen.tap(1, 3);
		Intent configure = nextStarted(afterTaps());
		assertEquals(WidgetConfiguration.class.getName(), configure.getComponent().getClassName());
		assertEquals(1, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	@Test
	public void tapOnAnotherWidgetRestartsTheCount() {
		HomeScreen.drawWidget(new WidgetInfo(2, "555-0100"));
		HomeScreen.tap(1, 1);
		// The tap on widget 2 discards widget 1's count, so the series is one tap on widget 2 and
		// a call follows rather than an SMS.
		HomeScreen.tap(2, 1);
		Intent call = nextStarted(afterTaps());
		assertEquals(Intent.ACTION_CALL, call.getAction());
	}

	@Test
	public void countSetToNoneRunsNothing() {
		WidgetInfo widgetInfo = new WidgetInfo(3, "555-0100");
		// A single tap is mapped to no action before the widget is stored and drawn.
		widgetInfo.getActionMap().put(1, ClicAction.CLIC_ACTION_NONE);
		HomeScreen.drawWidget(widgetInfo);
		HomeScreen.tap(3, 1);
		Activity phoneManager = afterTaps();
		assertNull(nextStarted(phoneManager));
		assertTrue(phoneManager.isFinishing());
	}

	/** One tap on a widget with no contact: PhoneManager opens the picker. */
	private Activity tapWithoutContact() {
		HomeScreen.drawWidget(new WidgetInfo(4, null));
		HomeScreen.tap(4, 1);
		return afterTaps();
	}

	@Test
	public void callWithoutContactPicksThenCallsThePickedNumber() {
		Activity phoneManager = tapWithoutContact();
		Intent pick = nextStarted(phoneManager);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.getType());
		// Data row 1 resolves to the contact added in setUp, so the call must go to its number,
		// 555-0100.
		shadowOf(phoneManager).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, 1)));
		Intent call = nextStarted(phoneManager);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:555-0100", call.getDataString());
		assertTrue(phoneManager.isFinishing());
	}

	@Test
	public void pickerLeftWithoutChoiceClosesPhoneManager() {
		Activity phoneManager = tapWithoutContact();
		// A cancelled pick must start nothing and close PhoneManager.
		shadowOf(phoneManager).receiveResult(nextStarted(phoneManager), Activity.RESULT_CANCELED, null);
		assertNull(nextStarted(phoneManager));
		assertTrue(phoneManager.isFinishing());
	}

	@Test
	public void callStartsACallAndItsEndClosesTheCaller() {
		// Built without an intent, because call is static and needs only an activity to start
		// from.
		Activity phoneManager = Robolectric.buildActivity(PhoneManager.class).setup().get();
		PhoneManager.call(phoneManager, "555-0300");
		Intent call = nextStarted(phoneManager);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:555-0300", call.getDataString());
		// Only the return from the call activity finishes PhoneManager.
		shadowOf(phoneManager).receiveResult(call, Activity.RESULT_OK, null);
		assertTrue(phoneManager.isFinishing());
	}

	/**
	 * Replaces the global configuration with a configuration that is not activated and whose
	 * installation time lies millis in the past.
	 */
	private static void installedAgo(long millis) {
		DAO.getDAO(RuntimeEnvironment.getApplication())
				.updateGlobalConfiguration(new GlobalConfiguration(false, System.currentTimeMillis() - millis));
	}

	/** Taps an expired widget, checks that only the alert starts, and shows it. */
	private TrialExpirationAlert tapExpired() {
		// One minute past the trial length, so the trial has run out.
		installedAgo(WidgetConfiguration.TRIAL_PERIOD_DURATION + MINUTE);
		HomeScreen.tap(1, 1);
		HomeScreen.passTime(600);
		Intent alert = shadowOf(app).getNextStartedActivity();
		assertEquals(TrialExpirationAlert.class.getName(), alert.getComponent().getClassName());
		// The alert must be the only start: no PhoneManager may be queued behind it.
		assertNull(shadowOf(app).getNextStartedActivity());
		return Robolectric.buildActivity(TrialExpirationAlert.class, alert).setup().get();
	}

	@Test
	public void withinTheTrialATapActs() {
		// One minute inside the trial; afterTaps itself asserts that PhoneManager starts, and that
		// is all this test checks.
		installedAgo(WidgetConfiguration.TRIAL_PERIOD_DURATION - MINUTE);
		HomeScreen.tap(1, 1);
		afterTaps();
	}

	@Test
	public void afterTheTrialYesOpensTheFullVersionStorePage() {
		TrialExpirationAlert alert = tapExpired();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog's button handling passes through the main looper, so the looper is run before
		// the result is checked.
		HomeScreen.passTime(0);
		Intent store = nextStarted(alert);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.tordavik.clickcontact", store.getDataString());
		assertTrue(alert.isFinishing());
	}

	@Test
	public void afterTheTrialNoClosesTheAlert() {
		TrialExpirationAlert alert = tapExpired();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		HomeScreen.passTime(0);
		// Declining must start nothing and only close the alert.
		assertNull(nextStarted(alert));
		assertTrue(alert.isFinishing());
	}
}
