package com.g5e.xpromo;

import com.pushwoosh.notification.PushMessage;

public interface INotificationServiceListener {
    void onMessageReceived(PushMessage message);
    void onStartActivityForPushMessage(PushMessage message);

}
