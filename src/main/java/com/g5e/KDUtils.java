/*
 * Static helpers for the Android layer. They cover locale parsing and formatting, mapped by hand
 * before Lollipop, and a display-metrics cache used by getDisplayMetrics, resetDisplayMetrics and
 * isTablet. They also build storage paths with string fallbacks, look up manifest meta-data, and
 * turn a URI string into a start Intent, rewriting mailto URIs that carry a body as send intents
 * via getQueryParameter and MailtoUri. The only shared state is sharedMetrics, guarded by the
 * class lock in its two synchronized methods.
 */
package com.g5e;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.core.text.ICUCompat;

import java.util.Locale;

public class KDUtils
{
  /**
   * Cached result of getDisplayMetrics; null means the next call measures again.
   */
  private static DisplayMetrics sharedMetrics = null;

  public static Locale parseLocale(String tag)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      return Locale.forLanguageTag(tag);
    }

    // Before Lollipop these three tags are mapped by hand; localeToTag performs the reverse
    // mapping.
    if (tag.equals("zh-Hans"))
    {
      return Locale.SIMPLIFIED_CHINESE;
    }
    else if (tag.equals("zh-Hant"))
    {
      return Locale.TRADITIONAL_CHINESE;
    }
    else if (tag.equals("es-419"))
    {
      return new Locale("es", "US");
    }
    if (tag.contains("-"))
    {
      // Limit -1 keeps empty parts, and parts past the third are dropped. "pt-BR" gives Locale(pt,
      // BR), and "sr-Latn-RS" gives language sr, country Latn and variant RS.
      String[] splitTag = tag.split("-", -1);

      if (splitTag.length == 1)
      {
        return new Locale(splitTag[0]);
      }
      else if (splitTag.length == 2)
      {
        return new Locale(splitTag[0], splitTag[1]);
      }
      else
      {
        return new Locale(splitTag[0], splitTag[1], splitTag[2]);
      }
    }
    else
    {
      return new Locale(tag);
    }
  }

  /**
   * Locales with the same language match when their likely scripts agree, so en-US and en-GB match
   * (both Latn) while zh-CN and zh-TW don't (Hans vs Hant). Only when a yields no script does the
   * country decide, and if a has no country it matches any b.
   */
  public static boolean areLocalesEquivalent(Locale a, Locale b)
  {
    if (a.equals(b))
    {
      return true;
    }

    if (!a.getLanguage().equals(b.getLanguage()))
    {
      return false;
    }

    String hintA = ICUCompat.maximizeAndGetScript(a);
    if ((hintA != null) && (!hintA.isEmpty()))
    {
      String hintB = ICUCompat.maximizeAndGetScript(b);
      if ((hintB != null) && (hintB.equals(hintA)))
      {
        return true;
      }

      return false;
    }

    String countryA = a.getCountry();
    String countryB = b.getCountry();
    if ((countryA != null) && (!countryA.isEmpty()))
    {
      if ((countryB != null) && (!countryA.equals(countryB)))
      {
        return false;
      }

      return true;
    }

    return true;
  }

  public static String localeToTag(Locale locale)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      return locale.toLanguageTag();
    }

    // Pre-Lollipop fallback: the language alone when there is no country, otherwise a second part
    // taken from the special cases or the country; the variant is dropped.
    // Locale.SIMPLIFIED_CHINESE becomes "zh-Hans", new Locale(es, US) becomes "es-419", and fr_CA
    // becomes "fr-CA".
    StringBuilder builder = new StringBuilder();

    builder.append(locale.getLanguage());

    String country = locale.getCountry();
    if ((country == null) || (country.isEmpty()))
    {
      return builder.toString();
    }

    builder.append("-");

    if (locale.equals(Locale.SIMPLIFIED_CHINESE))
    {
      builder.append("Hans");
    }
    else if (locale.equals(Locale.TRADITIONAL_CHINESE))
    {
      builder.append("Hant");
    }
    else if (locale.getLanguage().equals("es") && country.equals("US"))
    {
      builder.append("419");
    }
    else
    {
      builder.append(country);
    }

    return builder.toString();
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  public synchronized static DisplayMetrics getDisplayMetrics(Context context)
  {
    // Callers share the cached object, so none may modify it.
    if (sharedMetrics != null)
    {
      return sharedMetrics;
    }

    DisplayMetrics metrics = new DisplayMetrics();
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
    {
      display.getRealMetrics(metrics);
    }
    else
    {
      display.getMetrics(metrics);
    }

    if (context instanceof Activity)
    {
      Activity activity = (Activity) context;

      int orientation = activity.getRequestedOrientation();

      boolean isPortrait = (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) || (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
      boolean isLandscape = (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) || (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

      // When the requested fixed orientation disagrees with the measured one, width and height are
      // swapped and the result is not cached, so the next call measures again. For example,
      // landscape requested with 1080x1920 metrics returns 1920x1080. Contexts that aren't
      // activities are never cached.
      if ((isLandscape && (metrics.widthPixels < metrics.heightPixels)) || (isPortrait && (metrics.widthPixels > metrics.heightPixels)))
      {
        int h = metrics.widthPixels;
        metrics.widthPixels = metrics.heightPixels;
        metrics.heightPixels = h;
      }
      else
      {
        sharedMetrics = metrics;
      }
    }

    // A fixed 312 dpi replaces both axes on one device model; when the metrics were just cached,
    // this changes the cached object too.
    if (Build.MODEL.equals("HTC One X"))
    {
      float densityDpi = 312;
      metrics.xdpi = densityDpi;
      metrics.ydpi = densityDpi;
    }

    return metrics;
  }

  public static String getExternalCacheDirPath(Context context)
  {
    try
    {
      return context.getExternalCacheDir().getAbsolutePath();
    }
    catch (Throwable t)
    {
      return getCacheDirPath(context);
    }
  }

  public static String getExternalFilesDirPath(Context context)
  {
    try
    {
      return context.getExternalFilesDir(null).getAbsolutePath();
    }
    catch (Throwable t)
    {
      // Fallback paths end with a slash while getAbsolutePath results don't, so callers must not
      // rely on a trailing separator.
      return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/files/";
    }
  }

  public static String getCacheDirPath(Context context)
  {
    try
    {
      return context.getCacheDir().getAbsolutePath();
    }
    catch (Throwable t)
    {
      return Environment.getDataDirectory().getAbsolutePath() + "/data/" + context.getPackageName() + "/cache/";
    }
  }

  static native String getLocalized(String key);

  public static String getFilesDirPath(Context context)
  {
    try
    {
      return context.getFilesDir().getAbsolutePath();
    }
    catch (Throwable t)
    {
      return Environment.getDataDirectory().getAbsolutePath() + "/data/" + context.getPackageName() + "/files/";
    }
  }

  public static String getMetaDataString(Context context, String key)
  {
    // Activity-level meta-data wins. A missing key, a missing meta-data bundle or a non-activity
    // context falls through to the application's meta-data. Values are stringified, so an integer
    // 42 becomes "42", and null comes back when neither level has the key.
    if (context instanceof Activity)
    {
      try
      {
        return context.getPackageManager().getActivityInfo(((Activity) context).getIntent().getComponent(), PackageManager.GET_META_DATA).metaData.get(key).toString();
      }
      catch (Throwable t) { }
    }

    try
    {
      return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.get(key).toString();
    }
    catch (Throwable t) { }
    return null;
  }

  public static String getQueryParameter(String uri, String key)
  {
    int queryStart = uri.indexOf('?');
    if (queryStart == -1)
    {
      return null;
    }

    String query = uri.substring(queryStart+1);

    key = Uri.encode(key, null);

    int keyLength = key.length();
    int cursor = 0;
    int maxCursor = query.length() - (keyLength + 1);

    while (cursor <= maxCursor)
    {
      int nextKey = query.indexOf(key, cursor);
      if (nextKey == -1)
      {
        break;
      }

      cursor = nextKey + keyLength;

      if (cursor >= query.length())
      {
        break;
      }

      if (query.charAt(cursor) != '=')
      {
        cursor ++;
        continue;
      }

      if ((nextKey != 0) && (query.charAt(nextKey-1) != '&'))
      {
        cursor ++;
        continue;
      }

      int amp = query.indexOf('&', cursor);

      if (amp == -1)
      {
        amp = query.length();
      }

      return Uri.decode(query.substring(cursor+1, amp));
    }

    return null;
  }

  public static String getAndroidId(Context context)
  {
    return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
  }

  public static Intent parseIntent(String uri)
  {
    String intentAction = getQueryParameter(uri, "intent");

    if (intentAction != null)
    {
      uri = uri.replace("?intent=" + intentAction + "&", "?");
      uri = uri.replace("?intent=" + intentAction, "");
      uri = uri.replace("&intent=" + intentAction, "");
    }

    Uri parsedUri = Uri.parse(uri);

    if (intentAction == null)
    {
      intentAction = Intent.ACTION_VIEW;
    }

    Intent intent = new Intent(intentAction, Uri.EMPTY.equals(parsedUri) ? null : parsedUri);

    // A mailto URI with a body turns into ACTION_SEND. An <html> prefix on the body picks
    // text/html over text/plain, and To, Cc and Subject from MailtoUri become extras when not
    // empty.
    if (MailtoUri.isMailto(uri))
    {
      String body = getQueryParameter(uri, "body");

      if (body != null)
      {
        boolean asHtml = body.startsWith("<html>");
        boolean asAmazon = android.os.Build.MANUFACTURER.equalsIgnoreCase("amazon");

        intent.setAction(Intent.ACTION_SEND);

        if (asHtml)
        {
          intent.setType("text/html");
        }
        else
        {
          intent.setType("text/plain");
        }

        MailtoUri mailto = MailtoUri.parse(uri);

        String to = mailto.getTo();
        if ((to != null) && (!to.isEmpty()))
        {
          intent.putExtra(android.content.Intent.EXTRA_EMAIL,  new String[]{ to });
        }

        String cc = mailto.getCc();
        if ((cc != null) && (!cc.isEmpty()))
        {
          intent.putExtra(android.content.Intent.EXTRA_CC,  new String[]{ cc });
        }

        String subject = mailto.getSubject();
        if ((subject != null) && (!subject.isEmpty()))
        {
          intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        }

        //noinspection ConstantConditions
        String key = asHtml && !asAmazon ? android.content.Intent.EXTRA_HTML_TEXT : android.content.Intent.EXTRA_TEXT;
        // HTML bodies, except on one manufacturer, go out twice: rendered to styled text under
        // EXTRA_TEXT and raw under EXTRA_HTML_TEXT. Every other body is put raw under EXTRA_TEXT.
        if (asHtml && !asAmazon)
        {
          intent.putExtra(android.content.Intent.EXTRA_TEXT, android.text.Html.fromHtml(body));
          key = Intent.EXTRA_HTML_TEXT;
        }

        intent.putExtra(key, body);
      }
    }

    // The target starts in a new task, with any existing task for it cleared.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    return intent;
  }

  public static synchronized void resetDisplayMetrics(Context context)
  {
    sharedMetrics = null;
  }

  /**
   * The diagonal in inches, rounded to the nearest whole number, must be at least 7. 1200x1920 at
   * 216 dpi gives sqrt(5126400 / 46656), about 10.48, rounded to 10, so a tablet.
   */
  public static boolean isTablet(Context context)
  {
    DisplayMetrics metrics = KDUtils.getDisplayMetrics(context);
    int widthPixels = metrics.widthPixels;
    int heightPixels = metrics.heightPixels;
    double inches = Math.sqrt((widthPixels * widthPixels + heightPixels * heightPixels) / (metrics.xdpi * metrics.ydpi));
    return Math.floor(inches + 0.5) >= 7;
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  public static void enableImmersiveMode(View decorView)
  {
    // KitKat and later hide both bars in sticky immersive mode; older versions hide the status bar
    // and only dim navigation with low profile.
    decorView.setSystemUiVisibility(
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
        ?
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        :
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LOW_PROFILE
    );
  }

  /**
   * False for an empty array; true only when there is at least one element and each one is zero.
   */
  public static boolean allZero(int[] array)
  {
    if (array.length < 1)
    {
      return false;
    }

    for (int value : array)
    {
      if (value != 0)
      {
        return false;
      }
    }

    return true;
  }
}
