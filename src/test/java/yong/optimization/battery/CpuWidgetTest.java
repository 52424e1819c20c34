/*
 * Tests CpuWidget's update and clear services through a widget made with the shadow
 * AppWidgetManager. Available memory is set to a quarter of the machine's real total, so used
 * memory starts at 75%. view reads the RemoteViews last applied to the widget, and frame turns a
 * gauge's drawable name into its step. next runs the service start that an alarm or broadcast
 * recorded. fireAlarm checks the next alarm's type and delay and then fires it.
 */
package yong.optimization.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import yong.optimization.battery.util.YongUtil;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CpuWidgetTest.WidgetHost.class)
public class CpuWidgetTest
{
	/** The home screen's part, which Robolectric leaves out: an update by provider reaches its widgets. */
	@Implements(AppWidgetManager.class)
	public static class WidgetHost extends ShadowAppWidgetManager
	{
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views)
		{
			// A provider-level update is mapped to that provider's widget ids, so it goes through
			// the id-based update that the views are read from.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	Application app = RuntimeEnvironment.getApplication();
	ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
	ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	/**
	 * This is read from the /proc/meminfo of the machine running the test, so every expected
	 * figure is derived from it rather than fixed.
	 */
	long total = YongUtil.getTotalMemory();
	int widget;

	@Before
	public void setUp()
	{
		MainActivityTest.available(am, total / 4);
		MainActivityTest.otherAppRunning(am);
		// Creating the widget is what records the CpuUpdateService start that the first test takes
		// with next.
		widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(CpuWidget.class, R.layout.cpu_widget_layout);
	}

	View view(int id)
	{
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(id);
	}

	/** The frame that a gauge shows, 0..12. */
	int frame(int id, String side)
	{
		int res = shadowOf(((BitmapDrawable) ((ImageView) view(id)).getDrawable()).getBitmap()).getCreatedFromResId();
		String name = app.getResources().getResourceEntryName(res);
		assertTrue(name, name.startsWith("ani_rotate_pointer_background_" + side + "_"));
		// The frame is the number after the last underscore; for example,
		// "ani_rotate_pointer_background_left_9" gives 9.
		return Integer.parseInt(name.substring(name.lastIndexOf('_') + 1));
	}

	/** Takes the service start that the last alarm or broadcast asked for, checks its alarm and runs it. */
	<T extends Service> ServiceController<T> next(Class<T> type, ServiceController<T> running)
	{
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), started.getComponent().getClassName());
		// A running controller is reused, so the same service instance receives each later start,
		// as a live service would.
		ServiceController<T> controller = running != null ? running : Robolectric.buildService(type, started).create();
		return controller.withIntent(started).startCommand(0, 1);
	}

	void fireAlarm(long delay)
	{
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(System.currentTimeMillis() + delay, alarm.triggerAtTime, 1000);
		alarms.fireAlarm(alarm);
	}

	@Test
	public void refreshShowsMemoryAndCpuAndRepeats()
	{
		ServiceController<CpuWidget.CpuUpdateService> update = next(CpuWidget.CpuUpdateService.class, null);
		assertEquals("75%", ((TextView) view(R.id.Mem_value)).getText().toString());
		// A 75% use gives frame 12 × 75 / 100 = 9 on the 12-step gauge.
		assertEquals(9, frame(R.id.img_pointer_back_left, "left"));
		String cpu = ((TextView) view(R.id.cpu_value)).getText().toString();
		int load = Integer.parseInt(cpu.substring(0, cpu.length() - 1));
		assertTrue(load >= 0 && load <= 100);
		// The delta of 1 allows for rounding between the shown percent and the frame.
		assertEquals(12 * load / 100, frame(R.id.img_pointer_back_right, "right"), 1);

		// The update service asks to run again 2000 ms later, and a second run picks up the new
		// memory figure.
		fireAlarm(2000);
		MainActivityTest.available(am, total / 2);
		next(CpuWidget.CpuUpdateService.class, update);
		assertEquals("50%", ((TextView) view(R.id.Mem_value)).getText().toString());
	}

	@Test
	public void tapSweepsGaugesKillsAndToastsFreedMemory()
	{
		shadowOf(app).clearStartedServices();
		view(R.id.img_pointer_back_right).performClick();
		// Idling the main looper delivers the broadcast from the tap, which records the
		// CpuClearService start.
		shadowOf(Looper.getMainLooper()).idle();
		ServiceController<CpuWidget.CpuClearService> clear = next(CpuWidget.CpuClearService.class, null);
		assertEquals("com.example.other", shadowOf(am).getBackgroundPackage());
		// the kill frees an eighth of the memory
		MainActivityTest.available(am, total / 4 + total / 8);
		StringBuilder frames = new StringBuilder().append(frame(R.id.img_pointer_back_left, "left"));
		for (int i = 0; i < 18; i++) {
			fireAlarm(50);
			next(CpuWidget.CpuClearService.class, clear);
			frames.append(',').append(frame(R.id.img_pointer_back_left, "left"));
		}
		// The first start plus 18 alarms 50 ms apart give 19 frames. The gauge rises to 12, falls
		// to 0 and rests at 12 × 62 / 100 = 7. No alarm follows the last frame.
		assertEquals("7,8,9,10,11,12,11,10,9,8,7,6,5,4,3,2,1,0,7", frames.toString());
		assertEquals("62%", ((TextView) view(R.id.Mem_value)).getText().toString());
		assertNull(alarms.peekNextScheduledAlarm());
		// The freed figure is available after the clean minus available before: 3/8 − 1/4 = 1/8 of
		// the total.
		assertEquals(Formatter.formatFileSize(app, total / 8) + " of memory freed", ShadowToast.getTextOfLatestToast());

		// nothing freed this time: one twentieth of the earlier usage is shown
		app.sendBroadcast(new Intent("yong.optimization.battery.cpuClear"));
		shadowOf(Looper.getMainLooper()).idle();
		next(CpuWidget.CpuClearService.class, clear);
		assertEquals(7, frame(R.id.img_pointer_back_left, "left"));
		for (int i = 0; i < 18; i++) {
			fireAlarm(50);
			next(CpuWidget.CpuClearService.class, clear);
		}
		long used = total - (total / 4 + total / 8);
		// Used memory is 5/8 of the total, so a 4 GiB total would show 2.5 GiB / 20 = 128 MiB as
		// freed.
		assertEquals(Formatter.formatFileSize(app, used / 20) + " of memory freed", ShadowToast.getTextOfLatestToast());
	}
}
