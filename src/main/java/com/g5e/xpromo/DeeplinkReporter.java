/*
 * Passes deep-link URIs to native code as strings. It sends the launching intent's URI on
 * onInitialize, and each later intent's URI while it is registered with the native context's
 * new-intent listeners. onShutdown unregisters it, and the other callbacks do nothing.
 */
package com.g5e.xpromo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.g5e.KDNativeContext;

class DeeplinkReporter implements IActivityListener, KDNativeContext.OnNewIntentListener
{
  final KDNativeContext m_nativeContext;

  DeeplinkReporter(KDNativeContext nativeContext)
  {
    m_nativeContext = nativeContext;
  }

  @Override
  public void onInitialize(Activity caller)
  {
    Uri uri = caller.getIntent().getData();
    if (uri != null)
      handleOpenURL(uri.toString());

    m_nativeContext.onNewIntentListeners.add(this);
  }

  @Override
  public void onNewIntent(Activity caller, Intent intent)
  {
    Uri uri = intent.getData();
    if (uri != null)
      handleOpenURL(uri.toString());
  }

  @Override
  public void onShutdown()
  {
    m_nativeContext.onNewIntentListeners.remove(this);
  }

  @Override
  public void onResume()
  {
  }

  @Override
  public void onSuspend()
  {
  }

  @Override
  public void onReport(String title, String category, String[] parameters)
  {
  }

  @Override
  public void onShowOffer(String offerName)
  {
  }

  @Override
  public void onPurchase(Object it, String productTileId, int price, String transactionId)
  {
  }

  /**
   * Intents that carry no data never reach this call.
   */
  static native void handleOpenURL(String url);
}
