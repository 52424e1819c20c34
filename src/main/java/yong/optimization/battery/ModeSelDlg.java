/*
 * Builds a dialog that previews one of three power presets and applies it on confirm. The Builder
 * takes a mode number of 0, 1 or 2. create inflates the layout, sets the title, then fills each
 * row with the preset's target value, red when the device's current setting differs and gray when
 * it already matches. The positive button runs the matching change method, which marks that
 * preset's selector on MainActivity, stores the preset in the MODE preference, rewrites the device
 * settings and refreshes the activity's second tab; the negative button only dismisses. setTitle
 * must be called before create, which reads the title once.
 */
package yong.optimization.battery;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import yong.optimization.battery.util.YongUtil;

/**
 * A Dialog subclass with no behavior of its own; the Builder supplies all its content and
 * listeners.
 */
public class ModeSelDlg extends Dialog
{
	/**
	 * create uses this constructor with the R.style.Dialog theme.
	 */
	public ModeSelDlg(Context context, int theme)
	{
		super(context, theme);
	}

	public ModeSelDlg(Context context)
	{
		super(context);
	}

	/**
	 * context must be a MainActivity. The selector buttons and SetSecondTabView cast it, and any
	 * other Context throws ClassCastException when a preset is applied.
	 */
	public static class Builder
	{
		private Context context;
		private String title;
		private View layout;
		/**
		 * Set by create and kept so the button listeners can dismiss the dialog they belong to.
		 */
		ModeSelDlg dialog;
		/**
		 * The values 0, 1 and 2 pick both the rows shown and the change method run on confirm. Any
		 * other value leaves the mode-specific rows as the layout defines them and makes the
		 * positive button only dismiss.
		 */
		int dlg_mode;
		public Builder(Context context, int dlg_mode)
		{
			this.context = context;
			this.dlg_mode = dlg_mode;
		}

		/**
		 * Resolves the string resource at call time and keeps the text for create.
		 */
		public Builder setTitle(int title)
		{
			this.title = (String) context.getText(title);// 这里是使用setTitle(R.string.hello)
															// 比如R.string.hello对应“你好”，取出字符串和setTitle(String
															// title)就划上等号
			return this;
		}

		public Builder setTitle(String title)
		{
			this.title = title;
			return this;
		}

