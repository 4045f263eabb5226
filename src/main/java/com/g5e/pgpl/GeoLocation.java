/*
 * Reports the device's coarse position to native code using the network location provider.
 * CheckAccessibility gates GetCurrentGeoPosition. On the UI thread, that method reports the last
 * known fix at once and then asks for one fresh update. This object is its own LocationListener,
 * so the update, or the network provider being disabled, reaches native code through
 * CallbackGetPosition. Shutdown cancels pending updates.
 */
package com.g5e.pgpl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.g5e.KDNativeContext;

import java.util.List;

public class GeoLocation implements LocationListener {


  private static GeoLocation mInstance;
  private KDNativeContext mNativeContext;
  private LocationManager mLocationManager;
  /**
   * RESULT_ codes go to CallbackGetPosition; ACCESSIBILITY_ codes are returned by
   * CheckAccessibility.
   */
  private static final int RESULT_OK = 0;
  private static final int RESULT_ERROR = 1;
  private static final int ACCESSIBILITY_AUTHORIZED = 1;
  private static final int ACCESSIBILITY_NOT_AVAILABLE = 0;
  private static final int ACCESSIBILITY_NOT_AUTHORIZED = 2;
  private static final int ACCESSIBILITY_NEED_REQUEST_WITH_EXPLANATION = 3;
  private static final int ACCESSIBILITY_NEED_REQUEST_WITHOUT_EXPLANATION = 4;
  private static final int ACCESSIBILITY_LOCATION_SERVICES_DISABLED = 5;



  public GeoLocation(KDNativeContext ctx) {
    mNativeContext = ctx;
    mLocationManager = (LocationManager)mNativeContext.getActivity().getSystemService(Context.LOCATION_SERVICE);
  }

  /**
   * Single shared instance; the context from the first call is kept.
   */
  public static GeoLocation GetInstance(KDNativeContext ctx) {
    if (mInstance == null) {
      mInstance = new GeoLocation(ctx);
    }
    return mInstance;
  }

  public void Shutdown() {
    mLocationManager.removeUpdates(this);
  }

  public native void CallbackGetPosition(int _res, float _latitude, float _longitude);

  /**
   * Checks in this order. No network provider on the device gives 0, and provider switched off
   * gives 5. Coarse location granted gives 1. Otherwise it gives 3 when a rationale should be
   * shown, else 4.
   */
  public int CheckAccessibility() {
    final List<String> providers = mLocationManager.getAllProviders();

    if (providers.indexOf(LocationManager.NETWORK_PROVIDER) < 0) {
      return ACCESSIBILITY_NOT_AVAILABLE;
    }

    if (!mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
      return ACCESSIBILITY_LOCATION_SERVICES_DISABLED;
    }

    int status = ContextCompat.checkSelfPermission(mNativeContext.getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION);
    if (status == PackageManager.PERMISSION_GRANTED) {
      return ACCESSIBILITY_AUTHORIZED;
    }

    if (ActivityCompat.shouldShowRequestPermissionRationale(mNativeContext.getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
      return ACCESSIBILITY_NEED_REQUEST_WITH_EXPLANATION;
    }

    return ACCESSIBILITY_NEED_REQUEST_WITHOUT_EXPLANATION;
  }

  /**
   * Returns false without any callback unless access is authorized. True means the lookup was
   * queued, and native code may then get two callbacks: the last known fix (or an error with 0,0)
   * and later the fresh fix.
   */
  public boolean GetCurrentGeoPosition() {
    if (CheckAccessibility() != ACCESSIBILITY_AUTHORIZED) {
        return false;
    }

    final Runnable collResult = new Runnable() {
      @Override
      public void run() {
        // The criteria only steer the single fresh update; the immediate answer always uses the
        // network provider's last known fix.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setBearingRequired(false);
        criteria.setAltitudeRequired(false);

        String provider = LocationManager.NETWORK_PROVIDER;

        Location last = mLocationManager.getLastKnownLocation(provider);
        if (last == null) {
          CallbackGetPosition(RESULT_ERROR, 0.0f, 0.0f);
        } else {
          CallbackGetPosition(RESULT_OK, (float) last.getLatitude(), (float) last.getLongitude());
        }

        // If the update request is refused for lack of permission, the exception is dropped and
        // only the last-known result is delivered.
        try {
          mLocationManager.requestSingleUpdate(criteria, GeoLocation.this, null);
        } catch (SecurityException e) {
        }
      }
    };
    mNativeContext.getActivity().runOnUiThread(collResult);

    return true;
  }

  @Override
  public void onLocationChanged(Location location) {
    // Coordinates are narrowed from double to float for the native callback.
    CallbackGetPosition(RESULT_OK, (float)location.getLatitude(), (float)location.getLongitude());
  }

  @Override
  public void onProviderDisabled (String provider) {
    System.out.println("[pgpl] LocationListener onProviderDisabled " + provider);
    // An error is reported only when the network provider itself is now off; disabling any other
    // provider is just logged.
    if (!mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
      CallbackGetPosition(RESULT_ERROR, 0.0f, 0.0f);
    }
  }

  @Override
  public void onProviderEnabled(String provider) {
    System.out.println("[pgpl] Location Listener OnProviderEnabled");
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
    System.out.println("[pgpl] LocationListener. " + provider + "onStatus changed. New status = " + status);
  }

}
