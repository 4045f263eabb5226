/*
 * Static helpers for native code. They map display rotation to orientation codes, handle the
 * install referrer, return the launch URL and relay push data. RetrieveInstallReferrer fetches the
 * referrer once through the Install Referrer API and stores it in shared preferences.
 * GetInstallReferrer later reads it, extracts the value that follows pgplReferrerId, and blanks
 * the stored copy once the key is found. A push that opens the app reaches OnPushReceived, which
 * forwards its link to native code and keeps it for GetLastCustomPushData.
 */
package com.g5e.pgpl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Surface;
import android.view.WindowManager;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.g5e.KDNativeContext;

import java.net.URLDecoder;

import org.json.JSONObject;

public class Util
{
    private static Util mInstance = null;

    public static final int DEVICE_ORIENTATION_UNKNOWN                  = 0;
    public static final int DEVICE_ORIENTATION_PORTRAIT                 = 1;
    public static final int DEVICE_ORIENTATION_PORTRAIT_UPSIDE_DOWN     = 2;
    public static final int DEVICE_ORIENTATION_LANDSCAPE_LEFT           = 3;
    public static final int DEVICE_ORIENTATION_LANDSCAPE_RIGHT          = 4;

    public static final String PGPL_PREFS = "com.g5e.pgpl.prefs";
    public static final String KEY_REFERRER = "referrer";
    public static final String PGPL_KEY_REFERRER = "pgplReferrerId";

    public static int GetDeviceOrientation(KDNativeContext nativeContext)
    {
        final WindowManager windowManager = (WindowManager) nativeContext.getActivity().getSystemService(Context.WINDOW_SERVICE);
        // Reads the display rotation as a Surface.ROTATION constant. ROTATION_90 maps to landscape
        // right, ROTATION_270 to landscape left, and any other value to
        // DEVICE_ORIENTATION_UNKNOWN.
        final int rotation = windowManager.getDefaultDisplay().getOrientation();

        switch(rotation)
        {
            case Surface.ROTATION_0:
                return DEVICE_ORIENTATION_PORTRAIT;
            case Surface.ROTATION_90:
                return DEVICE_ORIENTATION_LANDSCAPE_RIGHT;
            case Surface.ROTATION_180:
                return DEVICE_ORIENTATION_PORTRAIT_UPSIDE_DOWN;
            case Surface.ROTATION_270:
                return DEVICE_ORIENTATION_LANDSCAPE_LEFT;
        }

        return DEVICE_ORIENTATION_UNKNOWN;
    }

    /**
     * Referrer cached for the process, filled from preferences on the first read or by the API
     * callback. Null means it has not been loaded yet.
     */
    private static String mInstallReferrer;
    public static String GetInstallReferrer(KDNativeContext nativeContext)
    {
        if(mInstallReferrer == null)
        {
            final SharedPreferences preferences = nativeContext.getActivity().getSharedPreferences(PGPL_PREFS, Context.MODE_PRIVATE);
            // A missing entry reads as an empty string, so the key search below finds nothing.
            mInstallReferrer = preferences.getString(KEY_REFERRER, "");
        }

        System.out.println("[pgpl] received install referrer: " + mInstallReferrer);

        String referrer;
        try
        {
            referrer = URLDecoder.decode(mInstallReferrer,"UTF-8");
        }
        catch (Throwable e)
        {
            return "";
        }

        // indexOf matches the key anywhere in the decoded string, not only at the start of a
        // parameter.
        int keyIndex = referrer.indexOf(PGPL_KEY_REFERRER);
        if(keyIndex == -1)
        {
            System.out.println("[pgpl] pgplReferrerId not found");
            return "";
        }

        SharedPreferences preferences = nativeContext.getActivity().getSharedPreferences(PGPL_PREFS, Context.MODE_PRIVATE);
        // Only the stored copy is blanked; mInstallReferrer keeps the value, so repeated calls in
        // the same process return the same code. The key stays present, so RetrieveInstallReferrer
        // does not query again.
        preferences.edit().putString(KEY_REFERRER, "").apply();

        // Skips the key plus one separator character, then cuts at whichever of '%' or '&' comes
        // first. For "a=1&pgplReferrerId=ab12&c=2", the tail is "ab12&c=2", '&' sits at index 4,
        // and the result is "ab12".
        String xpromoCode = referrer.substring(keyIndex + PGPL_KEY_REFERRER.length() + 1);
        int end = xpromoCode.indexOf('%');
        int amp = xpromoCode.indexOf('&');
        if(amp != -1 && (end == -1 || amp < end))
            end = amp;

        if(end != -1)
        {
            xpromoCode = xpromoCode.substring(0, end);
        }

        return xpromoCode;
    }


    public static void RetrieveInstallReferrer(final KDNativeContext nativeContext) {
        SharedPreferences preferences = nativeContext.getActivity().getSharedPreferences(PGPL_PREFS, Context.MODE_PRIVATE);

        // The API is queried only while no referrer entry exists. Once any value is stored, even
        // an empty one, no new query happens.
        if(!preferences.contains(KEY_REFERRER)){

            final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(nativeContext.getActivity()).build();
            System.out.println("[pgpl] Install Referrer API client created");

            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:

                            try {
                                ReferrerDetails details = referrerClient.getInstallReferrer();

                                mInstallReferrer = details.getInstallReferrer();
                                // The cache and the preference are set together, so a
                                // GetInstallReferrer call in this process sees the value without
                                // reloading.
                                preferences.edit().putString(KEY_REFERRER, mInstallReferrer).apply();

                                System.out.println("[pgpl] received install referrer: " + mInstallReferrer);

                            } catch (Exception e){
                                System.err.println("[pgpl] Install Referrer API exception. getInstallReferrer will be unavailable: "+e.getMessage());
                                e.printStackTrace(System.err);
                            }

                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            System.out.println("[pgpl] Install Referrer API not supported by the app");
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            System.out.println("[pgpl] Install Referrer API failed to initiate connection");
                            break;
                    }
                    // The connection is closed after any response code, whether or not a referrer
                    // was read.
                    referrerClient.endConnection();
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    System.out.println("[pgpl] Install Referrer API disconnected");
                }
            });
        }
    }

    public static String GetLaunchURL(KDNativeContext nativeContext) {
        Intent intent = nativeContext.getActivity().getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();

        String launchURL = "";

        // Only a VIEW intent that carries data gives a URL; any other launch returns an empty
        // string.
        if(Intent.ACTION_VIEW.equals(action)){

            if(data != null)
                launchURL = data.toString();
        }

        return launchURL;
    }

    public static Util GetInstance()
    {
        if(mInstance == null)
        {
            mInstance = new Util();
        }
        
        return mInstance;
    }

    public void OnPushReceived(JSONObject json)
    {
        String link = json.optString("u");
        // The method acts only when onStart is true. A missing "u" gives an empty link, which is
        // still forwarded and stored.
        boolean openedFromApp = json.optBoolean("onStart");

        if(link != null && openedFromApp)
        {
            try
            {
                // Calls the native overload that takes the link string. Anything it throws is
                // swallowed, so the link is still stored below.
                OnPushReceived(link);
            }
            catch (Throwable e)
            {

            }

            mLastCustomPushData = link;
        }
    }

    /**
     * Link from the last push that opened the app. GetLastCustomPushData returns an empty string
     * while it is null.
     */
    private static String mLastCustomPushData;

    public static String GetLastCustomPushData()
    {
        if(mLastCustomPushData == null)
            return "";

        return mLastCustomPushData;
    }

    public native void OnPushReceived(String data);
}
