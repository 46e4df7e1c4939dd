/*
 * Checks what happens after a widget is removed. setUp places widgets 5 and 6 through HomeScreen,
 * sends the host's DELETED broadcast for 5 and runs the looper, so each test starts with only 6
 * still stored. One test expects the settings to leave with the widget, another taps the removed
 * widget and expects the receiver's failure to arrive as an SMS draft from ExceptionTools, and the
 * last checks that a report with nothing to receive it is swallowed.
 */
package com.tordavik.clickcontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.tordavik.clickcontact.activities.PhoneManager;
import com.tordavik.clickcontact.db.DAO;
import com.tordavik.clickcontact.object.WidgetInfo;
import com.tordavik.clickcontact.tool.ExceptionTools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallerWidgetTest {

	private Application app;
	private DAO dao;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		dao = DAO.getDAO(app);
		HomeScreen.startPhone();
		// nbClic is static and outlives each test, so a count left over from another test is
		// cleared before any tap.
		PhoneManager.nbClic = 0;
		HomeScreen.drawWidget(new WidgetInfo(5, null));
		HomeScreen.drawWidget(new WidgetInfo(6, null));
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5));
		// Runs the main looper so the DELETED broadcast is delivered before any test reads the
		// database.
		HomeScreen.passTime(0);
	}

	@Test
	public void removedWidgetLosesItsSettingsAndOthersKeepTheirs() {
		assertNull(dao.getWidgetInfo(5));
		assertNotNull(dao.getWidgetInfo(6));
	}

	@Test
	public void errorInTheReceiverIsReportedBySms() {
		// The removed widget has no stored settings left, so its tap fails inside onReceive.
		HomeScreen.tap(5, 1);
		Intent report = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, report.getAction());
		assertEquals("smsto:", report.getDataString());
		String body = report.getStringExtra("sms_body");
		// The body begins with the receiver's log tag, and the stack trace text after it must name
		// the NullPointerException.
		assertTrue(body, body.startsWith("CallerWidget") && body.contains("NullPointerException"));
		assertTrue((report.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void reportWithoutMessagingAppDoesNotThrow() {
		// With activity checks on, Robolectric throws when no activity resolves the intent, as on
		// a device without a messaging app; sendExceptionInSms must catch that and record no
		// start.
		shadowOf(app).checkActivities(true);
		ExceptionTools.sendExceptionInSms(app, "CallerWidgetTest", new IllegalStateException());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
