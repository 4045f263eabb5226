/*
 * Base activity that keeps the window full screen and immersive. It lays a logo from drawable/logo
 * over everything in its own window until dismissSplash fades it out. It also keeps the requested
 * orientation in step with the system auto-rotate setting, through a content observer registered
 * in onCreate and removed in onDestroy.
 */
package com.g5e;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

@SuppressLint("Registered")
public class SplashActivity extends Activity
{
  private ImageView m_Splash;
  /**
   * Set once dismissSplash runs, so a later onAttachedToWindow never shows the logo again.
   */
  private boolean m_SplashDismissed;
  protected final Handler m_Handler = new Handler();
  private final ContentObserver m_SystemSettingsObserver = new ContentObserver(m_Handler)
  {
    @Override
    public boolean deliverSelfNotifications()
    {
      // Changes made by this app also trigger onChange.
      return true;
    }

    @Override
    public void onChange(boolean selfChange)
    {
      this.onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri)
    {
      // With auto-rotate on, fixed requests become their sensor forms, and with it off they turn
      // back: PORTRAIT becomes SENSOR_PORTRAIT and returns to PORTRAIT when rotation is turned
      // off. Other orientations are left alone.
      if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 0)
      {
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        {
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        {
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        {
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
      }
      else
      {
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
        {
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
        {
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR)
        {
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
      }
    }
  };

  public void dismissSplash()
  {
    m_SplashDismissed = true;

    if (m_Splash == null)
    {
      return;
    }

    // The field is cleared before animating, so a second call finds null and does nothing.
    final ImageView splash = m_Splash;
    m_Splash = null;

    final Animator animation = ObjectAnimator.ofFloat(splash, "alpha", 0);

    animation.addListener(new AnimatorListenerAdapter()
    {
      @Override
      public void onAnimationEnd(Animator anim)
      {
        // Removed only after the 600 ms fade, and the drawable is dropped with it.
        getWindowManager().removeView(splash);
        splash.setImageDrawable(null);
      }
    });

    animation.setDuration(600)
        .setInterpolator(new AccelerateInterpolator());

    animation.start();
  }

  public void onAttachedToWindow()
  {
    if ((m_Splash == null) && !m_SplashDismissed)
    {
      // Looked up by name, so the splash appears only when a drawable named logo exists; 0 means
      // none.
      int imageId = getResources().getIdentifier("drawable/logo",null, getPackageName());

      if (imageId != 0)
      {
        m_Splash = new ImageView(this);
        m_Splash.setImageResource(imageId);
        m_Splash.setScaleType(ImageView.ScaleType.CENTER_CROP);

        //noinspection deprecation
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.LAST_APPLICATION_WINDOW,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN,
            PixelFormat.TRANSLUCENT
        );

        // LAST_APPLICATION_WINDOW puts the overlay above the activity's window, and TRANSLUCENT
        // lets the alpha fade reveal it. On P and later the cutout mode is copied from the
        // activity window so both cover the same area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
          params.layoutInDisplayCutoutMode = getWindow().getAttributes().layoutInDisplayCutoutMode;
        }

        // Immersive flags on the overlay keep the system bars hidden while it shows.
        KDUtils.enableImmersiveMode(m_Splash);

        getWindowManager().addView(m_Splash, params);
      }
    }

    super.onAttachedToWindow();
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    getContentResolver().registerContentObserver(
          Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION)
        , true
        , m_SystemSettingsObserver);

    // Applies the current setting once, since the observer fires only on later changes.
    m_SystemSettingsObserver.onChange(true);

    // The window feature and flags are set before super.onCreate; requestWindowFeature must
    // precede any content view.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().setBackgroundDrawableResource(android.R.color.black);

    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
    {
      // Before Lollipop the window is neither resized nor panned when the soft keyboard opens.
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
    {
      //noinspection deprecation
      getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    super.onCreate(savedInstanceState);

    View decorView = getWindow().getDecorView();

    decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
      @Override
      public void onSystemUiVisibilityChange(int visibility)
      {
        // Reapplies the immersive flags whenever system UI visibility changes, so bars that
        // reappear are hidden again.
        KDUtils.enableImmersiveMode(decorView);
      }
    });
  }

  @Override
  protected void onDestroy()
  {
    // Pairs with the registration in onCreate, so the observer stops receiving changes once the
    // activity is gone.
    getContentResolver().unregisterContentObserver(m_SystemSettingsObserver);
    super.onDestroy();
  }

  public void onWindowFocusChanged(boolean hasFocus)
  {
    super.onWindowFocusChanged(hasFocus);

    // Only gaining focus reapplies immersive mode; losing it does nothing.
    if (!hasFocus)
    {
      return;
    }

    KDUtils.enableImmersiveMode(getWindow().getDecorView());
  }
}
