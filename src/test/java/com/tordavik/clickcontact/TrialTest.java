package com.tordavik.clickcontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import com.tordavik.clickcontact.activities.PhoneManager;
import com.tordavik.clickcontact.activities.TrialExpirationAlert;
import com.tordavik.clickcontact.db.DAO;
import com.tordavik.clickcontact.object.GlobalConfiguration;
import com.tordavik.clickcontact.object.WidgetInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TrialTest {

	private static final long MINUTE = 60 * 1000;
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		HomeScreen.startPhone().addContact(1, "Grace", "555-0100", null);
		PhoneManager.nbClic = 0;
		HomeScreen.drawWidget(new WidgetInfo(1, "555-0100"));
	}

	private static void installedAgo(long millis) {
		DAO.getDAO(RuntimeEnvironment.getApplication())
				.updateGlobalConfiguration(new GlobalConfiguration(false, System.currentTimeMillis() - millis));
	}

	/** Taps an expired widget, checks that only the alert starts, and shows it. */
	private TrialExpirationAlert tapExpired() {
		installedAgo(WidgetConfiguration.TRIAL_PERIOD_DURATION + MINUTE);
		HomeScreen.tap(1, 1);
		HomeScreen.passTime(600);
		Intent alert = shadowOf(app).getNextStartedActivity();
		assertEquals(TrialExpirationAlert.class.getName(), alert.getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedActivity());
		return Robolectric.buildActivity(TrialExpirationAlert.class, alert).setup().get();
	}

	@Test
	public void withinTheTrialATapActs() {
		installedAgo(WidgetConfiguration.TRIAL_PERIOD_DURATION - MINUTE);
		HomeScreen.tap(1, 1);
		HomeScreen.passTime(600);
		assertEquals(PhoneManager.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void afterTheTrialYesOpensTheFullVersionStorePage() {
		TrialExpirationAlert alert = tapExpired();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		HomeScreen.passTime(0);
		Intent store = shadowOf(alert).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.tordavik.clickcontact", store.getDataString());
		assertTrue(alert.isFinishing());
	}

	@Test
	public void afterTheTrialNoClosesTheAlert() {
		TrialExpirationAlert alert = tapExpired();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		HomeScreen.passTime(0);
		assertNull(shadowOf(alert).getNextStartedActivity());
		assertTrue(alert.isFinishing());
	}
}