		/**
		 * Reads layout, so it works only after create has inflated it, which is why create calls
		 * it. Each row shows the preset's target and compares it with the live setting read
		 * through YongUtil.
		 */
		public void setModeContent(){
			TextView screen_light_tv     = (TextView) layout.findViewById(R.id.screen_light_status);
			TextView screen_timeout_tv   = (TextView) layout.findViewById(R.id.screen_timeout_status);
			TextView vibrate_status_tv   = (TextView) layout.findViewById(R.id.vibrate_status);
			TextView wlan_status_tv      = (TextView) layout.findViewById(R.id.wlan_status);
			TextView sync_status_tv      = (TextView) layout.findViewById(R.id.sync_status);
			TextView tactile_feedback_tv = (TextView) layout.findViewById(R.id.tactile_feedback_status);
			TextView communication_module_status_tv = (TextView) layout.findViewById(R.id.communication_module_status);
			// Normal mode expects automatic brightness, a 30000 ms timeout, the normal ringer and
			// airplane status off.
			switch(dlg_mode){
				// For example, a current timeout of 60000 ms differs from 30000, so that row turns
				// red.
				case 0:
					screen_light_tv.setText(context.getString(R.string.auto));//自动亮度调整
					if(YongUtil.getScreenMode(context)!=Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
						screen_light_tv.setTextColor(Color.RED);
					else screen_light_tv.setTextColor(Color.GRAY);
					
					screen_timeout_tv.setText(context.getString(R.string.time_out30));//屏幕保持时间，30秒
					if(YongUtil.getScreenTimeOut(context)!=30000)
						screen_timeout_tv.setTextColor(Color.RED);
					else screen_timeout_tv.setTextColor(Color.GRAY);
					
					vibrate_status_tv.setText(context.getString(R.string.open));//振动
					if(YongUtil.getRingStatus(context)!=AudioManager.RINGER_MODE_NORMAL)
						vibrate_status_tv.setTextColor(Color.RED);
					else vibrate_status_tv.setTextColor(Color.GRAY);
					
					communication_module_status_tv.setText(context.getString(R.string.open));//通讯模块
					if(YongUtil.getAirplaneStatus(context)==true)
						communication_module_status_tv.setTextColor(Color.RED);
					else communication_module_status_tv.setTextColor(Color.GRAY);
					break;
				// Modes 1 and 2 expect the same screen mode and timeout. They differ in the ringer
				// (silent or vibrate) and the airplane row.
				case 1:
					screen_light_tv.setText(context.getString(R.string.ten));//屏幕亮度
					if(YongUtil.getScreenMode(context)!=Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
						screen_light_tv.setTextColor(Color.RED);
					else screen_light_tv.setTextColor(Color.GRAY);
					
					screen_timeout_tv.setText(context.getString(R.string.time_out15));//屏幕保持时间15秒
					if(YongUtil.getScreenTimeOut(context)!=15000)
						screen_timeout_tv.setTextColor(Color.RED);
					else screen_timeout_tv.setTextColor(Color.GRAY);
					
					vibrate_status_tv.setText(context.getString(R.string.vibrate_status));
					if(YongUtil.getRingStatus(context)!=AudioManager.RINGER_MODE_SILENT)
						vibrate_status_tv.setTextColor(Color.RED);
					else vibrate_status_tv.setTextColor(Color.GRAY);
					
					communication_module_status_tv.setText(context.getString(R.string.open));//通讯模块
					if(YongUtil.getAirplaneStatus(context)==true)
						communication_module_status_tv.setTextColor(Color.RED);
					else communication_module_status_tv.setTextColor(Color.GRAY);
					break;
				// Unlike mode 1, this case expects the vibrate ringer and airplane mode on, which
				// is what changeToRingMode sets.
				case 2:
					screen_light_tv.setText(context.getString(R.string.ten));//屏幕亮度
					if(YongUtil.getScreenMode(context)!=Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
						screen_light_tv.setTextColor(Color.RED);
					else screen_light_tv.setTextColor(Color.GRAY);
					
					screen_timeout_tv.setText(context.getString(R.string.time_out15));//屏幕保持时间15秒
					if(YongUtil.getScreenTimeOut(context)!=15000)
						screen_timeout_tv.setTextColor(Color.RED);
					else screen_timeout_tv.setTextColor(Color.GRAY);
					
					vibrate_status_tv.setText(context.getString(R.string.widget_settings_vibrate));
					if(YongUtil.getRingStatus(context)!=AudioManager.RINGER_MODE_VIBRATE)
						vibrate_status_tv.setTextColor(Color.RED);
					else vibrate_status_tv.setTextColor(Color.GRAY);
					
					communication_module_status_tv.setText(context.getString(R.string.close));//通讯模块
					if(YongUtil.getAirplaneStatus(context)!=true)
						communication_module_status_tv.setTextColor(Color.RED);
					else communication_module_status_tv.setTextColor(Color.GRAY);
					break;
				default:break;
			}
			// These three rows expect the same value in every mode: WLAN off, sync off and touch
			// feedback at 0. All three presets turn them off.
			wlan_status_tv.setText(context.getString(R.string.close));//关闭
			if(YongUtil.getWifiStatus(context)==true)
				wlan_status_tv.setTextColor(Color.RED);
			else wlan_status_tv.setTextColor(Color.GRAY);
			
			sync_status_tv.setText(context.getString(R.string.close));//关闭
			if(YongUtil.getSyncStatus()==true)
				sync_status_tv.setTextColor(Color.RED);
			else sync_status_tv.setTextColor(Color.GRAY);
			
			tactile_feedback_tv.setText(context.getString(R.string.close));//关闭
			if(YongUtil.getScreenTouchFeedbackStatus(context)!=0)
				tactile_feedback_tv.setTextColor(Color.RED);
			else tactile_feedback_tv.setTextColor(Color.GRAY);
		}
		/**
		 * The dialog and layout are created before the title and rows are filled, because
		 * setModeContent and the listeners read both fields.
		 */
		public ModeSelDlg create(){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);// 通过LayoutInflater，将布局文件实例化
			
			dialog = new ModeSelDlg(context, R.style.Dialog);
			layout = inflater.inflate(R.layout.mode_select_dialog, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));// 将布局文件添加到对应的dialog当中，并且确定了宽与高
			((TextView) layout.findViewById(R.id.settingdialog_title)).setText(title);// 给字体赋上题目
			setModeContent();
			((Button) layout.findViewById(R.id.positiveButton)).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// dlg_mode maps to the change methods: 0 to changeToNormalMode, 1 to
					// changeToSupperMode and 2 to changeToRingMode. The settings change before the
					// dialog is dismissed.
					switch(dlg_mode){
						case 0:changeToNormalMode();break;
						case 1:changeToSupperMode();break;
						case 2:changeToRingMode();break;
						default:break;
					}
					dialog.dismiss();
				}
			});
			
