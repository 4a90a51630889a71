/*
 * Turns incoming Firebase push messages into system notifications that open SplashActivity when
 * tapped. onMessageReceived works in two guarded stages. The first reads the notification title
 * and body, builds the tap intent and picks an icon, and any failure there drops the message. The
 * second posts the notification through one of two branches chosen by API level. getNotificationId
 * gives each post its own ID, and onNewToken only logs the current registration token.
 */
package com.alnovel.omgsys.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.alnovel.omgsys.R;
import com.alnovel.omgsys.ui.activities.SplashActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Tag shared by every debug log in this service.
     */
    static final String TAG = "MyFirebaseMessa";


    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        String title = "", body = "";
        PendingIntent pendingIntent;
        Uri defaultSoundUri;
        int icon;

        try {
            // getNotification() returns null for data-only messages, so this throws, the outer
            // catch logs it and returns, and such messages never produce a notification.
            Log.d(TAG, "onMessageReceived: " + message.getNotification().toString());

            Intent intent = new Intent(this, SplashActivity.class);
            // Failures here are swallowed, so title and body keep their initial values and the
            // intent may lack the task flags.
            try {
                title = message.getNotification().getTitle();
                body = message.getNotification().getBody();
                // Together these flags start SplashActivity in a fresh task and clear any existing
                // one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            } catch (Exception ignored) {
            }


            pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, 0);

            defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Lollipop and later get the dedicated notification drawable, and older releases fall
            // back to the launcher icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                icon = R.drawable.notification_icon;
            } else {
                icon = R.mipmap.ic_launcher;
            }
        } catch (Exception e) {
            Log.d(TAG, "onMessageReceived: " + e.toString());
            return;
        }
        try {
            // JELLY_BEAN is API 16, so this branch covers API 17 and later, and API 16 and below
            // take the else branch.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

                Notification notification = new NotificationCompat.Builder(this)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(icon)
                        .setTicker(getString(R.string.app_name))
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setGroup("notification_my_app_group")
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                        .setContentText(body)
                        .addAction(icon, title, pendingIntent)
                        .build();

                final int NOTIFICATION_ID = 0;

                Intent mainIntent = new Intent(this, SplashActivity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_ONE_SHOT lets this tap intent fire only once.
                PendingIntent mIntent = PendingIntent.getActivity(this, 0 /* Request code */, mainIntent,
                        PendingIntent.FLAG_ONE_SHOT);

                // Posts on the "Default" channel and reads the body from the message again instead
                // of using the body variable.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "Default")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(message.getNotification().getBody())
                        .setAutoCancel(true)
                        .setContentIntent(mIntent);

                NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                final String CHANNEL_ID = "Default";
                // From Android O a notification needs an existing channel, so the channel is
                // registered before posting, and registering the same ID again does not add a
                // second channel.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                            "Default channel",
                            NotificationManager.IMPORTANCE_DEFAULT);

                    mNotifyMgr.createNotificationChannel(channel);
                }
                // A time-based ID gives each message its own entry instead of replacing the
                // previous notification.
                mNotifyMgr.notify(getNotificationId(), mBuilder.build());

            } else {
                // The older-device path reuses the first-stage intent and sets the default
                // notification sound explicitly.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(icon)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setGroup("notification_my_group")
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                notificationManager.notify(getNotificationId() /* ID of notification */, notificationBuilder.build());
            }
        } catch (Exception e) {
            Log.d(TAG, "onMessageReceived: " + e.toString());
        }
    }

    /**
     * The cast keeps only the low 32 bits of the millisecond clock, so the ID wraps and can be
     * negative. Two messages in the same millisecond share an ID, and the later one replaces the
     * earlier.
     */
    private int getNotificationId() {
        int id = 0;
        try {
            id = (int) System.currentTimeMillis();
        } catch (Exception ignored) {
        }
        return id;
    }

    /**
     * Logs the current token with an empty tag, and any failure is ignored. The token is neither
     * stored nor sent anywhere here.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        try {
            Log.d("", "onTokenRefresh: " + FirebaseInstanceId.getInstance().getToken());

        } catch (Exception ignored) {
        }
    }
}
