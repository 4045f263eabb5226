/*
 * Connects the Adjust SDK to the activity lifecycle and to game events. onInitialize builds the
 * config, using sandbox with verbose logging in debug mode and production otherwise. It then
 * starts the SDK, tags every session with the device ID, forwards any launch URI and registers for
 * later intents, which onNewIntent forwards the same way until onShutdown unregisters. onReport
 * and onPurchase turn game events into Adjust events, and both do nothing until onInitialize has
 * set m_config.
 */
package com.g5e.xpromo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.g5e.KDNativeContext;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;

import java.util.Map;

class AdjustBloatware implements IActivityListener, KDNativeContext.OnNewIntentListener
{
  final String m_apiKey;
  final boolean m_isDebugMode;
  final String m_uniqueDeviceID;
  final String m_purchaseToken;
  /**
   * Maps a report title to an Adjust event token; titles missing from the map are not tracked.
   */
  final Map<String, String> m_reportEventTokens;
  final KDNativeContext m_nativeContext;

  AdjustBloatware(String apiKey, boolean isDebugMode, String uniqueOverrideID, String purchaseToken, Map<String, String> reportEventTokens, KDNativeContext nativeContext)
  {
    m_apiKey = apiKey;
    m_isDebugMode = isDebugMode;
    m_uniqueDeviceID = uniqueOverrideID;
    m_purchaseToken = purchaseToken;
    m_reportEventTokens = reportEventTokens;
    m_nativeContext = nativeContext;
  }

  @Override
  public void onInitialize(Activity activity)
  {
    final String environment = m_isDebugMode ? "sandbox" : "production";
    m_config = new AdjustConfig(activity, m_apiKey, environment);
    if (m_isDebugMode)m_config.setLogLevel(LogLevel.VERBOSE);
    Adjust.onCreate(m_config);
    // Added as a session callback parameter, so the device ID goes with each session Adjust sends
    // after this call.
    Adjust.addSessionCallbackParameter("udid", m_uniqueDeviceID);

    Uri uri = activity.getIntent().getData();
    if (uri != null)
      Adjust.appWillOpenUrl(uri, activity.getApplicationContext());

    m_nativeContext.onNewIntentListeners.add(this);
  }

  @Override
  public void onNewIntent(Activity caller, Intent intent)
  {
    Uri uri = intent.getData();
    if (uri != null)
      Adjust.appWillOpenUrl(uri, caller.getApplicationContext());
  }

  @Override
  public void onShutdown()
  {
    m_nativeContext.onNewIntentListeners.remove(this);
  }

  @Override
  public void onResume()
  {
    Adjust.onResume();
  }

  @Override
  public void onSuspend()
  {
    Adjust.onPause();
  }

  @Override
  public void onReport(String title, String category, String[] parameters)
  {
    // A null config means onInitialize has not run, so the SDK was never started.
    if (m_config == null)
      return;

    final String adjustEventId = m_reportEventTokens.get(title);
    if (adjustEventId != null)
      Adjust.trackEvent(new AdjustEvent(adjustEventId));
  }

  @Override
  public void onShowOffer(String offerName)
  {
  }

  @Override
  public void onPurchase(Object it, String productTileId, int price, String transactionId)
  {
    if (m_config == null)
      return;

    if (productTileId == null)
      return;

    final AdjustEvent event = new AdjustEvent(m_purchaseToken);
    // price is in hundredths of a dollar, so 499 becomes 4.99 USD.
    event.setRevenue((double)price * 0.01, "USD");
    // The transaction ID is attached to the event as its order ID.
    event.setOrderId(transactionId);
    Adjust.trackEvent(event);
  }

  AdjustConfig m_config;
}
