package yong.optimization.battery;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import yong.optimization.battery.util.YongUtil;

public class ClearServices extends Service{
	public boolean isAutoClear = false;
	String autoClearIntentAction = "yong.optimization.autoclear";
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onStart(Intent intent, int startId){
    	super.onStart(intent, startId);
    	SharedPreferences settings = getSharedPreferences("Setting_Infos", MODE_PRIVATE);
    	// The flag is reread on every start, so switching the setting off ends the repeating
    	// cleanup at the next alarm through stopSelf below.
    	isAutoClear = settings.getBoolean("auto_clear_setting", false);
    	if(isAutoClear){
	    	long firstTime = System.currentTimeMillis();
			// 10分钟后再次清理进程
			long delayMillis = 6*1000*100;
			Intent i = new Intent(this, ClearServices.class);
			try{
				if(intent != null) i = intent;
				// The alarm carries the intent that started this service, or one naming this service
				// when the system restarted it with none, so it restarts this same service. An equal
				// PendingIntent is reused, so set() replaces the pending alarm instead of adding one.
				PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
				AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				am.set(AlarmManager.RTC_WAKEUP, firstTime+delayMillis, pi);
				YongUtil.killProcess(ClearServices.this);
				Log.i(this.toString(), "clear");
			}catch(Exception e){
				
			}
    	}else {
    		stopSelf();
    		Log.i(this.toString(), "stop");
		}
    }
}
