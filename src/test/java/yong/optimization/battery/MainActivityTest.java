/*
 * Tests MainActivity's start and its three setting boxes. It also holds shadow helpers that the
 * other tests share: background reads the resource a background was made from, otherAppRunning
 * fakes one foreign process, and available sets the reported free memory. One test checks that a
 * stored MODE picks the highlighted selector and that both services start in order. The other
 * toggles each box and checks the stored value, its effect and that a new activity shows it.
 */
package yong.optimization.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/** The drawable resource that a view's background was made from. */
	static int background(View view)
	{
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	/** Another app's process is running, as its background processes are what a clean kills. */
	static void otherAppRunning(ActivityManager am)
	{
		// The single process, with pid 42, carries one package, so a clean kills exactly
		// "com.example.other".
		ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo("com.example.other", 42, new String[] { "com.example.other" });
		// setProcesses replaces the whole list, so this app's own process is not among those
		// returned.
		shadowOf(am).setProcesses(Collections.singletonList(other));
	}

	/** The memory that the system reports as available, in bytes. */
	static void available(ActivityManager am, long bytes)
	{
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		mi.availMem = bytes;
		// Only availMem is set, and getAvailMemory reads only that field.
		shadowOf(am).setMemoryInfo(mi);
	}

	@Test
	public void startMarksStoredModeAndStartsServices()
	{
		// A MODE of 2 should highlight only the supper selector.
		RuntimeEnvironment.getApplication().getSharedPreferences("Setting_Infos", 0).edit().putInt("MODE", 2).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals(R.drawable.mode_off, background(main.findViewById(R.id.normal_mode_selector)));
		assertEquals(R.drawable.mode_now, background(main.findViewById(R.id.supper_mode_selector)));
		assertEquals(R.drawable.mode_off, background(main.findViewById(R.id.ring_mode_selector)));
		// The two starts are asserted in onCreate's order: TopService first, then ClearServices.
		assertEquals(TopService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
		assertEquals(ClearServices.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void settingsAreStoredShownAndActedOn()
	{
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences("Setting_Infos", 0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Robolectric only records startService, so TopService is created and started directly to
		// make its dock view and receivers live.
		Robolectric.buildService(TopService.class).create().startCommand(0, 1);
		// The sticky battery broadcast is given level 50, and after it the notification under id
		// app_name is expected.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50));
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(TopService.dockViewLayout.isShown());
		assertNotNull(shadowOf(nm).getNotification(R.string.app_name));
		// Earlier starts are cleared, so the later assertion sees only the start made by the auto
		// clear box.
		shadowOf(main).clearStartedServices();

		((CheckBox) main.findViewById(R.id.dock_setting)).setChecked(false);
		// Idling delivers the remove broadcast to TopService before its dock view is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prefs.getBoolean("dock_setting", true));
		assertFalse(TopService.dockViewLayout.isShown());
		((CheckBox) main.findViewById(R.id.dock_setting)).setChecked(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(TopService.dockViewLayout.isShown());

		((CheckBox) main.findViewById(R.id.notify_setting)).setChecked(false);
		// No idle is needed here, because the preference write and the notification cancel both
		// happen synchronously in the listener.
		assertFalse(prefs.getBoolean("notify_setting", true));
		assertNull(shadowOf(nm).getNotification(R.string.app_name));

		((CheckBox) main.findViewById(R.id.auto_clear_setting)).setChecked(true);
		assertTrue(prefs.getBoolean("auto_clear_setting", false));
		assertEquals(ClearServices.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

		// A second activity reads the stored values back: dock on again, notification off and auto
		// clear on.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(((CheckBox) again.findViewById(R.id.dock_setting)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.notify_setting)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.auto_clear_setting)).isChecked());
	}
}
