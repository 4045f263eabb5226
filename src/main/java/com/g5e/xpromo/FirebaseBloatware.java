/*
 * Sends game reports to Firebase Analytics. onInitialize gets the analytics instance that onReport
 * uses, so reports must come after initialization. One report can log two events: the Firebase
 * event mapped from its title, and a level-up event for the "inc_level" category.
 */
package com.g5e.xpromo;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

class FirebaseBloatware implements IActivityListener
{
  /**
   * Maps report titles to Firebase event names; a title with no entry logs nothing from the first
   * branch.
   */
  final Map<String, String> m_reportEvents;

  FirebaseBloatware(Map<String, String> reportEvents)
  {
    m_reportEvents = reportEvents;
  }

  @Override
  public void onInitialize(Activity activity)
  {
    m_analytics = FirebaseAnalytics.getInstance(activity);
  }

  @Override
  public void onPurchase(Object it, String productTileId, int price, String transactionId)
  {
  }

  @Override
  public void onShowOffer(String offerName)
  {
  }

  @Override
  public void onReport(String title, String category, String[] parameters)
  {
    final String firebaseEvent = m_reportEvents.get(title);
    if (firebaseEvent != null)
    {
      if (firebaseEvent == "tutorial_complete")
        m_analytics.logEvent("tutorial_complete", new Bundle());
      else
        m_analytics.logEvent(firebaseEvent, new Bundle());
    }

    // parameters[1] holds the level: for parameters {"x","7"}, LEVEL_UP is logged with level 7. A
    // value that is not a number makes parseLong throw.
    if (category.equals("inc_level") && parameters.length >= 2)
    {
      Bundle bundle = new Bundle();
      bundle.putLong(FirebaseAnalytics.Param.LEVEL, Long.parseLong(parameters[1]));
      m_analytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, bundle);
    }
  }

  @Override
  public void onShutdown()
  {
  }

  @Override
  public void onResume()
  {
  }

  @Override
  public void onSuspend()
  {
  }

  FirebaseAnalytics m_analytics;
}
