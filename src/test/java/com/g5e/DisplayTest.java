/*
 * Robolectric tests of the display attributes that KDNativeContext reports: width, height,
 * averaged DPI and the safe area, with and without a cutout. They also check that
 * onConfigurationChanged notifies the engine only when the display size has actually changed.
 */
package com.g5e;

import android.graphics.Insets;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;

import com.g5e.paranormalsocietypg.android.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DisplayTest
{
	/**
	 * Sets both the app-visible size and the real size, so either kind of query sees the same
	 * numbers.
	 */
	private static void setDisplay(int width, int height)
	{
		ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
		display.setWidth(width);
		display.setHeight(height);
		display.setRealWidth(width);
		display.setRealHeight(height);
	}

	@Test
	public void attributesFollowTheDisplayAndChangesReachTheEngine() throws Exception
	{
		MainActivity activity = GameStartTest.start();
		KDNativeContext context = GameStartTest.nativeContext(activity);
		setDisplay(2400, 1080);
		KDUtils.resetDisplayMetrics(activity);

		DisplayMetrics metrics = new DisplayMetrics();
		ShadowDisplay.getDefaultDisplay().getRealMetrics(metrics);
		assertEquals(2400, context.kdQueryAttrib_WIDTH());
		assertEquals(1080, context.kdQueryAttrib_HEIGHT());
		// DPI is the integer average of the x and y densities.
		assertEquals((int) (metrics.xdpi + metrics.ydpi) / 2, context.kdQueryAttrib_DPI());
		// no cutout: a quarter of the width beyond 16:9 on each side
		assertArrayEquals(new int[]{120, 0, 2160, 1080}, context.kdQueryAttrib_SAFEAREA());

		Engine.clear();
		// An unchanged display sends no kdDisplayChanged; after the width changes to 2000, it is
		// sent and the width is updated.
		context.onConfigurationChanged(null);
		assertFalse(Engine.handed("kdDisplayChanged()"));
		setDisplay(2000, 1080);
		context.onConfigurationChanged(null);
		assertTrue(Engine.handed("kdDisplayChanged()"));
		assertEquals(2000, context.kdQueryAttrib_WIDTH());
	}

	@Test
	public void safeAreaComesFromTheCutout() throws Exception
	{
		MainActivity activity = GameStartTest.start();
		KDNativeContext context = GameStartTest.nativeContext(activity);
		setDisplay(2400, 1080);
		KDUtils.resetDisplayMetrics(activity);
		// The cutout is placed into the private field directly.
		java.lang.reflect.Field cutout = KDNativeContext.class.getDeclaredField("m_DisplayCutout");
		cutout.setAccessible(true);
		cutout.set(context, new DisplayCutout(Insets.of(100, 10, 50, 0), null, null, null, null));

		// Insets of left 100, top 10, right 50 and bottom 0 give x 100, y 10, width 2400 − 150 =
		// 2250 and height 1080 − 10 = 1070.
		assertArrayEquals(new int[]{100, 10, 2250, 1070}, context.kdQueryAttrib_SAFEAREA());
	}
}
