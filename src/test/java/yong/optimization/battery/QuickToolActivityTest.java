/*
 * Drives the quick-tool panel activity under Robolectric and checks that each toggle changes the
 * device setting it controls, its icon and label, and the toast it shows. setUp fixes a known
 * starting state before the activity is created: a quarter of memory free, automatic brightness,
 * normal ringer and Wi-Fi on. That way every test begins from the same icons. Helpers in
 * MainActivityTest prepare memory and read a view's background resource. Tests tap views by id,
 * then read state back through YongUtil and the Robolectric shadows.
 */
package yong.optimization.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioManager;
import android.provider.Settings;
import android.text.format.Formatter;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import yong.optimization.battery.util.YongUtil;

@RunWith(RobolectricTestRunner.class)
public class QuickToolActivityTest
{
	ActivityController<QuickToolActivity> controller;
	QuickToolActivity panel;
	ActivityManager am;
	/**
	 * Read once per test instance, and every memory expectation below is a fraction of it: a
	 * quarter free gives 75% used.
	 */
	long total = YongUtil.getTotalMemory();

	@Before
	public void setUp()
	{
		controller = Robolectric.buildActivity(QuickToolActivity.class);
		Context app = controller.get().getApplicationContext();
		am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// Must run before setup() so that the panel's first memory reading sees the prepared
		// figure.
		MainActivityTest.available(am, total / 4);
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
		YongUtil.changeRingStatus(app, AudioManager.RINGER_MODE_NORMAL);
		YongUtil.changeWifiStatus(app, true);
		// The activity is created last so that onCreate and onResume read the state prepared
		// above.
		panel = controller.setup().get();
	}

	/**
	 * Returns the background drawable resource id of the view, as read by the shared helper, so
	 * icons can be compared with R.drawable constants.
	 */
	int icon(int id)
	{
		return MainActivityTest.background(panel.findViewById(id));
	}

	TextView text(int id)
	{
		return (TextView) panel.findViewById(id);
	}

	void tap(int id)
	{
		panel.findViewById(id).performClick();
	}

	@Test
	public void openShowsStatesAndMemory()
	{
		assertEquals(R.drawable.settings_wifi_on, icon(R.id.icon_1));
		assertEquals(Color.GREEN, text(R.id.tv1).getCurrentTextColor());
		assertEquals(R.drawable.settings_mobile_off, icon(R.id.icon_2));
		assertEquals(Color.GRAY, text(R.id.tv2).getCurrentTextColor());
		assertEquals(R.drawable.settings_screen_auto, icon(R.id.icon_3));
		assertEquals(R.drawable.settings_ring_on, icon(R.id.icon_4));
		assertEquals(R.drawable.settings_airplan_off, icon(R.id.icon_9));
		// With a quarter free, used memory is total - total/4, so the label reads 75% and the bar
		// shows 75.
		assertEquals("75%", text(R.id.usage_mem_percent).getText().toString());
		assertEquals(Formatter.formatFileSize(panel, (long) (total - total / 4)), text(R.id.usage_mem).getText().toString());
		assertEquals(75, ((ProgressBar) panel.findViewById(R.id.progressBar)).getProgress());
		// Runs through pause and resume to exercise the refresh path; the test passes as long as
		// this does not throw.
		controller.pause().resume();
	}

