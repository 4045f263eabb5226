/*
 * Runs as a JobIntentService that records package removals and exposes native code through the
 * IHelperService binder. onCreate loads the native library and starts a KDNativeContext before
 * calling nativeCreate. For a fully removed package, onHandleWork reads the game's id from the
 * playground JSON and sends a timestamped report line through the same binder object. onDestroy
 * tears native state down and ends the process.
 */
package com.g5e.xpromo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.g5e.KDNativeContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class IsolatedHelperService extends JobIntentService
{
  /**
   * Every enqueue from this class uses this job ID in JobIntentService.enqueueWork.
   */
  public static final int JOB_ID = 1000;

  public static void enqueueWork(Context context, Intent work)
  {
    enqueueWork(context, IsolatedHelperService.class, JOB_ID, work);
  }

  private class Impl extends IHelperService.Stub
  {
    @Override
    public native boolean sendReport(String key, String value);

    @Override
    public native String getPlaygroundJson();
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // Only binds whose action equals the interface's class name receive this binder; others get
    // JobIntentService's own binding.
    if (IHelperService.class.getName().equals(intent.getAction()))
      return m_Binder;

    return super.onBind(intent);
  }

  @SuppressLint("SimpleDateFormat")
  private void onHandleUninstall(Intent intent)
  {
    String gameId = "";
    try
    {
      // Reads the "id" field. If the JSON is missing or malformed, gameId stays empty and the
      // report is still sent.
      gameId = new JSONObject(m_Binder.getPlaygroundJson()).getString("id");
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }

    try
    {
      // The data URI has the form package:<name>, so "package:a.b" gives "a.b".
      final String removedPackageName = intent.getData().toString().substring("package:".length());

      final SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      date_format.setTimeZone(TimeZone.getTimeZone("GMT"));
      // Produces a line like [time GMT] uninstall_android('removed package', 'this package',
      // 'gameId') followed by a newline.
      final String report =
          "["+ date_format.format(new Date())+" GMT]" +
          " uninstall_android(" +
          "'"+removedPackageName+"', " +
          "'"+getPackageName()+"', " +
          "'"+gameId+"')\n";

      Log.d("xpromo.helper", report);
      // Calls the native method directly, not through a binder transaction.
      m_Binder.sendReport("com.g5e.uninstalltracker", report);
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
  }

  @Override
  protected void onHandleWork(Intent intent)
  {
    Log.d("xpromo.helper", intent.toString());

    final String action = intent.getAction();
    if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action))
      onHandleUninstall(intent);
  }

  @Override
  public void onCreate()
  {
    boolean libraryLoaded = false;
    try
    {
      // Libraries are tried in order: "xpromo", then the name in the android.app.lib_name
      // metadata, then "main", and only a failure of the last one propagates. Loading must finish
      // before nativeCreate or any native method of Impl runs.
      System.loadLibrary("xpromo");
      libraryLoaded = true;
    }
    catch (Throwable t){}

    if (!libraryLoaded)
    {
      try
      {
        final PackageManager pm    = getPackageManager();
        final ApplicationInfo info = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        try
        {
          System.loadLibrary(info.metaData.get("android.app.lib_name").toString());
          libraryLoaded = true;
        }
        catch (Throwable t){}
      }
      catch (Throwable t){}

      if (!libraryLoaded)
        System.loadLibrary("main");
    }

    m_NativeContext = new KDNativeContext(this);
    m_NativeContext.start();

    nativeCreate();
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    nativeDestroy();

    m_NativeContext.stop();
    m_NativeContext = null;
    super.onDestroy();

    // Ends the whole process once the service is destroyed.
    System.exit(0);
  }

  private native void nativeCreate();
  private native void nativeDestroy();

  private KDNativeContext m_NativeContext;

  private final IHelperService.Stub m_Binder = new Impl();
}
