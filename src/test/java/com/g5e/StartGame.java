package com.g5e;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the game the way Android does, from the manifest's launcher activity, follows
 * the activities it starts, and prints what is on screen and what the engine stand-in was handed.
 * Run only when named: mvn -q test -Dtest=StartGame
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame
{
	@Test
	public void start() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = null;
		while (intent != null && intent.getComponent() != null) {
			System.out.println("== starting " + intent.getComponent().getClassName() + " " + intent.getExtras());
			activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
			intent = shadowOf(activity).getNextStartedActivity();
		}

		System.out.println("== on screen: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"" + (activity.isFinishing() ? " (finishing)" : ""));
		for (String name : WindowManagerGlobal.getInstance().getViewRootNames())
			print(WindowManagerGlobal.getInstance().getRootView(name), "   ");

		System.out.println("== the engine was handed:");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("libmain"))
			System.out.println("   " + item.msg);
	}

	private static void print(View view, String indent)
	{
		System.out.println(indent + view.getClass().getName() + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
				print(((ViewGroup) view).getChildAt(i), indent + "   ");
	}
}
