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
 * The start: with the expansion files in place, launches the game the way Android does, from the manifest's
 * launcher activity, follows the activities it starts, and prints what is on screen and what the engine
 * stand-in was handed.
 * Run only when named: mvn -q test -Dtest=StartGame
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame
{
	@Test
	public void start() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		// the expansion files, as the store installs them beside the app (fsExtra.manifest: "<size> /<name>" a line)
		java.util.Collection<FileEntry> files = new java.util.ArrayList<FileEntry>();
		// Fills files with each listed size and path.
		KDLauncherActivity.readManifest(files, new java.io.InputStreamReader(app.getAssets().open("fsExtra.manifest")));
		// Only each file's length is set to match the manifest; its contents aren't written.
		for (FileEntry entry : files)
			try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(new java.io.File(ExpansionDownloader.getDownloadDir(app), entry.file.toString()), "rw")) {
				file.setLength(entry.size);
			}
		// The manifest's launcher activity, as the home screen would start it.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = null;
		// Follows each started activity to the one it starts next; an intent without a component
		// ends the chain.
		while (intent != null && intent.getComponent() != null) {
			System.out.println("== starting " + intent.getComponent().getClassName() + " " + intent.getExtras());
			org.robolectric.android.controller.ActivityController<? extends Activity> controller =
				Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
			activity = controller.get();
			// Runs posts delayed up to 10 s before reading which activity was started next.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
			intent = shadowOf(activity).getNextStartedActivity();
			// a screen that closed itself goes, as Android ends it (the game's own activity ends the process when destroyed)
			if (activity.isFinishing() && !(activity instanceof KDNativeActivity))
				controller.pause().stop().destroy();
		}

		System.out.println("== on screen: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"" + (activity.isFinishing() ? " (finishing)" : ""));
		for (String name : WindowManagerGlobal.getInstance().getViewRootNames())
			print(WindowManagerGlobal.getInstance().getRootView(name), "   ");

		System.out.println("== the engine was handed:");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("libmain"))
			System.out.println("   " + item.msg);
	}

	/**
	 * Prints the view tree depth first, three more spaces per level.
	 */
	private static void print(View view, String indent)
	{
		System.out.println(indent + view.getClass().getName() + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
				print(((ViewGroup) view).getChildAt(i), indent + "   ");
	}
}
