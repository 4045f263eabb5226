/*
 * Callbacks through which each integration follows the activity lifecycle (initialize, resume,
 * suspend, shutdown) and receives game reports, offer displays and purchases.
 */
package com.g5e.xpromo;

import android.app.Activity;

interface IActivityListener {
  public void onInitialize(Activity activity);
  public void onShutdown();

  public void onResume();
  public void onSuspend();

  public void onReport(String title, String category, String[] parameters);
  public void onShowOffer(String offerName);
  public void onPurchase(Object it,
                         String productTileId, int price,
                         String transactionId);
}
