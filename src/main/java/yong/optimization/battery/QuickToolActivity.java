/*
 * Shows a quick-settings panel of nine toggles and a memory gauge, keeping one field per setting
 * as the activity's own copy of system state. getSystemServiceStatus reads every setting through
 * YongUtil into those fields. SetToolView paints icons and label colours from the fields alone and
 * then recomputes memory use. onClick flips a field, shows a toast, pushes the new value through
 * YongUtil and repaints. The clear button kills processes, re-measures memory and starts a
 * background thread that animates the bar from the old percentage up to full and down to the new
 * one.
 */
package yong.optimization.battery;

import android.app.Activity;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import yong.optimization.battery.util.YongUtil;

public class QuickToolActivity extends Activity implements View.OnClickListener {
	/**
	 * Views and their parent layouts are paired by digit: 1 wifi, 2 mobile data, 3 brightness, 4
	 * ringer, 5 bluetooth, 6 sync, 7 GPS, 8 auto-rotate, 9 airplane mode, matching the branches in
	 * SetToolView and onClick.
	 */
	private TextView tv1,tv2,tv3,tv4,tv5,tv6,tv7,tv8,tv9;
	private ImageView icon1,icon2,icon3,icon4,icon5,icon6,icon7,icon8,icon9;
	private ProgressBar progressBar;
	private TextView usage_mem;
	private TextView usage_mem_percent;
	private Button clear_btn;
	private Button cancle_btn;
	
	private boolean settings_wlan;     // WLAN状态
	private boolean settings_gprs;     // GPRS状态
	/**
	 * SetToolView and onClick treat 0-255 as the valid manual range for this level.
	 */
	private int settings_screen;       // 亮度状态
	private int settings_screen_mode;  // 亮度模式
	/**
	 * Holds an AudioManager ringer-mode value (0 silent, 1 vibrate, 2 normal), which onClick steps
	 * through modulo 3.
	 */
	private int settings_ring;         // 铃声状态
	private boolean settings_airplan;  // 飞行模式状态
	private boolean settings_gps;      // Gps状态
	private boolean settings_bluetooth; // 蓝牙状态
	private boolean settings_sync;     // 同步状态
	private boolean settings_auto_rotate; // 屏幕方向自动旋转
	
	// 记录清除前后内存的使用
	int old_per;
	/**
	 * Memory used as a whole percentage, truncated by calcMemory; old_per keeps the value from
	 * before a clear so the animation knows where to start.
	 */
	int cur_per;
	
	/**
	 * Animates progressBar on its own thread: it climbs from the start value to full, then drops
	 * to the end value, with nstart carried as the current position through both phases.
	 */
	private class MyProgressThread extends Thread{
		private int nstart;  // 设定整个线程控制中的第一个开始的位置值
		private int nend;
		/**
		 * Set after the rising phase, so the outer loop body runs once.
		 */
		private boolean flag = false; // 定义扭转标记
		
		public MyProgressThread(int start,int end){
			this.nstart =start;
			this.nend = end;
		}
		@Override
		public void run(){
			super.run();
			while(!flag){
				// Sets nstart through 99 at 30 ms each and leaves nstart at 100; starting from 75
				// that is 25 steps, roughly 750 ms. A start of 100 or more skips this phase.
				while(nstart<100){
					progressBar.setProgress(nstart++);
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
						// An interrupt is only printed; the loop goes on with the next step.
						e.printStackTrace();
					}
				}
				flag = true;
			}
			// Falls from 100 to nend, one step every 10 ms. With nend 40, the last value set is 40,
			// after 61 steps of about 10 ms each.
			while(nstart >= nend){
				progressBar.setProgress(nstart--);
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quicktool_activity_layout);
		
		// Must come first, because SetToolView and calcMemory write to the views looked up here,
		// which would otherwise be null.
		findToolView();

