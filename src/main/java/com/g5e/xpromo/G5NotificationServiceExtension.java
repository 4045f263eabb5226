/*
 * Extends the Pushwoosh notification service so that incoming pushes and notification taps reach
 * listeners named in application metadata. All state is static and shared by service instances and
 * the PushwooshBloatware callbacks. Messages that arrive before LoadListeners runs are queued, and
 * LoadListeners then dispatches the received messages first and the taps second. onResume and
 * onSuspend record whether the app is in front, which decides how onMessageReceived handles a
 * push. onShutdown drops the listeners so that the next LoadListeners reloads them.
 */
package com.g5e.xpromo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.pushwoosh.notification.NotificationServiceExtension;
import com.pushwoosh.notification.PushMessage;

import java.util.ArrayList;

public class G5NotificationServiceExtension extends NotificationServiceExtension {
    private static ArrayList<INotificationServiceListener> Listeners = new ArrayList<INotificationServiceListener>();
    /**
     * Holds taps seen before the listeners load; LoadListeners sends and clears them.
     */
    private static ArrayList<PushMessage> OnStartActivityPendingMessage = new ArrayList<PushMessage>();
    private static ArrayList<PushMessage> OnMessageReceivedPendingMessage = new ArrayList<PushMessage>();
    /**
     * Set at the end of LoadListeners even when loading failed, so later messages are sent
     * straight to the listeners rather than queued.
     */
    private static boolean IsListenersLoaded = false;
    private static boolean IsSuspended = true; // the application is not on top at first

    public static void LoadListeners(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if(info == null) {
                return;
            }
            if(info.metaData != null && info.metaData.keySet() != null) {
                // Each key with this prefix names one listener class, created with its no-argument
                // constructor. Each call appends, so calling again without onShutdown in between
                // adds duplicates.
                for(String key : info.metaData.keySet()) {
                    if(key.startsWith("com.g5e.xpromo.notification_service_listener.")) {
                        String className = info.metaData.getString(key);
                        try {
                            INotificationServiceListener listener = (INotificationServiceListener) Class.forName(className).newInstance();
                            Listeners.add(listener);
                            Log.i("G5NotificationServiceExtension", "Listener loaded: " + className + ".");
                        } catch (ClassNotFoundException ex) {
                            Log.e("G5NotificationServiceExtension", "Unable to load class: " + className + ".");
                        }
                    }
                }
            }
        } catch(Throwable t) {
            Log.e("G5NotificationServiceExtension", "Error while loading NotificationService Listeners");
            t.printStackTrace();
        }
        // Queued messages are replayed only now, once the listener list is complete.
        IsListenersLoaded = true;
        for(PushMessage message : OnMessageReceivedPendingMessage)
        {
            SendMessageReceived(message);
        }
        OnMessageReceivedPendingMessage.clear();
        for(PushMessage message : OnStartActivityPendingMessage)
        {
            SendStartActivityForPush(message);
        }
        OnStartActivityPendingMessage.clear();
    }

    protected static void SendMessageReceived(PushMessage message)
    {
        // A listener that throws is logged and skipped, and the others still get the message.
        for (INotificationServiceListener listener : Listeners) {
            try{
                listener.onMessageReceived(message);
            } catch (Throwable t) {
                Log.e("G5NotificationServiceExtension", "Error: some listener can't handle 'onMessageReceived'.");
                t.printStackTrace();

            }
        }
    }

    protected static void SendStartActivityForPush(PushMessage message)
    {
        for (INotificationServiceListener listener : Listeners) {
            try{
                listener.onStartActivityForPushMessage(message);
            } catch (Throwable t) {
                Log.e("G5NotificationServiceExtension", "Error: some listener can't handle 'onStartActivityForPushMessage'.");
                t.printStackTrace();
            }
        }
    }

    public static void onResume()
    {
        IsSuspended = false;
    }

    public static void onShutdown()
    {
        // The pending queues are left as they are; messages arriving after this are queued again
        // until the next LoadListeners.
        Listeners.clear();
        IsListenersLoaded = false;
    }

    public static void onSuspend()
    {
        IsSuspended = true;
    }

    @Override
    public boolean onMessageReceived(PushMessage message) {
        // In the background, listeners get the message or it is queued, and the base class also
        // handles it. In the foreground the method returns true without notifying listeners or
        // calling the base class.
        if(IsSuspended)
        {
            // Queue the message until the listeners are loaded
            if(IsListenersLoaded) {
                SendMessageReceived(message);
            }
            else
            {
                OnMessageReceivedPendingMessage.add(message);
            }

            return super.onMessageReceived(message);
        }
        else
        {
            return true;
        }
    }

    @Override
    protected void startActivityForPushMessage(PushMessage message) {
        // The base class opens the activity first; listeners are told afterwards, or the tap is
        // queued until they load.
        super.startActivityForPushMessage(message);

        if(IsListenersLoaded) {
            SendStartActivityForPush(message);
        }
        else
        {
            OnStartActivityPendingMessage.add(message);
        }
    }
}
