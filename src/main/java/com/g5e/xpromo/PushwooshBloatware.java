/*
 * Sets up Pushwoosh push notifications and ties them to the activity lifecycle. onInitialize
 * configures and registers the shared Pushwoosh instance and passes its hardware ID to native
 * code. It then loads the notification listeners, which sends any pushes queued before startup.
 * Resume, suspend and shutdown are passed on to G5NotificationServiceExtension.
 */
package com.g5e.xpromo;

import android.app.Activity;
import android.content.Context;

import com.pushwoosh.Pushwoosh;
import com.pushwoosh.tags.TagsBundle;

import java.util.Map;

import org.json.JSONObject;

class PushwooshBloatware implements IActivityListener
{
  final String m_apiKey;

  PushwooshBloatware(String apiKey)
  {
    m_apiKey = apiKey;
  }

  @Override
  public void onInitialize(Activity caller)
  {
    m_context = caller;
    try
    {
      m_manager = Pushwoosh.getInstance();
      m_manager.setSenderId("YOUR_SENDER_ID");
      m_manager.setAppId(m_apiKey);
      m_manager.registerForPushNotifications();
      gotHardwareID(m_manager.getHwid());
      
      // listen for extra push messages
      G5NotificationServiceExtension.LoadListeners(m_context);
    }
    catch (Exception e)
    {
      m_manager = null;
      // Any setup failure clears the manager and is rethrown as an Error.
      throw new Error(e);
    }
  }

  @Override
  public void onShowOffer(String offerName)
  {
  }

  @Override
  public void onPurchase(Object it, String productTileId, int price, String transactionId)
  {
  }

  @Override
  public void onShutdown()
  {
    m_manager = null;
    G5NotificationServiceExtension.onShutdown();
  }

  @Override
  public void onResume()
  {
    G5NotificationServiceExtension.onResume();
  }

  @Override
  public void onSuspend()
  {
    G5NotificationServiceExtension.onSuspend();
  }

  @Override
  public void onReport(String title, String category, String[] parameters)
  {
  }

  native void gotHardwareID(String id);

  private Pushwoosh m_manager;
  private Context m_context;
  /**
   * Converts the map to JSON and sends it as tags. It uses m_manager, so it must be called between
   * onInitialize and onShutdown.
   */
  public void sendTags(Map<String, Object> values) {
    final TagsBundle.Builder builder = new TagsBundle.Builder();
    final JSONObject json = new JSONObject(values);
    builder.putAll(json);
    m_manager.setTags(builder.build());
  }
}