		//对相关配置状态的获取
        getSystemServiceStatus();
		SetToolView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads every setting so changes made outside this screen are shown when the activity
		// returns to the foreground, including the GPS state, which onClick does not record.
		getSystemServiceStatus();
		SetToolView();
		
		// Paired with the onPause call so the analytics library can time the visit to this screen.
		MobclickAgent.onResume(this);
	}

	
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}


	/**
	 * 映射出快捷工具面板上的所有控件:
	 * 初始化以及设置监听事件
	 */
	public void findToolView()
	{
	   tv1 = (TextView)findViewById(R.id.tv1);
	   icon1 = (ImageView)findViewById(R.id.icon_1);
	   LinearLayout ll1 = (LinearLayout) findViewById(R.id.layout_btn1);
	   ll1.setOnClickListener(this);
	   
	   tv2 = (TextView)findViewById(R.id.tv2);
	   icon2 = (ImageView)findViewById(R.id.icon_2);
	   LinearLayout ll2 = (LinearLayout) findViewById(R.id.layout_btn2);
	   ll2.setOnClickListener(this);
	   
	   tv3 = (TextView)findViewById(R.id.tv3);
	   icon3 = (ImageView)findViewById(R.id.icon_3);
	   LinearLayout ll3 = (LinearLayout) findViewById(R.id.layout_btn3);
	   ll3.setOnClickListener(this);

	   tv4 = (TextView)findViewById(R.id.tv4);
	   icon4 = (ImageView)findViewById(R.id.icon_4);
	   LinearLayout ll4 = (LinearLayout) findViewById(R.id.layout_btn4);
	   ll4.setOnClickListener(this);

	   tv5 = (TextView)findViewById(R.id.tv5);
	   icon5 = (ImageView)findViewById(R.id.icon_5);
	   LinearLayout ll5 = (LinearLayout) findViewById(R.id.layout_btn5);
	   ll5.setOnClickListener(this);
	   
	   tv6 = (TextView)findViewById(R.id.tv6);
	   icon6 = (ImageView)findViewById(R.id.icon_6);
	   LinearLayout ll6 = (LinearLayout) findViewById(R.id.layout_btn6);
	   ll6.setOnClickListener(this);
	   
	   tv7 = (TextView)findViewById(R.id.tv7);
	   icon7 = (ImageView)findViewById(R.id.icon_7);
	   LinearLayout ll7 = (LinearLayout) findViewById(R.id.layout_btn7);
	   ll7.setOnClickListener(this);
	   
	   tv8 = (TextView)findViewById(R.id.tv8);
	   icon8 = (ImageView)findViewById(R.id.icon_8);
	   LinearLayout ll8 = (LinearLayout) findViewById(R.id.layout_btn8);
	   ll8.setOnClickListener(this);
	   
	   tv9 = (TextView)findViewById(R.id.tv9);
	   icon9 = (ImageView)findViewById(R.id.icon_9);
	   LinearLayout ll9 = (LinearLayout) findViewById(R.id.layout_btn9);
	   ll9.setOnClickListener(this);
	   
	   // Tapping the background area, like the cancel button, closes the panel through onClick.
	   View rootView = findViewById(R.id.switch_background);
	   rootView.setOnClickListener(this);
	   
	   usage_mem = (TextView)findViewById(R.id.usage_mem);
	   usage_mem_percent = (TextView)findViewById(R.id.usage_mem_percent);
	   clear_btn = (Button) findViewById(R.id.clear_btn);
	   clear_btn.setOnClickListener(this);
	   cancle_btn = (Button) findViewById(R.id.cancle_btn);
	   cancle_btn.setOnClickListener(this);
	   progressBar = (ProgressBar)findViewById(R.id.progressBar);
	}
	
	/**
	 * 获取系统Service的配置状态(wifi GPRS等相关配置)
	 */
	private void getSystemServiceStatus()
	{
        settings_wlan = YongUtil.getWifiStatus(this);
        settings_gprs = YongUtil.getGprsStatus(this);
        settings_screen = YongUtil.getScreenBrightness(this);
        settings_screen_mode = YongUtil.getScreenMode(this);
        settings_ring = YongUtil.getRingStatus(this);
        settings_airplan = YongUtil.getAirplaneStatus(this);
        settings_gps = YongUtil.getGpsStatus(this);
        // Bluetooth and sync are read without a context, unlike the other settings.
        settings_bluetooth = YongUtil.getBlueToothStatus();
        settings_sync = YongUtil.getSyncStatus();
        settings_auto_rotate = YongUtil.getRotationStatus(this);
	}
	
	/**
	 * 根据相关配置状态，设置快捷工具面板上对应的图标与字体颜色
	 */
	public  void  SetToolView()
	{
		// An on state pairs the on drawable with green text, an off state the off drawable with
		// grey text; the same pattern repeats for every boolean setting below.
		if(settings_wlan == true){
			icon1.setBackgroundResource(R.drawable.settings_wifi_on);
			tv1.setTextColor(Color.GREEN);
		}
		else{
			icon1.setBackgroundResource(R.drawable.settings_wifi_off);
			tv1.setTextColor(Color.GRAY);
		}
		
		if(settings_gprs == true){
			icon2.setBackgroundResource(R.drawable.settings_mobile_on);
			tv2.setTextColor(Color.GREEN);
		}
		else{
			icon2.setBackgroundResource(R.drawable.settings_mobile_off);
			tv2.setTextColor(Color.GRAY);
		}
		
		// Manual-mode brightness bands: 0-69 low, 70-199 mid, 200-255 high. Automatic mode shows
		// auto whatever the level. A manual value outside 0-255 leaves the icon as it was.
		if(settings_screen>=200 && settings_screen <=255 && settings_screen_mode ==Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL ){
			icon3.setBackgroundResource(R.drawable.settings_screen_high);
			tv3.setTextColor(Color.GREEN);
		}
		else if(settings_screen>=70 && settings_screen <200 && settings_screen_mode ==Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL){
			icon3.setBackgroundResource(R.drawable.settings_screen_mid);
			tv3.setTextColor(Color.GREEN);
		}
		else if(settings_screen >=0 && settings_screen <70 && settings_screen_mode ==Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL){
			icon3.setBackgroundResource(R.drawable.settings_screen_low);
			tv3.setTextColor(Color.GRAY);
		}
		else if(settings_screen_mode==Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC){
			icon3.setBackgroundResource(R.drawable.settings_screen_auto);
			tv3.setTextColor(Color.GREEN);
		}
		
		// Any other ring value leaves the icon and label as they were.
		if(settings_ring==AudioManager.RINGER_MODE_NORMAL){
			icon4.setBackgroundResource(R.drawable.settings_ring_on);
			// Only the ringer tile changes its label text as well as its colour; silent keeps the
			// ring label but shows the off icon.
			tv4.setText(R.string.widget_settings_ring);
			tv4.setTextColor(Color.GREEN);
		}
		else if(settings_ring==AudioManager.RINGER_MODE_SILENT){
			icon4.setBackgroundResource(R.drawable.settings_ring_off);
			tv4.setText(R.string.widget_settings_ring);
			tv4.setTextColor(Color.GREEN);
		}
		else if(settings_ring==AudioManager.RINGER_MODE_VIBRATE){
			icon4.setBackgroundResource(R.drawable.settings_vibrate_on);
			tv4.setText(R.string.widget_settings_vibrate);
			tv4.setTextColor(Color.GREEN);
		}
		
		if(settings_bluetooth == true){
			icon5.setBackgroundResource(R.drawable.settings_bluetooth_on);
			tv5.setTextColor(Color.GREEN);
		}
		else{
			icon5.setBackgroundResource(R.drawable.settings_bluetooth_off);
			tv5.setTextColor(Color.GRAY);
		}
		if(settings_sync == true){
			icon6.setBackgroundResource(R.drawable.settings_sync_on);
			tv6.setTextColor(Color.GREEN);
		}
		else{
			icon6.setBackgroundResource(R.drawable.settings_sync_off);
			tv6.setTextColor(Color.GRAY);
		}
		
		if(settings_gps == true){
			icon7.setBackgroundResource(R.drawable.settings_gps_on);
			tv7.setTextColor(Color.GREEN);
		}
		else{
			icon7.setBackgroundResource(R.drawable.settings_gps_off);
			tv7.setTextColor(Color.GRAY);
		}
		if(settings_auto_rotate == true){
			icon8.setBackgroundResource(R.drawable.settings_auto_rotate_on);
			tv8.setTextColor(Color.GREEN);
		}
		else{
			icon8.setBackgroundResource(R.drawable.settings_auto_rotate_off);
			tv8.setTextColor(Color.GRAY);
		}

		if(settings_airplan == true){
			icon9.setBackgroundResource(R.drawable.settings_airplan_on);
			tv9.setTextColor(Color.GREEN);
		}
		else{
			icon9.setBackgroundResource(R.drawable.settings_airplan_off);
			tv9.setTextColor(Color.GRAY);
		}
		// Memory is refreshed on every repaint, so each toggle click also re-measures it.
		calcMemory();
	}
	
	/**
	 * 计算当前手机的内存使用情况
	 */
	private void calcMemory(){
		
		// Used memory is total minus available: total 2,000,000,000 with 800,000,000 available
		// gives usage 1,200,000,000 and cur_per 60. The int cast truncates, so 59.9 shows as 59.
		double total = YongUtil.getTotalMemory();
		double usage = total- YongUtil.getAvailMemory(this);
        cur_per = (int)(100*(usage/total));
        // formatFileSize reads its argument as a byte count and renders it in units for the
        // current locale.
        usage_mem.setText(Formatter.formatFileSize(getBaseContext(), (long)usage));
        usage_mem_percent.setText(cur_per+"%");
        progressBar.setProgress(cur_per);
	}
	

	/**
	 * 实现"快捷工具面板"中的各个Button点击后的响应动作:
	 * 1，改变对应配置的状态
	 * 2，弹出消息提示框(Toast)
	 */
	@Override
	public void onClick(View v) {
		// Each toggle case updates its field before calling YongUtil, so the toast, the system
		// change and the repaint all use the new value.
		switch(v.getId()){
		
		case R.id.layout_btn1:
			settings_wlan = !settings_wlan;
			if(settings_wlan){
				YongUtil.showTipToast(this, R.string.tip_wlan_on);
			}
			else{
				YongUtil.showTipToast(this, R.string.tip_wlan_off);
			}
			YongUtil.changeWifiStatus(this, settings_wlan);
			SetToolView();
			break;

		case R.id.layout_btn2:
			settings_gprs = !settings_gprs;
			if(settings_gprs){
				YongUtil.showTipToast(this, R.string.tip_gprs_on);
			}
			else{
				YongUtil.showTipToast(this, R.string.tip_gprs_off);
			}
			YongUtil.changeGprsStatus(this, settings_gprs);
			SetToolView();
			break;
			
		case R.id.layout_btn3:
			// Brightness steps through auto, low 25, mid 130, high 255 and back to auto: 25 falls
			// in the 0-69 band, 130 in 70-199 and 255 in 200-255. The else-if chain gives one step
			// per click, and a manual value outside 0-255 matches no branch and changes nothing.
			if(settings_screen_mode==Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC){  //自动==>正常
				settings_screen_mode=Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
				// The field is set as well as the system value so SetToolView shows the low icon
				// without re-reading the setting.
				settings_screen =25;
				YongUtil.showTipToast(this, R.string.tip_screen_ten);
				YongUtil.changeScreenMode(this, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				YongUtil.saveScreenBrightness(this, 25);
			}
			else if(settings_screen>=200 && settings_screen<=255){ //高==>自动
				settings_screen_mode=Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
				YongUtil.showTipToast(this, R.string.tip_screen_auto);
				YongUtil.changeScreenMode(this, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
			}
			else if(settings_screen>=70 && settings_screen<200){ //中==>高
				settings_screen =255;
				YongUtil.showTipToast(this, R.string.tip_screen_all);
				YongUtil.saveScreenBrightness(this, 255);
			}
			else if(settings_screen>=0 && settings_screen<70){  //低==>中
				
				settings_screen =130;
				YongUtil.showTipToast(this, R.string.tip_screen_fifty);
				YongUtil.saveScreenBrightness(this, 130);
			}
			SetToolView();
			break;
			
		case R.id.layout_btn4:
			// Cycles silent (0), vibrate (1), normal (2) and back to silent. SetToolView maps silent to
			// the ring-off icon, vibrate to vibrate and normal to ring.
			settings_ring = (settings_ring+1)%3;
			// The toast branches below rely on the 0, 1 and 2 values the modulo produces.
			YongUtil.changeRingStatus(this, settings_ring);
			if(settings_ring==AudioManager.RINGER_MODE_SILENT){
				YongUtil.showTipToast(this, R.string.tip_ring_silent);
			}
			else if(settings_ring==AudioManager.RINGER_MODE_VIBRATE){
				YongUtil.showTipToast(this, R.string.tip_ring_vibrate);
			}
			else if(settings_ring==AudioManager.RINGER_MODE_NORMAL){
				YongUtil.showTipToast(this, R.string.tip_ring_normal);
			}
			SetToolView();
			break;
			
		case R.id.layout_btn5:
			settings_bluetooth =!settings_bluetooth; 
			if(settings_bluetooth){
				YongUtil.showTipToast(this, R.string.tip_bluetooth_on);
			}
			else{
				YongUtil.showTipToast(this, R.string.tip_bluetooth_off);
			}
			YongUtil.changeBlueToothStatus(settings_bluetooth);
			SetToolView();
			break;
			
		case R.id.layout_btn6:
			settings_sync = !settings_sync;
			if(settings_sync){
				YongUtil.showTipToast(this, R.string.tip_sync_on);
			}
			else{
				YongUtil.showTipToast(this, R.string.tip_sync_off);
			}
			YongUtil.changeSyncStatus(settings_sync);
			SetToolView();
			break;
		case R.id.layout_btn7:
			// Unlike the other toggles, this case does not update its field, so the repaint shows
			// the state last read by getSystemServiceStatus.
			YongUtil.changeGpsStatus(this);
			SetToolView();
			break;
		case R.id.layout_btn8:
			settings_auto_rotate = !settings_auto_rotate;
			if(settings_auto_rotate){
				YongUtil.showTipToast(this, R.string.tip_rotation_on);
			}
			else{
				YongUtil.showTipToast(this, R.string.tip_rotation_off);
			}
			YongUtil.changeRotationStatus(this,settings_auto_rotate);
			SetToolView();
			break;

		case R.id.layout_btn9:
			settings_airplan = !settings_airplan;
			if(settings_airplan){
				YongUtil.showTipToast(this, R.string.tip_airplane_on);
			}
			else{
				YongUtil.showTipToast(this, R.string.tip_airplane_off);
			}
			YongUtil.changeAirplaneStatus(this, settings_airplan);
			SetToolView();
			break;
			
			
		case R.id.switch_background:
			finish();
			break;
		case R.id.cancle_btn:
			finish();
			break;
		case R.id.clear_btn:
			// old_per must be saved before calcMemory overwrites cur_per with the post-clear
			// figure.
			old_per = cur_per;
			YongUtil.killProcess(this);
			// This sets the bar straight to the new percentage; the thread then redraws it
			// starting from old_per.
			calcMemory();
			//之后采用进度条加载的方式将新的
			new MyProgressThread(old_per,cur_per).start();
			break;
		}
	}
}
