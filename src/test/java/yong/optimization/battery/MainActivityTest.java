package yong.optimization.battery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	static int background(MainActivity main, int id)
	{
		View view = main.findViewById(id);
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void startMarksStoredModeAndStartsServices()
	{
		RuntimeEnvironment.getApplication().getSharedPreferences("Setting_Infos", 0).edit().putInt("MODE", 2).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals(R.drawable.mode_off, background(main, R.id.normal_mode_selector));
		assertEquals(R.drawable.mode_now, background(main, R.id.supper_mode_selector));
		assertEquals(R.drawable.mode_off, background(main, R.id.ring_mode_selector));
		assertEquals(TopService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
		assertEquals(ClearServices.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
	}
}
