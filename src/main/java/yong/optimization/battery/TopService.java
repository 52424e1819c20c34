/*
 * Keeps a draggable dock window over the screen and an ongoing status notification, and restarts
 * itself when destroyed. onStart registers two receivers, inflates the dock, wires its touch and
 * click handling and starts a polling thread. The thread sends show or remove broadcasts, which
 * showFloatReceiver turns into window add and remove calls. mStateChangeReceiver reacts to
 * battery, connectivity and airplane changes by rebuilding the notification and refreshing the
 * dock icons from YongUtil readings and the "Setting_Infos" preferences. The window layout state
 * (params, x, y) is shared by showDockView, the touch handler and updatePosition.
 */
package yong.optimization.battery;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.util.List;

import yong.optimization.battery.util.YongUtil;

public class TopService extends Service implements Runnable{

	/**
	 * Caches the "dock_setting" preference read in onStart; mStateChangeReceiver checks this copy,
	 * so a preference change reaches it only on the next start.
	 */
	public boolean isShowFloat = true;
	RemoteViews notify_layout;
	/**
	 * Static and shared by both receivers and the touch handler; its isShown state decides whether
	 * the code adds or removes it.
	 */
	public static View dockViewLayout;
	View dock_linearLayout;
	ImageView dockImage_phone;
	ImageView dockImage_screen;
	ImageView dockImage_wifi;
    ImageView dockImage_gprs;
	
    public static String showFloatIntentAction = "yong.optimization.showfloat";
    public static String removeFloatIntentAction = "yong.optimization.removefloat";
    
    /**
     * Created anew by showDockView each time the dock is added, then changed in place by
     * updatePosition.
     */
    WindowManager.LayoutParams params;
	static WindowManager wm;
	
	//移动
	 float startx;//拖动开始时，窗体初始的位移横坐标
	 float starty;//拖动开始时，窗体初始的位移纵坐标
	 float dif_x;//拖动开始时，手触摸点与窗体起始位移点的差值
	 float dif_y;
	 /**
	  * Written only on ACTION_MOVE and by the edge snap on release.
	  */
	 float x,y;//窗体当前的位移坐标
	 /**
	  * Started once in onStart; interrupting it in onDestroy ends the loop in run through
	  * InterruptedException.
	  */
	 Thread pollThread;
	 
	 /*
	  * 根据当前前台任务(launcher 或本应用)来判断浮框的显示与否
	  */
	 @Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {			
		super.onDestroy();
		// removeDockView touches the window manager only while the dock is attached, so this is
		// harmless when the dock is hidden.
		removeDockView();
		unregisterReceiver(showFloatReceiver);
		unregisterReceiver(mStateChangeReceiver);
		pollThread.interrupt();
		/*设计 一但service 结束，即重新启动*/
		Intent i = new Intent(this,TopService.class);
		// The new start runs onStart again, which re-registers both receivers and reattaches the
		// dock.
		startService(i);
		
	}

	@Override
	public void onStart(Intent intent, int startId) {					
		super.onStart(intent, startId);
		// wm is static and assigned only here, so showDockView, removeDockView and updatePosition
		// depend on onStart having run first.
		wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		
		/*
		 * 创建广播接收者，监听是否显示浮框
		 */
	    IntentFilter intentFilter1 = new IntentFilter(); //广播
		intentFilter1.addAction(showFloatIntentAction); 
		intentFilter1.addAction(removeFloatIntentAction); //根据action来判断显示符框
		registerReceiver(showFloatReceiver , intentFilter1);
		
		/*
		 * 电量、网络连接或飞行模式发生变化时，通过广播更新通知栏和浮框
		 */		 	
	    IntentFilter intentFilter = new IntentFilter(); //广播 重点是 action 如果没有注册相关action，是无法监听的
		intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION); 	
		intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
		// battery state at once and the first notification gets a real level.
		registerReceiver(mStateChangeReceiver , intentFilter);		

		// The dock is inflated once per service, so a second start adds no second dock.
		if (dock_linearLayout == null)
		dockViewLayout =((LayoutInflater)getSystemService(
			    Context.LAYOUT_INFLATER_SERVICE)).inflate(
			    R.layout.dock_layout, null);
		// These lookups run on every start against whichever dockViewLayout is current.
		dock_linearLayout = dockViewLayout.findViewById(R.id.dockview_layout); //dock条
		dockImage_phone = (ImageView)dockViewLayout.findViewById(R.id.dockview_phone);
		dockImage_screen = (ImageView)dockViewLayout.findViewById(R.id.dockview_screen);
		dockImage_wifi = (ImageView)dockViewLayout.findViewById(R.id.dockview_wifi);
		dockImage_gprs = (ImageView)dockViewLayout.findViewById(R.id.dockview_gprs);
		
