/*
 * Checks SplashActivity's two launch paths. A first run asks for a language; choosing Arabic
 * stores it and opens MainActivity laid out right to left. A later run opens MainActivity after a
 * three-second delay without asking. A splash left during that delay must later open neither the
 * dialog nor any activity.
 */
package com.alnovel.omgsys.ui.activities

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.alnovel.omgsys.AppTest
import com.alnovel.omgsys.MainActivity
import com.alnovel.omgsys.R
import com.alnovel.omgsys.util.PrefUti
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest : AppTest() {

    @Test
    fun firstLaunchAsksTheLanguageAndArabicTurnsTheMainScreenRightToLeft() {
        val splash = passFirstRunSplash(R.id.radio_arabic)

        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)
        assertEquals("ar", PrefUti.getLocale(app))
        assertTrue(PrefUti.isLanguageAlertShownOnce(app))

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals(View.LAYOUT_DIRECTION_RTL, main.findViewById<ConstraintLayout>(R.id.container).layoutDirection)
    }

    @Test
    fun laterLaunchGoesOnAfterThreeSecondsWithoutAsking() {
        PrefUti.setLanguageAlertShownOnce(app)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // 2900 ms plus 100 ms brackets the three-second delay: nothing has started just before it,
        // and MainActivity has started right at it.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS)
        assertNull(shadowOf(splash).nextStartedActivity)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun leavingDuringTheDelayOpensNothingLater() {
        // first is built before the flag is set, so it takes the language path; later is built
        // after, so it takes the timed path. Both are backed out of and destroyed before the delay
        // would end.
        val first = Robolectric.buildActivity(SplashActivity::class.java).setup()
        PrefUti.setLanguageAlertShownOnce(app)
        val later = Robolectric.buildActivity(SplashActivity::class.java).setup()
        first.get().onBackPressed()
        later.get().onBackPressed()
        first.destroy()
        later.destroy()
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(nextStarted())
    }
}
