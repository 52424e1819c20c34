/*
 * Checks both outcomes of one ClearServices start. With auto_clear_setting on, it kills the other
 * app's background processes, stays running and schedules an RTC_WAKEUP alarm ten minutes ahead,
 * whose firing starts it again. With the setting absent it stops itself, schedules nothing and
 * kills nothing.
 */
package yong.optimization.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ClearServicesTest
{
	/**
	 * JUnit builds a new instance for each test, so each test gets these fields fresh.
	 */
	Application app = RuntimeEnvironment.getApplication();
	ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
	ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	Intent start = new Intent(app, ClearServices.class);

	@Test
	public void autoClearKillsAndComesBackIn10Minutes()
	{
		app.getSharedPreferences("Setting_Infos", 0).edit().putBoolean("auto_clear_setting", true).commit();
		MainActivityTest.otherAppRunning(am);
		ServiceController<ClearServices> controller = Robolectric.buildService(ClearServices.class, start).create().startCommand(0, 1);

		assertEquals("com.example.other", shadowOf(am).getBackgroundPackage());
		assertFalse(shadowOf(controller.get()).isStoppedBySelf());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// 600000 ms is ten minutes, and the 1000 ms delta allows for time passing while the test
		// runs.
		assertEquals(System.currentTimeMillis() + 600000, alarm.triggerAtTime, 1000);
		alarms.fireAlarm(alarm);
		// Firing the alarm sends its pending intent, which records a new start of ClearServices.
		assertEquals(ClearServices.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void settingOffStopsWithoutAlarm()
	{
		// No preference is written here, so auto_clear_setting reads as its default, false.
		ServiceController<ClearServices> controller = Robolectric.buildService(ClearServices.class, start).create().startCommand(0, 1);
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		assertNull(alarms.peekNextScheduledAlarm());
		// A null background package means killBackgroundProcesses was never called.
		assertNull(shadowOf(am).getBackgroundPackage());
	}
}
