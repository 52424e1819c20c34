/*
 * Exercises the background service that shows a floating dock window and an ongoing battery
 * notification. Each test arranges device state through shadows and shared preferences, then
 * starts the service with start(). It then feeds in front-task changes, battery broadcasts or
 * touch events. Results are read from the static dock view, the notification manager's shadow and
 * the started-intent queue. The dock and window manager are static and the poll thread runs beside
 * the test, so several checks wait in real time. The last test makes sure that a second start does
 * not duplicate the poll thread and that the thread ends with the service.
 */
package yong.optimization.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import yong.optimization.battery.util.YongUtil;

@RunWith(RobolectricTestRunner.class)
public class TopServiceTest
{
	/**
	 * The service shares this application, so intents it starts and receivers it registers show up
	 * on this application's shadow.
	 */
	Application app = RuntimeEnvironment.getApplication();
	NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void setUp()
	{
		// The dock is expected to be visible while a launcher is on top, and the first test relies
		// on that.
		front("com.android.launcher");
	}

	/**
	 * Replaces the whole running-task list with one task whose top activity is
	 * packageName/packageName.Main, so the service sees that package as in front.
	 */
	void front(String packageName)
	{
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".Main");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	ServiceController<TopService> start()
	{
		ServiceController<TopService> controller = Robolectric.buildService(TopService.class).create().startCommand(0, 1);
		// Runs the work the service posted to the main thread while starting, such as adding the
		// dock window.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	void battery(int level)
	{
		// The broadcast is sticky, so later receivers also get the last level. Only the "level"
		// extra is set, and idling delivers it before any assertion.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Checks up to 40 times, 100 ms apart (about four seconds in all), idling the main looper each
	 * time so visibility changes posted from another thread take effect. Returns whether the
	 * wanted state was reached.
	 */
	static boolean waitForDock(boolean shown) throws InterruptedException
	{
		for (int i = 0; i < 40 && TopService.dockViewLayout.isShown() != shown; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return TopService.dockViewLayout.isShown() == shown;
	}

	int dockIcon(int id)
	{
		return MainActivityTest.background(TopService.dockViewLayout.findViewById(id));
	}

	@Test
	public void dockFollowsTheFrontTask() throws Exception
	{
		start();
		assertTrue(TopService.dockViewLayout.isShown());
		assertEquals(R.drawable.statusbar_phone_on, dockIcon(R.id.dockview_phone));
		assertEquals(R.drawable.statusbar_wifi_on, dockIcon(R.id.dockview_wifi));
		assertEquals(R.drawable.statusbar_mobile_off, dockIcon(R.id.dockview_gprs));
		// The service sees the change only on its next check of the front task, hence the timed
		// wait instead of a direct assertion.
		front("com.example.other");
		assertTrue(waitForDock(false));
		// With the app's own package in front the dock comes back, as it does for the launcher.
		front(app.getPackageName());
		assertTrue(waitForDock(true));
	}

	@Test
	public void dockOffAddsNoDock()
	{
		// The preference must be committed before start(), since the service reads it while
		// starting.
		app.getSharedPreferences("Setting_Infos", 0).edit().putBoolean("dock_setting", false).commit();
		start();
		assertFalse(TopService.dockViewLayout.isShown());
	}

	@Test
	public void dragSnapsToNearerSideAndTapOpensPanel()
	{
		TopService service = start().get();
		View dock = TopService.dockViewLayout.findViewById(R.id.dockview_layout);
		// The drag checks below are all measured from this default display width.
		int width = service.wm.getDefaultDisplay().getWidth();
		long t = SystemClock.uptimeMillis();
		dock.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width - 10, 100, 0));
		dock.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, width / 2 - 30, 150, 0));
		// Moving the finger from width - 10 to width/2 - 30 leaves x at width/2 - 20, ten pixels
		// right of the finger. The 50-pixel drop moves y to 50.
		assertEquals(width / 2 - 20, service.params.x);
		assertEquals(50, service.params.y);
		dock.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, width / 2 - 30, 150, 0));
		// Released left of the middle, the dock snaps to the left edge (x = 0). The next drag ends
		// right of the middle and snaps to x = width.
		assertEquals(0, service.params.x);
		dock.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 150, 0));
		dock.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, width / 2 + 30, 150, 0));
		dock.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, width / 2 + 30, 150, 0));
		assertEquals(width, service.params.x);
		// Drags must not open the panel.
		assertNull(shadowOf(app).getNextStartedActivity());

		// A press and a release at the same spot 50 ms apart count as a tap.
		dock.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 150, 0));
		dock.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 150, 0));
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(QuickToolActivity.class.getName(), opened.getComponent().getClassName());
		// The flag is checked because the panel is started from a service context, not from an
		// activity.
		assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void notificationShowsLevelTimeModeAndIcons()
	{
		YongUtil.putSharedPreIntValue(app, "MODE", 2);
		start();
		battery(50);
		Notification n = shadowOf(nm).getNotification(R.string.app_name);
		// The small icon resource is looked up by a name built from the level, so 50 maps to
		// notification50.
		assertEquals(app.getResources().getIdentifier("notification50", "drawable", app.getPackageName()), n.icon);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		View shown = n.contentView.apply(app, null);
		assertEquals("22 hours 40 minutes", ((TextView) shown.findViewById(R.id.notify_time)).getText().toString());
		assertEquals("Super saving", ((TextView) shown.findViewById(R.id.current_mode)).getText().toString());
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// After Wi-Fi is switched off, it is the connectivity broadcast that makes the service
		// redraw the dock's Wi-Fi icon.
		YongUtil.changeWifiStatus(app, false);
		app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.statusbar_wifi_off, dockIcon(R.id.dockview_wifi));
	}

	@Test
	public void notifyOffPostsNothing()
	{
		app.getSharedPreferences("Setting_Infos", 0).edit().putBoolean("notify_setting", false).commit();
		start();
		battery(80);
		assertNull(shadowOf(nm).getNotification(R.string.app_name));
	}

	@Test
	public void modeLabelForEachStoredMode()
	{
		start();
		// Mode values 0 to 3 have labels; 4 falls outside them and yields an empty label.
		String[] labels = { "User defined", "Normal", "Super saving", "Alarm only", "" };
		for (int mode = 0; mode < labels.length; mode++) {
			YongUtil.putSharedPreIntValue(app, "MODE", mode);
			// Each battery broadcast makes the service post the notification again, so it carries
			// the mode just stored. The time text at level 1 is the same for every mode.
			battery(1);
			View shown = shadowOf(nm).getNotification(R.string.app_name).contentView.apply(app, null);
			assertEquals(labels[mode], ((TextView) shown.findViewById(R.id.current_mode)).getText().toString());
			assertEquals("0 hours 27 minutes", ((TextView) shown.findViewById(R.id.notify_time)).getText().toString());
		}
	}

	@Test
	public void brightnessIconBands()
	{
		start();
		// Each row is mode, brightness and expected icon. In manual mode, 200 and up is high, 70
		// to 199 is middle and below 70 is low. Automatic mode shows the auto icon whatever the
		// level.
		int[][] cases = { { 0, 255, R.drawable.notify_screen_high }, { 0, 200, R.drawable.notify_screen_high },
				{ 0, 199, R.drawable.notify_screen_middle }, { 0, 70, R.drawable.notify_screen_middle },
				{ 0, 69, R.drawable.notify_screen_low }, { 0, 0, R.drawable.notify_screen_low },
				{ 1, 10, R.drawable.notify_screen_auto } };
		for (int[] c : cases) {
			Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, c[0]);
			Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, c[1]);
			battery(1);
			assertEquals(c[2], dockIcon(R.id.dockview_screen));
		}
	}

	@Test
	public void destroyRemovesDockAndStartsAgain()
	{
		ServiceController<TopService> controller = start();
		// Cleared so that the next started service can only come from destroy.
		shadowOf(app).clearStartedServices();
		controller.destroy();
		assertFalse(TopService.dockViewLayout.isShown());
		// The service starts itself again as it is destroyed, and no receiver for the show-float
		// action stays registered.
		assertEquals(TopService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(TopService.showFloatIntentAction)).isEmpty());
	}

	/** Threads now in TopService.run, less those in before. */
	static Set<Thread> polls(Set<Thread> before)
	{
		// Collects every thread with a TopService.run frame in its stack; removing those in before
		// ignores threads left over from earlier tests in the same JVM.
		Set<Thread> threads = new HashSet<>();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement frame : e.getValue())
				if (frame.getClassName().equals(TopService.class.getName()) && frame.getMethodName().equals("run"))
					threads.add(e.getKey());
		threads.removeAll(before);
		return threads;
	}

	@Test
	public void startAgainKeepsOneDockAndOnePollThatEndWithTheService() throws Exception
	{
		// Records the threads already polling before this test so that only new ones count.
		Set<Thread> before = polls(Collections.<Thread>emptySet());
		ServiceController<TopService> controller = start();
		// A second start command must not add a second dock window or a second polling thread.
		controller.startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowWindowManagerImpl windows = Shadow.extract(TopService.wm);
		assertEquals(1, windows.getViews().size());
		// Gives the poll thread time to start before the stacks are sampled.
		Thread.sleep(200);
		Set<Thread> polls = polls(before);
		assertEquals(1, polls.size());
		controller.destroy();
		assertTrue(windows.getViews().isEmpty());
		Thread poll = polls.iterator().next();
		// Waits up to three seconds for the poll thread to stop after the service is destroyed.
		poll.join(3000);
		assertFalse(poll.isAlive());
	}
}
