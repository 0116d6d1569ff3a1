package com.bravano.vvportal.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bravano.vvportal.VVPApplication;
import com.qianhuaz.axvNOY2.R;
import com.tencent.android.tpush.XGPushBaseReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    private final VVPApplication app = VVPApplication.instance;
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    private Notification push(String title, String content) throws Exception {
        Notification previous = notifications.getNotification(R.id.push_notification_id);
        app.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).setPackage(app.getPackageName())
                .putExtra("content", "{\"title\":\"" + title + "\",\"content\":\"" + content + "\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Notification n = notifications.getNotification(R.id.push_notification_id);
            if (n != null && n != previous) {
                return n;
            }
        }
        throw new AssertionError("no notification for " + title);
    }

    private int lastBadge() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.get(i).getAction())) {
                return sent.get(i).getIntExtra("badge_count", -1);
            }
        }
        return -1;
    }

    @Test
    public void aTextMessageIsShownAsANotificationThatOpensTheAppAndIsKept() throws Exception {
        Notification n = push("New course", "Lesson 3 is out");

        assertEquals("Lesson 3 is out", n.extras.getString(Notification.EXTRA_TEXT));
        // its colour is the app icon's (PushNotifier's palette of it)
        assertNotEquals(Notification.COLOR_DEFAULT, n.color);
        assertEquals(Arrays.asList("New course"), app.pushMessageList);
        assertEquals(Arrays.asList("Lesson 3 is out"), app.pushContentList);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(open.getBooleanExtra("START_FROM_NOTIFICATION", false));
        assertEquals(1, lastBadge());
    }

    @Test
    public void aSecondMessageListsBothInInboxStyleAndDeletingTheNotificationClearsTheList() throws Exception {
        push("New course", "Lesson 3 is out");
        Notification n = push("Sale", "Half price today");

        assertEquals("2 new messages", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sale", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Arrays.asList("New course", "Sale"), Arrays.asList(
                n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString(),
                n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[1].toString()));
        assertEquals(2, lastBadge());

        assertNotNull(n.deleteIntent);
        n.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.pushMessageList.isEmpty());
        assertTrue(app.pushContentList.isEmpty());
        assertEquals(0, lastBadge());
    }
}
