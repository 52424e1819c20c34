/*
 * Static helpers that read and change device state for the presets, widget and dock. Memory and
 * CPU figures come from the kernel files /proc/meminfo and /proc/stat through readFirstLine.
 * Everything else wraps a system service or a Settings.System or Settings.Global value, with a get
 * paired to a change for each state. MODE is stored in the same "Setting_Infos" file that
 * MainActivity reads.
 */
package yong.optimization.battery.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import yong.optimization.battery.R;

/**
 * Reads and changes the system states that the presets, the quick tool panel, the dock and the
 * widget show.
 */
public class YongUtil
{
	/** Total RAM in bytes, from the kernel's MemTotal line (kB). */
	public static long getTotalMemory()
	{
		// Example: "MemTotal:  2048000 kB" keeps only its digits, 2048000, and times 1024 gives
		// 2097152000 bytes.
		String line = readFirstLine("/proc/meminfo", "MemTotal:");
		// replaceAll drops every non-digit and joins the digits that remain, which works because
		// the line holds one number.
		return Long.parseLong(line.replaceAll("\\D+", "")) * 1024;
	}

	public static long getAvailMemory(Context context)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		// The system reports this figure in bytes, the same unit as getTotalMemory, so the two can
		// be compared.
		return mi.availMem;
	}

	/** CPU load in percent, from two reads of the kernel's cpu counters 360 ms apart. */
	public static float readCpuUsage()
	{
		long[] first = readCpuTimes();
		try {
			// The caller is blocked for the whole gap. An interrupt is only printed, and the
			// second read then comes early over a shorter interval.
			Thread.sleep(360);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		long[] second = readCpuTimes();
		// total is the change in all jiffies, and the busy share is total minus the idle change.
		// Example: total 100, idle 60 gives 100 × 40 / 100 = 40%. A zero total gives NaN, because
		// the division is in float.
		long total = second[0] - first[0];
		return 100f * (total - (second[1] - first[1])) / total;
	}

	/** Returns {all jiffies, idle and iowait jiffies} of /proc/stat's cpu line. */
	private static long[] readCpuTimes()
	{
		// times[0] gathers every column, and times[1] gathers only the idle ones.
		long[] times = new long[2];
		String line = readFirstLine("/proc/stat", "cpu ");
		// fields[0] is the "cpu" label, so the loop starts at 1. In the kernel's column order
		// (user, nice, system, idle, iowait, ...), indexes 4 and 5 are idle and iowait.
		String[] fields = line.trim().split("\\s+");
		for (int i = 1; i < fields.length; i++) {
			long value = Long.parseLong(fields[i]);
			times[0] += value;
			if (i == 4 || i == 5)
				times[1] += value;
		}
		return times;
	}

	/**
	 * This returns the first line that starts with prefix. The trailing space in "cpu " picks the
	 * summed line rather than "cpu0". It returns null when nothing matches or the file can't be
	 * read.
	 */
	private static String readFirstLine(String path, String prefix)
	{
		try {
			BufferedReader reader = new BufferedReader(new FileReader(path));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith(prefix))
						return line;
				}
			} finally {
				// The finally block closes the reader on the early return from inside the loop
				// too.
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/** Kills the background processes of every running app but this one. */
	public static void killProcess(Context context)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		// getRunningAppProcesses can return null, and then nothing is killed.
		if (processes == null)
			return;
		for (RunningAppProcessInfo info : processes) {
			// One process can carry several packages, and each package is killed on its own. A
			// package shared by several processes is asked for more than once.
			for (String pkg : info.pkgList) {
				// This app's own package is skipped, so the caller's processes survive the clean.
				if (!pkg.equals(context.getPackageName()))
					am.killBackgroundProcesses(pkg);
			}
		}
	}

	public static void showClearMemoryToast(Context context, String size)
	{
		Toast.makeText(context, context.getString(R.string.tip_clear_memory, size), Toast.LENGTH_SHORT).show();
	}

	public static void showTipToast(Context context, int resId)
	{
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void putSharedPreIntValue(Context context, String key, int value)
	{
		// Writes go to the same file and key names that MainActivity reads, so a MODE stored here
		// shows on its selectors.
		context.getSharedPreferences("Setting_Infos", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}

	public static int getScreenMode(Context context)
	{
		// These getters fall back to defaults when a setting is unset: manual brightness mode
		// here, brightness 255, a 60000 ms timeout, rotation off and haptic feedback on.
		return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	}

	public static void changeScreenMode(Context context, int mode)
	{
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
	}

	public static int getScreenBrightness(Context context)
	{
		return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
	}

	public static void saveScreenBrightness(Context context, int brightness)
	{
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
	}

	public static void changeScreenBrightness(Context context, int brightness)
	{
		saveScreenBrightness(context, brightness);
	}

	public static int getScreenTimeOut(Context context)
	{
		return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
	}

	public static void changeScreenTimeOut(Context context, int timeout)
	{
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeout);
	}

	public static int getRingStatus(Context context)
	{
		// This returns one of the AudioManager.RINGER_MODE_* constants, and changeRingStatus
		// expects the same values.
		return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
	}

	public static void changeRingStatus(Context context, int mode)
	{
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(mode);
	}

	public static boolean getWifiStatus(Context context)
	{
		return getWifiManager(context).isWifiEnabled();
	}

	public static void changeWifiStatus(Context context, boolean enabled)
	{
		getWifiManager(context).setWifiEnabled(enabled);
	}

	private static WifiManager getWifiManager(Context context)
	{
		// The application context is used, so the WifiManager isn't tied to a short-lived activity
		// or service context.
		return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public static boolean getGprsStatus(Context context)
	{
		return getTelephonyManager(context).isDataEnabled();
	}

	public static void changeGprsStatus(Context context, boolean enabled)
	{
		getTelephonyManager(context).setDataEnabled(enabled);
	}

	private static TelephonyManager getTelephonyManager(Context context)
	{
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static boolean getAirplaneStatus(Context context)
	{
		// The value stored for this setting is 1 for on and 0 for off, and the change method below
		// writes the same.
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
	}

	/** Also sends the airplane-mode broadcast, as the system does on a change. */
	public static void changeAirplaneStatus(Context context, boolean enabled)
	{
		Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, enabled ? 1 : 0);
		Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		// The "state" extra carries the new value as a boolean.
		intent.putExtra("state", enabled);
		context.sendBroadcast(intent);
	}

	public static boolean getGpsStatus(Context context)
	{
		return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/** An app can't switch GPS itself, so this opens the system's location settings. */
	public static void changeGpsStatus(Context context)
	{
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		context.startActivity(intent);
	}

	public static boolean getBlueToothStatus()
	{
		return BluetoothAdapter.getDefaultAdapter().isEnabled();
	}

	public static void changeBlueToothStatus(boolean enabled)
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (enabled)
			adapter.enable();
		else
			adapter.disable();
	}

	public static boolean getSyncStatus()
	{
		return ContentResolver.getMasterSyncAutomatically();
	}

	public static void changeSyncStatus(boolean enabled)
	{
		ContentResolver.setMasterSyncAutomatically(enabled);
	}

	public static boolean getRotationStatus(Context context)
	{
		return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
	}

	public static void changeRotationStatus(Context context, boolean enabled)
	{
		Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
	}

	public static int getScreenTouchFeedbackStatus(Context context)
	{
		return Settings.System.getInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
	}

	/**
	 * There is no matching switch-on method, so this state can only be turned off here.
	 */
	public static void turnOffScreenTouchFeedback(Context context)
	{
		Settings.System.putInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
	}
}
