/*
 * Feeds hand-built FCM messages straight to RasFirebaseMessagingService and checks the
 * notifications it posts. The title and body come from data keys, a message-only payload falls
 * back to a default title, and tapping the notification leads to MainActivity.
 */
package com.zalvovio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private List<Notification> receive(RemoteMessage message) {
        // setupService creates the service; each call gives a fresh instance.
        RasFirebaseMessagingService service = Robolectric.setupService(RasFirebaseMessagingService.class);
        service.onMessageReceived(message);
        // All notifications the service's manager has posted so far.
        return shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void messagePostsAnnouncementThatReopensMainActivity() {
        // The "message" key is given too, but body wins over it.
        List<Notification> posted = receive(new RemoteMessage.Builder("app@fcm.example")
                .addData("title", "New videos").addData("body", "Two clips added").addData("message", "ignored")
                .build());
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        // Posted on the service's own channel.
        assertEquals(RasFirebaseMessagingService.CHANNEL_ID, n.getChannelId());
        assertEquals("New videos", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Two clips added", n.extras.getString(Notification.EXTRA_TEXT));
        // The tap intent saved in the content PendingIntent targets MainActivity.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void dataOnlyMessageFallsBackToMessageAndDefaultTitle() {
        // Without title and body, the text comes from "message" and the title from the default.
        Notification n = receive(new RemoteMessage.Builder("app@fcm.example").addData("message", "Hi").build()).get(0);
        assertEquals("ZalvoVio Update", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hi", n.extras.getString(Notification.EXTRA_TEXT));
    }
}
