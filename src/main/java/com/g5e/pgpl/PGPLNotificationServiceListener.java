/*
 * Forwards a push that opens the activity to Util as JSON and ignores messages received without
 * opening it.
 */
package com.g5e.pgpl;

import com.g5e.xpromo.INotificationServiceListener;
import com.pushwoosh.notification.PushMessage;

public class PGPLNotificationServiceListener implements INotificationServiceListener {

    @Override
    public void onMessageReceived(PushMessage message) {
    }

    @Override
    public void onStartActivityForPushMessage(PushMessage message) {
        Util.GetInstance().OnPushReceived(message.toJson());
    }
}
