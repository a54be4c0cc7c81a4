/*
 * Turns incoming Firebase Cloud Messaging messages into high-priority notifications on one
 * announcements channel. onMessageReceived picks a title and body, and showNotification registers
 * the channel, builds a notification that reopens MainActivity, and posts it.
 */
package com.zalvovio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class RasFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "RasFirebaseMsg";
    public static final String CHANNEL_ID = "announcements";
    public static final String CHANNEL_NAME = "ZalvoVio Announcements";

    /**
     * Channels exist only on API 26 and later. Registering the same CHANNEL_ID again does no harm,
     * so this can run before every notification.
     */
    public static void createChannel(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm != null) {
                NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("Notifications and updates from ZalvoVio");
                nm.createNotificationChannel(ch);
            }
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        Log.d(TAG, "Refreshed FCM token");
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        super.onMessageReceived(message);
        String title = "ZalvoVio Update";
        String body = "";
        // A notification payload takes precedence over data fields. With FCM, messages that carry
        // one reach this method only while the app is in the foreground.
        if (message.getNotification() != null) {
            if (message.getNotification().getTitle() != null)
                title = message.getNotification().getTitle();
            if (message.getNotification().getBody() != null)
                body = message.getNotification().getBody();
        } else if (!message.getData().isEmpty()) {
            // data-only message: title/body come from the payload data.
            if (message.getData().containsKey("title")) title = message.getData().get("title");
            // "body" wins over "message". For example, data {message: "Hi"} gives body "Hi", and
            // {body: "A", message: "B"} gives "A".
            if (message.getData().containsKey("body")) body = message.getData().get("body");
            else if (message.getData().containsKey("message")) body = message.getData().get("message");
        }
        showNotification(title, body);
    }

    private void showNotification(String title, String body) {
        createChannel(this);
        Intent launch = new Intent(this, MainActivity.class);
        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent. FLAG_IMMUTABLE is required on API 31 and later.
        PendingIntent pi = PendingIntent.getActivity(this, 0, launch,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_zalvovio)
            .setColor(0xFF55C2FF)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi);
        // If the launcher bitmap is missing or fails to decode, only the large icon is dropped.
        try {
            Bitmap icon = BitmapFactory
                .decodeResource(getResources(), R.mipmap.ic_launcher);
            if (icon != null) b.setLargeIcon(icon);
        } catch (Exception ignored) {}

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The id is the low 32 bits of the current time, so posts in different milliseconds stack
        // instead of replacing each other.
        if (nm != null) nm.notify((int) System.currentTimeMillis(), b.build());
    }
}
