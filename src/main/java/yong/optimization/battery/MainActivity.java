/*
 * Builds the launcher screen from the private "Setting_Infos" preferences, which the services also
 * read. Each preset selector opens a ModeSelDlg for preset index 0, 1 or 2. Each check box shows a
 * stored boolean and, through one shared listener, writes it back and acts on the change. Every
 * onCreate highlights the selector of the stored MODE and starts TopService and ClearServices.
 */
package yong.optimization.battery;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * The launcher screen: the three preset selectors and the settings that the services read.
 */
public class MainActivity extends Activity implements CompoundButton.OnCheckedChangeListener
{
	private SharedPreferences settings;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// This must be opened before setSettingBox and SetSecondTabView read from it below.
		settings = getSharedPreferences("Setting_Infos", MODE_PRIVATE);

		// The preset index runs 0..2, while the MODE that SetSecondTabView compares runs 1..3, one
		// higher.
		setModeSelector(R.id.normal_mode_selector, 0, R.string.normal_mode_name);
		setModeSelector(R.id.supper_mode_selector, 1, R.string.supper_mode_name);
		setModeSelector(R.id.ring_mode_selector, 2, R.string.alarm_mode_name);
		// The defaults apply only while a key is absent: dock and notification are on, and auto
		// clear is off.
		setSettingBox(R.id.dock_setting, "dock_setting", true);
		setSettingBox(R.id.notify_setting, "notify_setting", true);
		setSettingBox(R.id.auto_clear_setting, "auto_clear_setting", false);
		SetSecondTabView();

		startService(new Intent(this, TopService.class));
		startService(new Intent(this, ClearServices.class));
	}

	private void setModeSelector(int id, final int dlg_mode, final int title)
	{
		findViewById(id).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				new ModeSelDlg.Builder(MainActivity.this, dlg_mode).setTitle(title).create().show();
			}
		});
	}

	private void setSettingBox(int id, String key, boolean defValue)
	{
		CheckBox box = (CheckBox) findViewById(id);
		// The tag carries the preference key, so one listener can store any box; the view id then
		// chooses the side effect.
		box.setTag(key);
		box.setChecked(settings.getBoolean(key, defValue));
		// The listener is added after setChecked, so restoring the stored value writes nothing and
		// sends no broadcast.
		box.setOnCheckedChangeListener(this);
	}

	public void onCheckedChanged(CompoundButton box, boolean isChecked)
	{
		// commit stores the value synchronously, before the side effect below runs.
		settings.edit().putBoolean((String) box.getTag(), isChecked).commit();
		switch (box.getId()) {
			case R.id.dock_setting:
				sendBroadcast(new Intent(isChecked ? TopService.showFloatIntentAction : TopService.removeFloatIntentAction));
				break;
			case R.id.notify_setting:
				// Only switching off acts here, by cancelling the notification under id app_name;
				// switching on posts nothing.
				if (!isChecked)
					((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(R.string.app_name);
				break;
			case R.id.auto_clear_setting:
				// ClearServices stops itself at its next alarm once the setting is off.
				if (isChecked)
					startService(new Intent(this, ClearServices.class));
				break;
		}
	}

	/** Marks the selector of the stored MODE (1 normal, 2 supper, 3 ring) and clears the others. */
	public void SetSecondTabView()
	{
		// A missing MODE reads as 0, which matches no selector, so all three show mode_off.
		int mode = settings.getInt("MODE", 0);
		findViewById(R.id.normal_mode_selector).setBackgroundResource(mode == 1 ? R.drawable.mode_now : R.drawable.mode_off);
		findViewById(R.id.supper_mode_selector).setBackgroundResource(mode == 2 ? R.drawable.mode_now : R.drawable.mode_off);
		findViewById(R.id.ring_mode_selector).setBackgroundResource(mode == 3 ? R.drawable.mode_now : R.drawable.mode_off);
	}
}
