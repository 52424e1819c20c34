/*
 * Tests ModeSelDlg as opened from the MainActivity selectors. setUp fixes a known device state, so
 * each dialog row can be compared against a preset. The tests cover the row values and the red
 * marking of differences, the changes that OK applies, that cancel changes nothing, and that an
 * out-of-range preset index only shows its shared rows. colours condenses the row colours into one
 * letter per row, in the order of ROWS.
 */
package yong.optimization.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import yong.optimization.battery.util.YongUtil;

@RunWith(RobolectricTestRunner.class)
public class ModeSelDlgTest
{
	/**
	 * The array index is the dialog's preset index, so SELECTORS[mode] opens preset mode.
	 */
	static final int[] SELECTORS = { R.id.normal_mode_selector, R.id.supper_mode_selector, R.id.ring_mode_selector };
	static final int[] ROWS = { R.id.screen_light_status, R.id.screen_timeout_status, R.id.vibrate_status,
			R.id.communication_module_status, R.id.wlan_status, R.id.sync_status, R.id.tactile_feedback_status };

	MainActivity main;
	ContentResolver resolver;

	@Before
	public void setUp()
	{
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		resolver = main.getContentResolver();
		// The baseline is manual brightness 200, a 60 s timeout, haptic feedback, the normal
		// ringer, WLAN, sync and Bluetooth on, and airplane off.
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 200);
		Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 60000);
		Settings.System.putInt(resolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
		YongUtil.changeRingStatus(main, AudioManager.RINGER_MODE_NORMAL);
		YongUtil.changeWifiStatus(main, true);
		YongUtil.changeSyncStatus(true);
		YongUtil.changeBlueToothStatus(true);
		YongUtil.changeAirplaneStatus(main, false);
	}

	Dialog open(int mode)
	{
		// The click goes through MainActivity's selector listener, so the dialog is the one the
		// user would get.
		main.findViewById(SELECTORS[mode]).performClick();
		return ShadowDialog.getLatestDialog();
	}

	static TextView row(Dialog dialog, int id)
	{
		return (TextView) dialog.findViewById(id);
	}

	/** The colour of each row, in the order of ROWS. */
	static String colours(Dialog dialog)
	{
		StringBuilder s = new StringBuilder();
		for (int id : ROWS)
			s.append(row(dialog, id).getCurrentTextColor() == Color.RED ? 'R' : 'g');
		return s.toString();
	}

	@Test
	public void previewShowsTitleValuesAndDifferences()
	{
		Dialog dialog = open(0);
		assertTrue(dialog.isShowing());
		assertEquals("Normal", row(dialog, R.id.settingdialog_title).getText().toString());
		assertEquals("Auto", row(dialog, R.id.screen_light_status).getText().toString());
		assertEquals("30 seconds", row(dialog, R.id.screen_timeout_status).getText().toString());
		assertEquals("Off", row(dialog, R.id.wlan_status).getText().toString());
		// brightness manual, timeout 60 s, ringer normal, airplane off, WLAN, sync and feedback on
		assertEquals("RRggRRR", colours(dialog));
		assertEquals("Super saving", row(open(1), R.id.settingdialog_title).getText().toString());
		// The super-saving and alarm presets differ from the baseline in the timeout and ringer
		// rows as well. Only the alarm preset differs in the communication row too.
		assertEquals("gRRgRRR", colours(open(1)));
		assertEquals("Alarm only", row(open(2), R.id.settingdialog_title).getText().toString());
		assertEquals("gRRRRRR", colours(open(2)));
	}

	@Test
	public void applyChangesSettingsStoresModeAndMarksSelector() throws Exception
	{
		// The expected values per preset index are, in order: normal with automatic brightness and
		// 30 s, then super saving and alarm with manual brightness and 15 s.
		int[] screenMode = { 1, 0, 0 };
		int[] timeout = { 30000, 15000, 15000 };
		int[] ringer = { AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE };
		for (int mode = 0; mode < 3; mode++) {
			Dialog dialog = open(mode);
			dialog.findViewById(R.id.positiveButton).performClick();
			assertFalse(dialog.isShowing());

			assertEquals(screenMode[mode], YongUtil.getScreenMode(main));
			// Normal leaves brightness at the baseline's 200, and the other two set it to 25.
			assertEquals(mode == 0 ? 200 : 25, YongUtil.getScreenBrightness(main));
			assertEquals(timeout[mode], YongUtil.getScreenTimeOut(main));
			assertEquals(ringer[mode], YongUtil.getRingStatus(main));
			assertEquals(mode == 2, YongUtil.getAirplaneStatus(main));
			assertFalse(YongUtil.getWifiStatus(main));
			assertFalse(YongUtil.getSyncStatus());
			assertFalse(YongUtil.getBlueToothStatus());
			assertEquals(0, YongUtil.getScreenTouchFeedbackStatus(main));
			// The stored MODE is the preset index plus one.
			assertEquals(mode + 1, main.getSharedPreferences("Setting_Infos", Context.MODE_PRIVATE).getInt("MODE", 0));
			for (int i = 0; i < 3; i++)
				assertEquals(i == mode ? R.drawable.mode_now : R.drawable.mode_off, MainActivityTest.background(main.findViewById(SELECTORS[i])));
			// After apply, the device matches the preset, so a reopened dialog marks no row red.
			assertEquals("ggggggg", colours(open(mode)));
		}
	}

	@Test
	public void cancelChangesNothing()
	{
		// Cancel is tried on the alarm preset, whose apply would turn airplane on and WLAN off.
		Dialog dialog = open(2);
		dialog.findViewById(R.id.negativeButton).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(YongUtil.getAirplaneStatus(main));
		assertTrue(YongUtil.getWifiStatus(main));
		assertEquals(0, main.getSharedPreferences("Setting_Infos", Context.MODE_PRIVATE).getInt("MODE", 0));
	}

	@Test
	public void unknownModeShowsSharedRowsAndOkOnlyDismisses()
	{
		// Index 3 lies outside the three presets, so the dialog is built directly rather than from
		// a selector.
		Dialog dialog = new ModeSelDlg.Builder(main, 3).setTitle("x").create();
		dialog.show();
		// Rows that belong to a preset stay empty, while shared rows such as WLAN still show "Off"
		// in red against WLAN on.
		assertEquals("", row(dialog, R.id.screen_light_status).getText().toString());
		assertEquals("Off", row(dialog, R.id.wlan_status).getText().toString());
		assertEquals(Color.RED, row(dialog, R.id.wlan_status).getCurrentTextColor());
		dialog.findViewById(R.id.positiveButton).performClick();
		assertFalse(dialog.isShowing());
		// OK only dismisses: WLAN stays on and no MODE is stored.
		assertTrue(YongUtil.getWifiStatus(main));
		assertEquals(0, main.getSharedPreferences("Setting_Infos", Context.MODE_PRIVATE).getInt("MODE", 0));
	}
}
