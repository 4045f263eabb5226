package com.g5e.xpromo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.g5e.KDNativeContext;

import d.a.a.e_2;
import d.a.a.g;
import d.a.a.g0;
import d.a.a.h;

import java.util.Map;

class AdjustBloatware implements IActivityListener, KDNativeContext.OnNewIntentListener
{
  final String m_apiKey;
  final boolean m_isDebugMode;
  final String m_uniqueDeviceID;
  final String m_purchaseToken;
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
    m_config = new g(activity, m_apiKey, environment);
    if (m_isDebugMode)m_config.f(g0.VERBOSE);
    e_2.d(m_config);
    e_2.a("udid", m_uniqueDeviceID);

    Uri uri = activity.getIntent().getData();
    if (uri != null)
      e_2.b(uri, activity.getApplicationContext());

    m_nativeContext.onNewIntentListeners.add(this);
  }

  @Override
  public void onNewIntent(Activity caller, Intent intent)
  {
    Uri uri = intent.getData();
    if (uri != null)
      e_2.b(uri, caller.getApplicationContext());
  }

  @Override
  public void onShutdown()
  {
    m_nativeContext.onNewIntentListeners.remove(this);
  }

  @Override
  public void onResume()
  {
    e_2.f();
  }

  @Override
  public void onSuspend()
  {
    e_2.e();
  }

  @Override
  public void onReport(String title, String category, String[] parameters)
  {
    if (m_config == null)
      return;

    final String adjustEventId = m_reportEventTokens.get(title);
    if (adjustEventId != null)
      e_2.g(new h(adjustEventId));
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

    final h event = new h(m_purchaseToken);
    event.e((double)price * 0.01, "USD");
    event.d(transactionId);
    e_2.g(event);
  }

  g m_config;
}