	@Test
	public void togglesFlipStateToastAndRedraw()
	{
		// Taps run in order and each check reads the latest toast, so moving a tap changes which
		// toast is compared.
		tap(R.id.layout_btn1);
		assertEquals(false, YongUtil.getWifiStatus(panel));
		assertEquals("WLAN off", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.settings_wifi_off, icon(R.id.icon_1));
		tap(R.id.layout_btn2);
		assertEquals(true, YongUtil.getGprsStatus(panel));
		assertEquals(R.drawable.settings_mobile_on, icon(R.id.icon_2));
		// setUp does not fix the Bluetooth and sync states, so they are captured first, and the
		// checks only require that each tap inverts them.
		boolean bluetooth = YongUtil.getBlueToothStatus(), sync = YongUtil.getSyncStatus();
		tap(R.id.layout_btn5);
		tap(R.id.layout_btn6);
		assertEquals(!bluetooth, YongUtil.getBlueToothStatus());
		assertEquals(!sync, YongUtil.getSyncStatus());
		assertEquals(sync ? R.drawable.settings_sync_off : R.drawable.settings_sync_on, icon(R.id.icon_6));
		tap(R.id.layout_btn8);
		assertEquals(true, YongUtil.getRotationStatus(panel));
		assertEquals("Auto-rotate on", ShadowToast.getTextOfLatestToast());
		tap(R.id.layout_btn9);
		assertEquals(true, YongUtil.getAirplaneStatus(panel));
		assertEquals(R.drawable.settings_airplan_on, icon(R.id.icon_9));
		// Index 0 holds only because this test sends no earlier broadcast.
		assertEquals("android.intent.action.AIRPLANE_MODE", shadowOf(panel.getApplication()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void brightnessStepsThroughBandsThenAuto()
	{
		// setUp leaves brightness in automatic mode, so the first tap switches to manual at 25.
		// The fourth tap returns to automatic and leaves the last manual value of 255 in place.
		int[] brightness = { 25, 130, 255, 255 };
		int[] icons = { R.drawable.settings_screen_low, R.drawable.settings_screen_mid, R.drawable.settings_screen_high, R.drawable.settings_screen_auto };
		String[] toasts = { "Brightness 10%", "Brightness 50%", "Brightness 100%", "Brightness auto" };
		for (int i = 0; i < 4; i++) {
			tap(R.id.layout_btn3);
			assertEquals(i == 3 ? 1 : 0, YongUtil.getScreenMode(panel));
			assertEquals(brightness[i], YongUtil.getScreenBrightness(panel));
			assertEquals(icons[i], icon(R.id.icon_3));
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void ringerCyclesSilentVibrateNormal()
	{
		int[] modes = { AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_NORMAL };
		int[] icons = { R.drawable.settings_ring_off, R.drawable.settings_vibrate_on, R.drawable.settings_ring_on };
		// Silent and normal both show the "Ring" label; only the icon tells them apart.
		String[] labels = { "Ring", "Vibrate", "Ring" };
		String[] toasts = { "Ringer silent", "Ringer vibrate", "Ringer normal" };
		// Starting from normal, three taps complete one full cycle and end back at normal.
		for (int i = 0; i < 3; i++) {
			tap(R.id.layout_btn4);
			assertEquals(modes[i], YongUtil.getRingStatus(panel));
			assertEquals(icons[i], icon(R.id.icon_4));
			assertEquals(labels[i], text(R.id.tv4).getText().toString());
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void gpsOpensLocationSettingsAndFollowsRealState()
	{
		assertEquals(R.drawable.settings_gps_on, icon(R.id.icon_7));
		// The GPS button only opens the system location settings. The icon changes only after the
		// provider is switched off and the activity resumes.
		tap(R.id.layout_btn7);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(panel).getNextStartedActivity().getAction());
		shadowOf((LocationManager) panel.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		controller.pause().resume();
		assertEquals(R.drawable.settings_gps_off, icon(R.id.icon_7));
	}

	@Test
	public void clearKillsOthersAndBarClimbsThenFallsToNewPercent() throws Exception
	{
		MainActivityTest.otherAppRunning(am);
		MainActivityTest.available(am, total / 2);
		tap(R.id.clear_btn);
		// The shadow records the last package passed to killBackgroundProcesses, so this shows the
		// other app was killed rather than the panel's own package.
		assertEquals("com.example.other", shadowOf(am).getBackgroundPackage());
		// The label jumps straight to the new figure of half free, while the bar is expected to
		// animate.
		assertEquals("50%", text(R.id.usage_mem_percent).getText().toString());

		ProgressBar bar = (ProgressBar) panel.findViewById(R.id.progressBar);
		int highest = 0;
		long end = System.currentTimeMillis() + 5000;
		// Samples the bar about every millisecond for up to five seconds of real time and keeps
		// its peak. It stops early once the peak has reached 99 and the bar is back at 50.
		while (System.currentTimeMillis() < end && !(highest >= 99 && bar.getProgress() == 50)) {
			highest = Math.max(highest, bar.getProgress());
			Thread.sleep(1);
		}
		// The short pause confirms that the bar stays at 50 instead of only passing through it.
		Thread.sleep(100);
		assertTrue(highest >= 99);
		assertEquals(50, bar.getProgress());
	}

	@Test
	public void backgroundAndCancelClosePanel()
	{
		tap(R.id.switch_background);
		assertTrue(panel.isFinishing());
		// A second instance is needed because the first one is already finishing.
		QuickToolActivity other = Robolectric.buildActivity(QuickToolActivity.class).setup().get();
		other.findViewById(R.id.cancle_btn).performClick();
		assertTrue(other.isFinishing());
	}
}
