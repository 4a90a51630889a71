/*
 * Checks MainActivity's five-tab navigation. The bottom icons and drawer items must switch the
 * visible tab fragment and swap each icon between its selected and unselected drawable, and
 * moveToBackStack must walk back through earlier tabs. Drawer items also open the search screen, a
 * share chooser and social-link views. The notifications and about-app tabs fetch content when
 * shown, so their static holders are emptied before each test, and settle waits for those fetches
 * before a test ends.
 */
package com.alnovel.omgsys

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import com.alnovel.omgsys.constants.ServerUrls
import com.alnovel.omgsys.ui.activities.ui.webcontent.WebContentFragment
import com.alnovel.omgsys.ui.notifications.dummy.NotificationContent
import com.alnovel.omgsys.ui.search.SearchFragment
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {

    /**
     * The three lists run in parallel, indexed by tab number 0 to 4: icons[i] is the bottom button
     * for tab i, and selected[i] and unselected[i] are the drawables it shows when that tab is or
     * isn't current.
     */
    private val icons = listOf(R.id.navigation_home, R.id.navigation_notifications, R.id.navigation_settings,
        R.id.electronic_rosary_fragment, R.id.info_fragment)
    private val selected = listOf(R.drawable.group_1227, R.drawable.notificationsselectedb, R.drawable.settingsselected,
        R.drawable.rosryselectedb, R.drawable.aboutappselectedb)
    private val unselected = listOf(R.drawable.homeunselected, R.drawable.group_1229, R.drawable.gear,
        R.drawable.pray, R.drawable.noun_info_2746478)

    /**
     * Asserts that tab is current, that only its fragment view is VISIBLE and the other four GONE,
     * and that each button was drawn from the matching resource; for tab 2, the settings button
     * must show selected[2] and the other four their unselected[i].
     */
    private fun assertTab(main: MainActivity, tab: Int) {
        assertEquals(tab, main.m_nCurrentTab)
        for (i in 0..4) {
            assertEquals(if (i == tab) View.VISIBLE else View.GONE, main.m_aryFragments[i].view!!.visibility)
            val drawn = shadowOf(main.findViewById<ImageButton>(icons[i]).drawable).createdFromResId
            assertEquals((if (i == tab) selected else unselected)[i], drawn)
        }
    }

    /**
     * The tabs fill these static holders, so leftovers from an earlier test would make settle pass
     * at once or show stale content.
     */
    @Before
    fun emptyTheTabsContent() {
        NotificationContent.ITEMS.clear()
        WebContentFragment.ITEM_MAP.clear()
    }

    /** Waits for the one fetch each of the notifications and about-app tabs, so no answer reaches a later test. */
    private fun settle() = waitUntil("the tabs' fetches") {
        NotificationContent.ITEMS.size == 3 && WebContentFragment.ITEM_MAP.containsKey(ServerUrls.pageContactUs)
    }

    @Test
    fun bottomIconsSwitchTheTabsAndTheTabBackStackReturnsToTheEarlierOne() {
        val main = startMain()
        assertTab(main, 0)
        // The loop ends on 0, so the history is 0,1,2,3,4,0; two back steps must then land on 4
        // and then on 3.
        for (tab in listOf(1, 2, 3, 4, 0)) {
            main.findViewById<View>(icons[tab]).performClick()
            assertTab(main, tab)
        }
        settle()
        main.moveToBackStack()
        assertTab(main, 4)
        main.moveToBackStack()
        assertTab(main, 3)
    }

    @Test
    fun drawerItemsReachTheirScreensAndStartTheShareAndSocialIntents() {
        val main = startMain()
        val menu = main.slidingRootNav!!.layout
        menu.findViewById<View>(R.id.search_menu).performClick()
        main.supportFragmentManager.executePendingTransactions()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragment_layout_main) is SearchFragment)
        // Each pair is a drawer item and the tab it must make current; home comes last so the
        // search screen opened above is still there for it to drop.
        for ((item, tab) in listOf(R.id.search_notification to 1, R.id.settings_menu to 2, R.id.info_menu to 4, R.id.home_menu to 0)) {
            menu.findViewById<View>(item).performClick()
            assertTab(main, tab)
        }
        settle()
        // home also drops the screens pushed over the tabs
        main.supportFragmentManager.executePendingTransactions()
        assertNull(main.supportFragmentManager.findFragmentById(R.id.fragment_layout_main))

        menu.findViewById<View>(R.id.share_menu).performClick()
        // The share item starts a chooser that wraps an ACTION_SEND intent, checked through the
        // chooser's EXTRA_INTENT.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)

        for ((item, url) in listOf(R.id.youtube to "https://www.youtube.com/channel/examplechannel",
                R.id.facebook to "https://www.facebook.com/examplechannel/",
                R.id.twitter to "https://twitter.com/examplechannel", R.id.instagram to "https://instagram.com")) {
            // A resolving activity is registered for each URL before the tap, so the view intent
            // has a match; the started intent must carry exactly that URL as its data.
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "x"; name = "y" } })
            menu.findViewById<View>(item).performClick()
            val view = shadowOf(main).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(url, view.dataString)
        }
    }
}