			((Button) layout.findViewById(R.id.negativeButton)).setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});
								
			dialog.setContentView(layout);
			return dialog;
		}
			
			/**
			 * Marks the normal selector and clears the other two, then sets automatic brightness,
			 * a 30000 ms timeout and the normal ringer. It turns WLAN, sync, Bluetooth, touch
			 * feedback and airplane mode off, which are the values the dialog previews for mode 0.
			 * SetSecondTabView is called last, after every setting has changed.
			 */
			protected void changeToNormalMode()
			{
				((ImageButton)((MainActivity) context).findViewById(R.id.normal_mode_selector)).setBackgroundResource(R.drawable.mode_now);
				((ImageButton)((MainActivity) context).findViewById(R.id.ring_mode_selector)).setBackgroundResource(R.drawable.mode_off);
				((ImageButton)((MainActivity) context).findViewById(R.id.supper_mode_selector)).setBackgroundResource(R.drawable.mode_off);
				// The stored MODE is dlg_mode plus one: 1 here, 2 in changeToSupperMode and 3 in
				// changeToRingMode.
				YongUtil.putSharedPreIntValue(context, "MODE", 1);
				YongUtil.changeScreenMode(context, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
				YongUtil.changeScreenTimeOut(context,30000);
				YongUtil.changeRingStatus(context, AudioManager.RINGER_MODE_NORMAL);
				YongUtil.changeWifiStatus(context,false);
				YongUtil.changeSyncStatus(false);
				// Every preset switches Bluetooth off, yet the dialog has no row for it.
				YongUtil.changeBlueToothStatus(false);
				YongUtil.turnOffScreenTouchFeedback(context);
				YongUtil.changeAirplaneStatus(context,false);
				((MainActivity) context).SetSecondTabView();
			}
			
			/**
			 * Silent preset: manual brightness at level 25, a 15000 ms timeout, the silent ringer,
			 * airplane mode off, and the same radios off as the normal preset.
			 */
			protected void changeToSupperMode()
			{
				((ImageButton)((MainActivity) context).findViewById(R.id.normal_mode_selector)).setBackgroundResource(R.drawable.mode_off);
				((ImageButton)((MainActivity) context).findViewById(R.id.ring_mode_selector)).setBackgroundResource(R.drawable.mode_off);
				((ImageButton)((MainActivity) context).findViewById(R.id.supper_mode_selector)).setBackgroundResource(R.drawable.mode_now);
				YongUtil.putSharedPreIntValue(context, "MODE", 2);
				// The dialog checks only that the brightness mode is manual; the level 25 written
				// next has no row.
				YongUtil.changeScreenMode(context,Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				YongUtil.changeScreenBrightness(context,25);
				YongUtil.changeScreenTimeOut(context,15000);
				YongUtil.changeRingStatus(context, AudioManager.RINGER_MODE_SILENT);
				YongUtil.changeWifiStatus(context,false);
				YongUtil.changeSyncStatus(false);
				YongUtil.changeBlueToothStatus(false);
				YongUtil.turnOffScreenTouchFeedback(context);
				YongUtil.changeAirplaneStatus(context,false);
				((MainActivity) context).SetSecondTabView();
			}
			
			/**
			 * Uses the same screen values as changeToSupperMode but the vibrate ringer. It is the
			 * only preset that turns airplane mode on, matching the dialog's mode 2 rows.
			 */
			protected void changeToRingMode()
			{
				((ImageButton)((MainActivity) context).findViewById(R.id.normal_mode_selector)).setBackgroundResource(R.drawable.mode_off);
				((ImageButton)((MainActivity) context).findViewById(R.id.ring_mode_selector)).setBackgroundResource(R.drawable.mode_now);
				((ImageButton)((MainActivity) context).findViewById(R.id.supper_mode_selector)).setBackgroundResource(R.drawable.mode_off);
				YongUtil.putSharedPreIntValue(context, "MODE", 3);
				YongUtil.changeScreenMode(context,Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				YongUtil.changeScreenBrightness(context,25);
				YongUtil.changeScreenTimeOut(context,15000);
				YongUtil.changeRingStatus(context, AudioManager.RINGER_MODE_VIBRATE);
				YongUtil.changeWifiStatus(context,false);
				YongUtil.changeSyncStatus(false);
				YongUtil.changeBlueToothStatus(false);
				YongUtil.turnOffScreenTouchFeedback(context);
				YongUtil.changeAirplaneStatus(context,true);
				((MainActivity) context).SetSecondTabView();
			}

	}
}
