/*
 * Turns a JSON push payload with "title" and "content" into a system notification. Parsing runs on
 * the app executor. showNotification records the message in the application, then builds a
 * notification that opens the launch intent on tap and sends a broadcast on dismissal. Once more
 * than one message is stored, it switches to an inbox listing. Every push uses the same
 * notification id, so each new one replaces the previous one.
 */
package com.bravano.vvportal.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v7.graphics.Palette;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;

import java.util.ArrayList;

import org.json.JSONObject;

public final class PushNotifier {

    /**
     * Parses the push payload and shows it as a notification.
     */
    public static void showPushFromJson(final String json) {
        // Malformed JSON only prints a stack trace; missing keys reach showNotification as ""
        // through optString.
        VVPApplication.instance.executor.execute(() -> {
            try {
                JSONObject jsonObject = new JSONObject(json);
                showNotification(jsonObject.optString("title"), jsonObject.optString("content"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private static void showNotification(String title, String content) {
        String finalContentText = content;
        String finalTitle = title;

        VVPApplication.instance.savePushMessage(title, content);

        NotificationCompat.Builder nc = new NotificationCompat.Builder(VVPApplication.instance);

        Intent intent = new Intent();
        VVPApplication.instance.setupLaunchIntent(intent);
        intent.putExtra("START_FROM_NOTIFICATION", true);

        // click → open app
        PendingIntent pi = PendingIntent.getActivity(
                VVPApplication.instance,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Request code 0 with FLAG_UPDATE_CURRENT means each push reuses and updates the same
        // pending intents rather than adding new ones.
        String action = "com.bravano.vvportal.notification.del";
        Intent delIntent = new Intent(action);
        PendingIntent delPi = PendingIntent.getBroadcast(
                VVPApplication.instance,
                0,
                delIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // build inbox style if multiple messages
        NotificationCompat.InboxStyle bigTextStyle = null;
        ArrayList<String> messageList = VVPApplication.instance.pushMessageList;
        ArrayList<String> contents = VVPApplication.instance.pushContentList;

        // Inbox style needs both lists to hold more than one entry. The title becomes sts_20011
        // formatted with the count, one line is added per stored message, and the collapsed text
        // shows this push's title. Example: 3 stored messages give a title formatted with 3 and
        // three lines.
        if (messageList != null && messageList.size() > 1
                && contents != null && contents.size() > 1) {

            int count = messageList.size();
            finalTitle = VVPApplication.instance.getString(R.string.sts_20011, count);
            bigTextStyle = new NotificationCompat.InboxStyle();
            bigTextStyle.setBigContentTitle(finalTitle);
            for (int i = 0; i < count; i++) {
                bigTextStyle.addLine(messageList.get(i));
            }
            finalContentText = title;
        }

        // set style
        if (bigTextStyle != null) {
            nc.setStyle(bigTextStyle);
        }

        // small icon
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Pre-Lollipop devices use the launcher icon as the small icon; newer ones use a
            // separate notification icon.
            nc.setSmallIcon(R.mipmap.ic_launcher);
        } else {
            nc.setSmallIcon(R.mipmap.ic_notification);
        }

        // large icon + color taken from it
        Resources r = VVPApplication.instance.getResources();
        // The same launcher bitmap serves as the large icon and as the Palette source. The vibrant
        // swatch is preferred over the muted one, and no colour is set when neither exists.
        Bitmap bmp = BitmapFactory.decodeResource(r, R.mipmap.ic_launcher);
        nc.setLargeIcon(bmp);

        Palette palette = Palette.from(bmp).generate();
        Palette.Swatch swatch = palette.getMutedSwatch();
        Palette.Swatch swatch2 = palette.getVibrantSwatch();
        if (swatch2 != null) {
            nc.setColor(swatch2.getRgb());
        } else if (swatch != null) {
            nc.setColor(swatch.getRgb());
        }

        if (!VVPApplication.isInForeground()) {
            // The full-screen intent is only attached while the app is not in the foreground.
            nc.setFullScreenIntent(pi, true);
        }

        // finalize
        nc.setContentTitle(finalTitle)
                .setContentText(finalContentText)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setDeleteIntent(delPi)
                .setDefaults(-1);

        NotificationManager nm = (NotificationManager) VVPApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            Notification notification = nc.build();
            // The badge count is the number of stored push messages.
            VVPApplication.setBadgeCount(VVPApplication.instance.pushMessageList.size(), notification);
            nm.notify(R.id.push_notification_id, notification);
        }
    }
}