		// Fills the icons before showDockView below, so a dock shown by this start appears with
		// current states.
		updateDockView();
		
		//移动触摸dock条压事件
		dock_linearLayout.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// True consumes the event. False lets the view's own touch handling run, which is
				// what turns a tap into the click below.
				boolean bt = false;
				//按下dock条时
				if(event.getAction() == MotionEvent.ACTION_DOWN){
				// Records the grab offset. Example: params.x = 100 and a raw touch at 130 give
				// dif_x = 30.
				startx = params.x;
				starty = params.y;
				dif_x = event.getRawX()-startx;
				dif_y = event.getRawY()-starty;

				}
				//移动dock条时
				if(event.getAction() == MotionEvent.ACTION_MOVE){
				 // Keeps the finger at the same offset inside the dock. Continuing the example, a
				 // raw X of 230 gives x = 200.
				 x = event.getRawX() - dif_x;
				 y = event.getRawY() - dif_y;
				 updatePosition(dockViewLayout);
				 bt = true;
				 
				}else
				//抬起dock条时
				if(event.getAction() == MotionEvent.ACTION_UP){
				//如果移动的距离超出5个像素点，让整个dock条窗口贴在屏幕左右侧
				boolean isDrag = Math.abs(event.getRawX()-startx-dif_x) > 5F  ||
				Math.abs(event.getRawY() - starty-dif_y) > 5F;
				//如果用户点击dock条，点击事件可以正常执行，不被上面函数拦截	
					if(isDrag){
				// Snaps to the nearer side edge. On a 480-pixel-wide display, x = 200 is below
				// 240, so it becomes 0; x = 300 becomes 480.
				if(x < wm.getDefaultDisplay().getWidth() / 2)						 
				 x = 0;					 
				else				 
				 x = wm.getDefaultDisplay().getWidth();					 
				updatePosition(dockViewLayout);					 
				bt = true;
				}else
				bt = false;
				 }
				 // A release within 5 pixels of the press point returns false, so a tap still
				 // reaches onClick.
				 return bt;

				}

				});	

		dock_linearLayout.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// FLAG_ACTIVITY_NEW_TASK is needed because a Service context has no task to start
				// the activity in.
				Intent quickIntent = new Intent(TopService.this, QuickToolActivity.class);
				quickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(quickIntent);				
			}
		});
		
	    /*
	     * 从share 数据中拿数据来判断显示符框
	     */	    		
		SharedPreferences prefs = getSharedPreferences("Setting_Infos", 
				MODE_PRIVATE);   
		
		isShowFloat = prefs.getBoolean("dock_setting", true);
		// The isShown check keeps the same view from being added to the window manager twice.
		if (isShowFloat && !dockViewLayout.isShown()) {			 
			showDockView(dockViewLayout);
		}
		
		// Repeated starts reuse the running poller instead of starting another.
		if (pollThread == null) {
			pollThread = new Thread(this);
			pollThread.start();
		}
	}

	/**
	 * Maps four YongUtil readings (mobile data, airplane mode, brightness, wifi) to dock icon
	 * backgrounds. The image views must already be looked up, which onStart does before calling
	 * it.
	 */
	public void updateDockView(){
		//更新四个状态的图标
		
		 if (YongUtil.getGprsStatus(this)){    // true open
		    	// A true reading means mobile data is on.
		    	dockImage_gprs.setBackgroundResource(R.drawable.statusbar_mobile_on);
		 }else {
		    	dockImage_gprs.setBackgroundResource(R.drawable.statusbar_mobile_off);
		 }
		 
		 if (YongUtil.getAirplaneStatus(this)){ 
			 // true open Airplanemodel ,Phone can't use
			 dockImage_phone.setBackgroundResource(R.drawable.statusbar_phone_off);
		 }else {
			 dockImage_phone.setBackgroundResource(R.drawable.statusbar_phone_on);
		 	}		 
		 
		    int settings_screen = YongUtil.getScreenBrightness(this);
		    int settings_screen_mode = YongUtil.getScreenMode(this);
			// Brightness runs from 0 to 255 in manual mode. Automatic mode shows the auto icon
			// whatever the level, and any other mode leaves the icon unchanged.
			if(settings_screen >= 200 && settings_screen<= 255 && settings_screen_mode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL){
				dockImage_screen.setBackgroundResource(R.drawable.notify_screen_high);
			}else if(settings_screen >= 70 && settings_screen< 200 && settings_screen_mode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL){
				dockImage_screen.setBackgroundResource(R.drawable.notify_screen_middle);
			}else if(settings_screen >= 0 && settings_screen< 70 && settings_screen_mode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL){
				dockImage_screen.setBackgroundResource(R.drawable.notify_screen_low);
			}else if(settings_screen_mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC){
				dockImage_screen.setBackgroundResource(R.drawable.notify_screen_auto);
			}	
			
			if (YongUtil.getWifiStatus(this)){    // true open
				dockImage_wifi.setBackgroundResource(R.drawable.statusbar_wifi_on);
		    }else {
		    	dockImage_wifi.setBackgroundResource(R.drawable.statusbar_wifi_off);
		    }
	}
    /*
     * 移出浮框
     */
	public void removeDockView() {
		if (dockViewLayout != null && dockViewLayout.isShown()) {
			// The isShown guard avoids asking the window manager to remove a view it does not
			// hold.
			wm.removeView(dockViewLayout);
		}
	}
	/*
	 * 改变显示位置
	 */
	private void updatePosition(View v) {		
		// The casts truncate, so 200.7 becomes 200.
		params.x = (int) x;
		params.y = (int) y; //实现动态移动	
		//更新view，实现动画
		wm.updateViewLayout(v, params);
		}
	
    /*
     * 显示浮框
     */
	private void showDockView(View dockview ) {
		//创建一个WindowManager.LayoutParams对象
		 params = new WindowManager.LayoutParams();
		 //设置窗口的样式
		 params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL; 
		 // The window wraps the dock's own size.
		 params.width = WindowManager.LayoutParams.WRAP_CONTENT;  //xy方向的实际宽度
		 params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		 // A system alert window can float above other apps' windows.
		 params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT ; //最重要滴窗口样式
		 params.format = PixelFormat.RGBA_8888;
		 params.gravity = Gravity.LEFT;	 
		 // With left gravity, x counts from the left edge, so the display width puts the dock at
		 // the right side.
		 params.x = wm.getDefaultDisplay().getWidth();		
		 params.y = 0;
		 
		 wm.addView(dockview,params);	 
	}

	
	/*
	 * 广播接受更新浮框UI
	 */
	 private BroadcastReceiver showFloatReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Registered receivers run on the main thread, so the window is added and removed here
			// rather than on the polling thread.
			if (intent.getAction().equals(showFloatIntentAction)) {
				if (!dockViewLayout.isShown()){					
					// The preference is read again on each show, so turning the dock off stops it
					// from reappearing.
					SharedPreferences prefs = getSharedPreferences("Setting_Infos", 
							MODE_PRIVATE);   
					
					if (prefs.getBoolean("dock_setting", true)){			
						showDockView(dockViewLayout);
					}					
				}
			} else if (intent.getAction().equals(removeFloatIntentAction)) {
				// The poller repeats these broadcasts every second, and the isShown checks make
				// the repeats do nothing.
				if (dockViewLayout.isShown()) {
					removeDockView();
				}
			}
		}
	};
	

	
	 /** 状态变化时更新通知栏和浮框 **/
		BroadcastReceiver mStateChangeReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {

		if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){
			// Falls back to 0 if the extra is missing. Connectivity and airplane broadcasts keep
			// the last stored level.
			currentBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);  
		}
			

		SharedPreferences prefs = getSharedPreferences("Setting_Infos", 
				MODE_PRIVATE);   
		// The notification is rebuilt only while "notify_setting" is on (default true). Turning it
		// off leaves any earlier notification in place.
		boolean notify_setting = prefs.getBoolean("notify_setting", true);
		if(notify_setting){
		  showTheNotify();
		}
		
		// Uses the value cached in onStart, not the current preference.
		if(isShowFloat){           
		  updateDockView ();		 
		   }		
	   }
	};
	protected int currentBatteryLevel; 
	
	@Override
	public void run() { 
		ActivityManager atmger = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);//进程管理
		// Polls the foreground task once a second until onDestroy interrupts it. The launcher or
		// this app brings up the dock, and any other app hides it.
		while(true){
				List<RunningTaskInfo> atInfos = atmger.getRunningTasks(1);//进程的信息列表
				// getRunningTasks(1) returns at most one task, the foreground one, which get(0)
				// reads.
				RunningTaskInfo info = atInfos.get(0);
				String packageName = info.topActivity.getPackageName();								
				
				// Only the launcher and this app's own package bring up the dock.
				if(packageName.equals("com.android.launcher") || packageName.equals("yong.optimization.battery")){
					getApplicationContext().sendBroadcast(new Intent(showFloatIntentAction));

				}else{
					getApplicationContext().sendBroadcast(new Intent(removeFloatIntentAction));				
				}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Builds the ongoing notification around the current battery level and posts it. The icon
	 * comes from a drawable resource named "notification" followed by the level, such as
	 * notification57. The notification is posted under the fixed id R.string.app_name, so each
	 * call replaces the previous one.
	 */
	private void showTheNotify() {
    	     //获取任务栏管理对象
    	     NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	         //默认人任务栏内容
	    	CharSequence text = getText(R.string.app_name);
	    	//新建通知对象实例， 设置图标，默认信息及时间
	    	Notification notification = new Notification(
	    			this.getResources().getIdentifier("notification"+currentBatteryLevel, "drawable",getPackageName()), 
	    			text, System.currentTimeMillis());
	    	
	    	//默认清除设置
	    	notification.flags |= Notification.FLAG_NO_CLEAR|Notification.FLAG_ONGOING_EVENT;
	    	
	    	//更新自定义布局
	    	notify_layout = new RemoteViews(this.getPackageName(),R.layout.notifi_layout);
	    	
	    	//按每1%电量约27.2分钟估算剩余时间
	    	
	    	 
	    	double tempMinute  = 27.2 *currentBatteryLevel;

	   // Example: a level of 50 gives 1360 minutes, shown as 22 hours and 40 minutes.
	   notify_layout.setTextViewText(R.id.notify_time, (int)(tempMinute/60)+" "+getResources().getString(R.string.remain_hour)+" " +(int)(tempMinute%60)+" "+getResources().getString(R.string.remain_minute));
	  

		// "MODE" values 0 to 3 each select a mode label. Any other value leaves the layout's
		// default text.
		int nCurrMode = getSharedPreferences("Setting_Infos", MODE_PRIVATE).getInt("MODE", 0);
		

		if (nCurrMode == 0) {
			notify_layout.setTextViewText(R.id.current_mode,getString(R.string.user_defined));

		} else if (nCurrMode == 1) {
			notify_layout.setTextViewText(R.id.current_mode,getString(R.string.normal_mode_name));

		} else if (nCurrMode == 2) {
			notify_layout.setTextViewText(R.id.current_mode,getString(R.string.supper_mode_name));

		} else if (nCurrMode == 3) {
			notify_layout.setTextViewText(R.id.current_mode,getString(R.string.alarm_mode_name));
		} 
			
	    // Mirrors the dock icons in updateDockView, but using the notification's own drawables.
	    if (YongUtil.getGprsStatus(this)){    // true open
	    	notify_layout.setImageViewResource(R.id.notify_gprs, R.drawable.notify_gprs_on);
	    }else {
	    	notify_layout.setImageViewResource(R.id.notify_gprs, R.drawable.notify_gprs_off);
	    }
	    
	    if (YongUtil.getAirplaneStatus(this)){ 
	    	// true open Airplanemodel ,Phone can't use
	    	notify_layout.setImageViewResource(R.id.notify_com, R.drawable.notify_com_off);
	    }else {
	    	notify_layout.setImageViewResource(R.id.notify_com, R.drawable.notify_com_on);
	    	}

	    int settings_screen = YongUtil.getScreenBrightness(this);
	    int settings_screen_mode = YongUtil.getScreenMode(this);
		// Same brightness bands as updateDockView: 200 to 255 is high, 70 to 199 middle and 0 to
		// 69 low, each only in manual mode.
		if(settings_screen >= 200 && settings_screen<= 255 && settings_screen_mode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL){
			notify_layout.setImageViewResource(R.id.notify_screen, R.drawable.notify_screen_high);
		}else if(settings_screen >= 70 && settings_screen< 200 && settings_screen_mode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL){
			notify_layout.setImageViewResource(R.id.notify_screen, R.drawable.notify_screen_middle);
		}else if(settings_screen >= 0 && settings_screen< 70 && settings_screen_mode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL){
			notify_layout.setImageViewResource(R.id.notify_screen, R.drawable.notify_screen_low);
		}else if(settings_screen_mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC){
			notify_layout.setImageViewResource(R.id.notify_screen, R.drawable.notify_screen_auto);
		}	

	    if (YongUtil.getWifiStatus(this)){    // true open
	    	notify_layout.setImageViewResource(R.id.notify_wifi, R.drawable.notify_wifi_on);
	    }else {
	    	notify_layout.setImageViewResource(R.id.notify_wifi, R.drawable.notify_wifi_off);
	    	}	
	    
	    	
	    	//设置通知栏的内容为自定义的视图
	    	notification.contentView = notify_layout;
	    	//为点击通知定义一个响应事件
	    	PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
	    			new Intent(this, MainActivity.class), 0);
	    	//设置通知栏事件
	    	notification.contentIntent = contentIntent;
	    	//发送通知栏
	    	mNM.notify(R.string.app_name, notification);
}	
}
