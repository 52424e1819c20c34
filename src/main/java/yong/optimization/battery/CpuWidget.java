/*
 * Drives a home-screen widget with two dial images, memory on the left and CPU on the right.
 * onUpdate starts CpuUpdateService, which redraws both dials and their percent labels and then
 * sets an alarm that runs it again 2000 ms later. onUpdate also binds both dial images to a
 * cpuClear broadcast, which onReceive turns into a start of CpuClearService. That service sweeps
 * the needles up to frame 12 and back to 0 on 50 ms alarms, kills processes at frame 6, then shows
 * fresh readings and a toast of the memory freed. Each service keeps its state in its own instance
 * fields between alarm-driven onStart calls.
 */
package yong.optimization.battery;

import java.lang.reflect.Field;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.text.format.Formatter;
import android.widget.RemoteViews;

import yong.optimization.battery.util.YongUtil;

public class CpuWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Starting the service again while it runs only re-enters onStart. The alarm set there
        // replaces the earlier one, because the PendingIntent is built from an equal intent.
        context.startService(new Intent(context, CpuUpdateService.class));
        
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.cpu_widget_layout);
        // The click broadcast carries only an action string, and onReceive matches this exact
        // string, so the two must stay the same.
        Intent intent = new Intent("yong.optimization.battery.cpuClear");
        PendingIntent pintent = PendingIntent.getBroadcast(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.img_pointer_back_left, pintent);
        views.setOnClickPendingIntent(R.id.img_pointer_back_right, pintent);
        
        appWidgetManager.updateAppWidget(appWidgetIds, views);    
	}
    @Override
    public void onReceive(Context context, Intent intent) {
    	super.onReceive(context, intent);
        // super.onReceive still dispatches the standard widget broadcasts such as update, so only
        // the click action needs handling here.
        if(intent.getAction().equals("yong.optimization.battery.cpuClear")){
        	updateClearView(context);
        }
    }
    private void updateClearView(Context context) {
    	context.startService(new Intent(context, CpuClearService.class));
	}
    public static class CpuClearService extends Service{
		/**
		 * These fields live on the service instance and carry a sweep from one alarm-driven
		 * onStart to the next. pointIndex 6 is the frame where every sweep starts.
		 */
		long oldMemUsage = 200;
		String oldMem = "200";
		double curMemUsage = 90;
		long freedMemory;
		boolean isEnd = false;
		boolean isReturn = false;
		int pointIndex = 6;
		Bitmap bmp_left, bmp_right;
		
		@Override
	    public IBinder onBind(Intent intent) {
	        return null;
	    }
		
		/**
		 * Finds the drawable named ani_rotate_pointer_background_left_ plus position by reflection
		 * on R.drawable, so callers pass frame numbers 0 to 12. The field is static, so the object
		 * handed to getInt is ignored. When no field matches, the exception is printed and 0 is
		 * returned.
		 */
		public int getLeftDrawableID(int position)
		{
			int pic_index = 0;
			try {
	    		Field f = R.drawable.class.getDeclaredField("ani_rotate_pointer_background_left_"+position);
	    		pic_index = f.getInt(this);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
			return pic_index;
		}	
		
		/**
		 * Same reflective lookup as getLeftDrawableID, for the right dial's frames.
		 */
		public int getRightDrawableID(int position)
		{
			int pic_index = 0;
			try {
	    		Field f = R.drawable.class.getDeclaredField("ani_rotate_pointer_background_right_"+position);
	    		pic_index = f.getInt(this);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
			return pic_index;
		}
	    @Override
	    public void onStart(Intent intent, int startId){
	    	super.onStart(intent, startId);
	    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
	    	RemoteViews remoteView = new RemoteViews(this.getPackageName(), R.layout.cpu_widget_layout);
	    	// A finished sweep leaves isEnd true, so the next click restarts from frame 6 going
	    	// up.
	    	if(isEnd){
	    		isEnd = false;
	    		isReturn = false;
	    		pointIndex = 6;
	    	}
	    	// The down sweep passes 6 again and kills once more, but oldMemUsage keeps the reading
	    	// from before the first kill, so the toast tells what the sweep freed.
	    	if(pointIndex==6){
	    		if(!isReturn)
	    			oldMemUsage = YongUtil.getTotalMemory()-YongUtil.getAvailMemory(getBaseContext());
	    		YongUtil.killProcess(getApplicationContext());
	    	}
	    	// Frame 0 is reached only on the way down, so this branch ends the sweep and draws the
	    	// real readings instead of a sweep frame. For example, 600 used of 1000 gives
	    	// (int)(12*0.6) = 7, and a CPU load of 75 gives (int)(12*0.75) = 9.
	    	if(pointIndex==0)
			{    		
				isEnd = true;
				long Memtotal = YongUtil.getTotalMemory();
				long Memusage = Memtotal-YongUtil.getAvailMemory(getBaseContext());
				curMemUsage = Memusage;
				// The double cast keeps the fraction; integer division would give 0 for any usage
				// below the total.
				int Mem = (int)(12*(Memusage/(double)Memtotal));
				
				int MemUsed = (int) (((double)Memusage/Memtotal)*100);
				float cpuLoad=YongUtil.readCpuUsage();
				int CpuUsaged = (int) cpuLoad;
				int Cpu = (int)(12*(cpuLoad/100));
				
				remoteView.setTextViewText(R.id.Mem_value, MemUsed+"%");
				remoteView.setTextViewText(R.id.cpu_value, CpuUsaged+"%");
				
		      	bmp_left = BitmapFactory.decodeResource(getResources(), getLeftDrawableID(Mem));
		        bmp_right = BitmapFactory.decodeResource(getResources(), getRightDrawableID(Cpu));
			}
	    	else if(pointIndex<12&&!isReturn)
	    	{
				// On the way up, six calls move the needles from 6 to 12. Reaching 12 sets
				// isReturn, so the next call starts counting down.
				pointIndex++;
				if(pointIndex==12)
				{
					isReturn = true;
				}
				bmp_left = BitmapFactory.decodeResource(getResources(), getLeftDrawableID(pointIndex));
		        bmp_right = BitmapFactory.decodeResource(getResources(), getRightDrawableID(pointIndex));
	    	}
	    	else if(pointIndex>0&&isReturn)
	    	{
	    		// On the way down, twelve calls move the needles from 12 to 0. One more call then
	    		// lands in the frame-0 branch, so a sweep spans 19 onStart calls.
	    		pointIndex--;
	    		bmp_left = BitmapFactory.decodeResource(getResources(), getLeftDrawableID(pointIndex));
		        bmp_right = BitmapFactory.decodeResource(getResources(), getRightDrawableID(pointIndex));
	    	}
	    	remoteView.setImageViewBitmap(R.id.img_pointer_back_left, bmp_left);
			remoteView.setImageViewBitmap(R.id.img_pointer_back_right, bmp_right); 
			ComponentName thisWidget = new ComponentName(CpuClearService.this, CpuWidget.class);
			// While the sweep runs, the next frame is scheduled 50 ms out by an alarm carrying the
			// same intent, which calls onStart on this service again.
			if(!isEnd){
		    	long firstTime = System.currentTimeMillis();
				long delayMillis = 50;
				PendingIntent pi = PendingIntent.getService(this, 0, intent, 0);
				AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				am.set(AlarmManager.RTC_WAKEUP, firstTime+delayMillis, pi);
			}
			else {
				// oldMemUsage was read before the first kill and curMemUsage after the sweep, so
				// 600 minus 550 reports 50, which formatFileSize treats as bytes. When the
				// difference is zero or negative, a twentieth of the earlier usage is shown
				// instead.
				freedMemory = (long)(oldMemUsage-curMemUsage);
				if(freedMemory > 0) 
					YongUtil.showClearMemoryToast(getApplicationContext(), Formatter.formatFileSize(getBaseContext(), freedMemory));
				else 
					YongUtil.showClearMemoryToast(getApplicationContext(), Formatter.formatFileSize(getBaseContext(), oldMemUsage/20));
			}
			appWidgetManager.updateAppWidget(thisWidget, remoteView);
	    }    
		
	}
	
    /**
     * Each onStart reads memory and CPU, draws both dials and labels, and sets an alarm 2000 ms
     * out with the same intent, so the refresh repeats with no stop in this class.
     */
    public static class CpuUpdateService extends Service{

		@Override
	    public IBinder onBind(Intent intent) {
	        return null;
	    }
		
	    @Override
	    public void onStart(Intent intent, int startId){
	    	super.onStart(intent, startId);
	    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
	    	RemoteViews remoteView = new RemoteViews(this.getPackageName(), R.layout.cpu_widget_layout);
	    	    					
			// Both values are doubles here, so the ratio keeps its fraction: a usage of 0.5 gives
			// frame 6 and the label 50%.
			double Memtotal = YongUtil.getTotalMemory();
			double Memusage = Memtotal-YongUtil.getAvailMemory(getBaseContext());
			
			int Mem = (int)(12*(Memusage/Memtotal));
			
			int MemUsed = (int) ((Memusage/Memtotal)*100);
			float cpuLoad=YongUtil.readCpuUsage();
			int CpuUsaged = (int) cpuLoad;
			int Cpu = (int)(12*(cpuLoad/100));
			
			remoteView.setTextViewText(R.id.Mem_value, MemUsed+"%");
			remoteView.setTextViewText(R.id.cpu_value, CpuUsaged+"%");
			
	      	Bitmap bmp_left = BitmapFactory.decodeResource(this.getResources(), getLeftDrawableID(Mem));
	        Bitmap bmp_right = BitmapFactory.decodeResource(this.getResources(), getRightDrawableID(Cpu));
			remoteView.setImageViewBitmap(R.id.img_pointer_back_left, bmp_left);
			remoteView.setImageViewBitmap(R.id.img_pointer_back_right, bmp_right); 
			
			ComponentName thisWidget = new ComponentName(CpuUpdateService.this, CpuWidget.class);
			
	    	long firstTime = System.currentTimeMillis();
			long delayMillis = 2000;
			PendingIntent pi = PendingIntent.getService(this, 0, intent, 0);
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, firstTime+delayMillis, pi);
			appWidgetManager.updateAppWidget(thisWidget, remoteView);
	    }

		/**
		 * These are the same reflective lookups as in CpuClearService, repeated in this class.
		 */
		public int getLeftDrawableID(int position)
		{
			int pic_index = 0;
			try {
	    		Field f = R.drawable.class.getDeclaredField("ani_rotate_pointer_background_left_"+position);
	    		pic_index = f.getInt(this);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
			return pic_index;
		}	
		
		public int getRightDrawableID(int position)
		{
			int pic_index = 0;
			try {
	    		Field f = R.drawable.class.getDeclaredField("ani_rotate_pointer_background_right_"+position);
	    		pic_index = f.getInt(this);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
			return pic_index;
		}
	}
}
