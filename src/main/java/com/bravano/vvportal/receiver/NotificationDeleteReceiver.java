package com.bravano.vvportal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bravano.vvportal.VVPApplication;

/**
 * The push notification was swiped away (PushNotifier's delete intent "com.bravano.vvportal.notification.del"):
 * the messages it listed are dropped and the launcher badge goes back to zero.
 */
public class NotificationDeleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        VVPApplication.instance.pushMessageList.clear();
        VVPApplication.instance.pushContentList.clear();
        VVPApplication.setBadgeCount(0, null);
    }
}
