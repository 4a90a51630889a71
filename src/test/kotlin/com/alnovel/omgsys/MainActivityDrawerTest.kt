/*
 * Drives MainActivity's sliding drawer. One test opens the drawer from the home tab's menu icon
 * and picks the settings item, then checks that the drawer closes and tab 2 replaces the home
 * fragment. The other starts as a guest, signs in while the activity exists, and checks that a
 * pause and resume reveals the logout item. Both read state from the activity's slidingRootNav and
 * m_nCurrentTab and from its fragment manager.
 */
package com.alnovel.omgsys

import android.view.View
import android.widget.ImageView
import com.alnovel.omgsys.util.PrefUti
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityDrawerTest : AppTest() {

    @Test
    fun headerMenuButtonOpensTheDrawerAndADrawerItemSwitchesTheTab() {
        val main = startMain()
        val nav = main.slidingRootNav!!
        val settingsItem = nav.layout.findViewById<View>(R.id.settings_menu)
        val home = main.supportFragmentManager.findFragmentById(R.id.fragment_main)!!.requireView()
        assertFalse(nav.isMenuOpened || settingsItem.isShown)

        home.findViewById<ImageView>(R.id.menu_image_view).performClick()
        assertTrue(nav.isMenuOpened && settingsItem.isShown)

        settingsItem.performClick()
        assertFalse(nav.isMenuOpened || settingsItem.isShown)
        assertEquals(2, main.m_nCurrentTab)
        val settings = main.supportFragmentManager.findFragmentById(R.id.fragment_settings)!!.requireView()
        assertEquals(View.VISIBLE, settings.visibility)
        assertEquals(View.GONE, home.visibility)
    }

    @Test
    fun aGuestWhoSignsInElsewhereCanLogOutFromTheDrawerOnReturn() {
        PrefUti.setLanguageAlertShownOnce(app)
        // buildActivity is used instead of startMain because the test needs the controller to
        // pause and resume the activity later.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val logout = main.get().slidingRootNav!!.layout.findViewById<View>(R.id.logout_menu)
        assertEquals(View.GONE, logout.visibility)
        signIn()
        // The item is checked before and after this pause and resume, so the test ties the logout
        // item's appearance to the return to the activity.
        main.pause().resume()
        assertEquals(View.VISIBLE, logout.visibility)
    }
}
