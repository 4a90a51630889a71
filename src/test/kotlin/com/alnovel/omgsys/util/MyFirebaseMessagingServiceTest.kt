/*
 * Checks that a push message carrying a title and a body makes MyFirebaseMessagingService post
 * exactly one notification. That notification has the same title and text, and its tap intent
 * targets SplashActivity. The message is built from a Bundle of gcm.n keys, and the service is
 * created through Robolectric.
 */
package com.alnovel.omgsys.util

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.alnovel.omgsys.AppTest
import com.alnovel.omgsys.ui.activities.SplashActivity
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest : AppTest() {

    @Test
    fun aPushMessageWithTitleAndBodyPostsANotificationThatOpensTheSplash() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        // the keys firebase-messaging reads a notification message from
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Live tonight")
            putString("gcm.n.body", "Evening Talk at 20:00")
        }))
        // single() fails if no notification, or more than one, was posted.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Live tonight", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Evening Talk at 20:00", posted.extras.getString(Notification.EXTRA_TEXT))
        // Reads the component of the intent saved inside the notification's pending intent.
        assertEquals(SplashActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
        // onNewToken is called last; the test only needs it to return without throwing.
        service.onNewToken("token")
    }
}
