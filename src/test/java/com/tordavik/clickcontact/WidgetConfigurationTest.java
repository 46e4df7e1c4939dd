/*
 * Drives WidgetConfiguration under Robolectric. A launch with a widget id must store the default
 * tap actions for that id, start WidgetPreferences for it, schedule two alarms and keep the result
 * CANCELED. Once the preferences screen comes back, the result turns OK, carries the id and the
 * activity finishes. A launch without the id extra must finish at once and store nothing.
 */
package com.tordavik.clickcontact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import com.tordavik.clickcontact.db.DAO;
import com.tordavik.clickcontact.object.WidgetInfo;
import com.tordavik.clickcontact.object.WidgetInfo.ClicAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigurationTest {

	private ActivityController<WidgetConfiguration> configure(Intent intent) {
		// setup() runs create, start, postCreate, resume and visible, so anything onCreate starts
		// or schedules is already recorded when this returns.
		return Robolectric.buildActivity(WidgetConfiguration.class, intent).setup();
	}

	@Test
	public void newWidgetGetsDefaultSettingsThenOkWhenPreferencesReturn() {
		// Widget 9 is stored first so the later UPDATE alarm can be seen to cover every stored
		// widget, not only the new one.
		DAO.getDAO(RuntimeEnvironment.getApplication()).updateWidgetInfo(new WidgetInfo(9, null));
		Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
		WidgetConfiguration activity = configure(intent).get();
		ShadowActivity shadow = shadowOf(activity);

		Map<Integer, ClicAction> actions = DAO.getDAO(activity).getWidgetInfo(7).getActionMap();
		assertEquals(ClicAction.CLIC_ACTION_CALL, actions.get(1));
		assertEquals(ClicAction.CLIC_ACTION_SMS, actions.get(2));
		assertEquals(ClicAction.CLIC_ACTION_CONFIGURE, actions.get(3));

		Intent preferences = shadow.getNextStartedActivity();
		assertEquals(WidgetPreferences.class.getName(), preferences.getComponent().getClassName());
		assertEquals(7, preferences.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		// Both alarms exist as soon as the activity is set up; the second one, read later, holds
		// the UPDATE broadcast.
		assertEquals(2, alarms.getScheduledAlarms().size());
		// Setting up is not enough for success: OK is expected only after the preferences screen
		// returns.
		assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());

		// The preferences screen comes back cancelled, yet configuration must still answer OK, so
		// its result does not depend on how preferences ended.
		shadow.receiveResult(preferences, Activity.RESULT_CANCELED, null);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals(7, shadow.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertTrue(activity.isFinishing());
		Intent update = shadowOf(alarms.getScheduledAlarms().get(1).operation).getSavedIntent();
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
		assertEquals(CallerWidget.class.getName(), update.getComponent().getClassName());
		// The ids are expected in the order the widgets were stored, 9 before 7.
		assertArrayEquals(new int[] {9, 7}, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
	}

	@Test
	public void startWithoutExtrasJustFinishes() {
		WidgetConfiguration activity = configure(new Intent()).get();
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(DAO.getDAO(activity).getWidgetInfoList().isEmpty());
	}
}
