/*
 * Fans each broadcast out to other receivers named in this receiver's own manifest metadata. On
 * the first onReceive it reads each metadata entry whose key starts with "forward.", creates an
 * instance of the class named by the value and keeps it. Each broadcast then goes to every kept
 * receiver in list order, and this receiver's pending result is handed to each one first. A
 * failure in one forwarded receiver is logged and does not stop the others.
 */
package com.g5e.xpromo;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class CompositeBroadcastReceiver extends BroadcastReceiver {
  /**
   * Null until the first broadcast; it is created just before LoadReceivers fills it, so receivers
   * load once per instance.
   */
  protected ArrayList<BroadcastReceiver> m_receivers;

  protected void LoadReceivers(Context context) {
    try {
      ActivityInfo receiverInfo = context.getPackageManager().getReceiverInfo(new ComponentName(context, getClass()), PackageManager.GET_META_DATA);
      if(receiverInfo != null && receiverInfo.metaData != null && receiverInfo.metaData.keySet() != null) {
        for(String key : receiverInfo.metaData.keySet()) {
          if(key.startsWith("forward.")) {
            String className = receiverInfo.metaData.getString(key);
            Log.i("CompositeBroadcastReceiver", "Receiver found: \"" + className + "\".");
            try {
              // The class needs a public no-argument constructor. Any failure other than a missing
              // class leaves this loop through the outer catch, so keys not yet visited are
              // skipped.
              BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(className).newInstance();
              m_receivers.add(receiver);
            } catch(ClassNotFoundException ex) {
              Log.e("CompositeBroadcastReceiver", "Unable to load class: " + className + ".");
            }
          }
        }
      }
    } catch(Throwable t) {
      Log.e("CompositeBroadcastReceiver", "Unable to get receivers info.");
      t.printStackTrace();
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    //Load Receivers if not loaded yet
    if(m_receivers == null) {
      m_receivers = new ArrayList<BroadcastReceiver>();
      LoadReceivers(context);
    }

    //Call onReceive() for each receiver
    for(BroadcastReceiver receiver : m_receivers) {
      try {
        //hand this receiver's pending result to the forwarded receiver
        Method getPendingResult = BroadcastReceiver.class.getDeclaredMethod("getPendingResult");
        Method setPendingResult = BroadcastReceiver.class.getDeclaredMethod("setPendingResult", getPendingResult.getReturnType());
        //equivalent of receiver.setPendingResult(getPendingResult())
        setPendingResult.invoke(receiver, getPendingResult.invoke(this));
      }
      catch (Throwable t) {
        t.printStackTrace();
      }
      //call onReceive for the current receiver
      try {
        receiver.onReceive(context, intent);
      }
      //catch any exception coming from the receiver
      catch (Throwable t) {
        Log.e("CompositeBroadcastReceiver", "Forwarding to " + receiver.getClass().getName() + " failed.");
        t.printStackTrace();
      }
    }
  }
}
