/*
 * Robolectric test that plays the host's part in starting the app and prints the result. It first
 * fakes a running task with MainActivity on top, then launches MainActivity with the launcher's
 * intent. Robolectric only records startService calls, so the loop below takes each recorded start
 * and runs that service itself. Last, it walks the view tree and prints check boxes, text and
 * selector backgrounds.
 */
package yong.optimization.battery;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the host's part under Robolectric. It opens MainActivity as the launcher does,
 * starts each service that it asked for, and prints what the screen shows.
 * Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	@Test
	public void start()
	{
		Context app = RuntimeEnvironment.getApplication();
		// The launcher brings this app to the front, which TopService's check reads.
		ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
		front.topActivity = new ComponentName(app, MainActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(front));

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
		// setup runs create, start and resume, so onCreate's two startService calls are recorded
		// before the loop.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		Intent started;
		while ((started = shadowOf(main).getNextStartedService()) != null) {
			// Each service gets a fresh controller that is created and then given one start
			// command, with flags 0 and start id 1.
			Robolectric.buildService(serviceClass(started), started).create().startCommand(0, 1);
			System.out.println("started " + started.getComponent().getShortClassName());
		}
		System.out.println(main.getString(R.string.app_name));
		// android.R.id.content holds the inflated main layout, so the walk starts at the app's own
		// views.
		print(main.getWindow().getDecorView().findViewById(android.R.id.content), main);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(Intent intent)
	{
		try {
			// The service class is found again from the recorded component name. The cast is
			// unchecked, and an unknown name fails the run.
			return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * CheckBox is tested before TextView because it is a TextView subclass. ImageButton is not a
	 * TextView, so selectors reach their own branch. Any other ViewGroup is walked child by child,
	 * and other views print nothing.
	 */
	private static void print(View view, Context context)
	{
		if (view instanceof CheckBox) {
			CheckBox box = (CheckBox) view;
			System.out.println("[" + (box.isChecked() ? "x" : " ") + "] " + box.getText());
		} else if (view instanceof TextView) {
			System.out.println("    " + ((TextView) view).getText());
		} else if (view instanceof ImageButton) {
			int res = shadowOf(view.getBackground()).getCreatedFromResId();
			// print, not println, keeps the three selectors' drawable names on one line.
			System.out.print("(" + context.getResources().getResourceEntryName(res) + ")");
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				print(group.getChildAt(i), context);
		}
	}
}
