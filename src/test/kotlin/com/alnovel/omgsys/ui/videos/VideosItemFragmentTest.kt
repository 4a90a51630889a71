/*
 * Tests the videos list reached from the most-watched and recently-added tiles. @Before clears
 * ITEMS and ITEMSRecently. titles() reads the first itemCount entries of VideoContent.ITEMSTOSHOW,
 * the list the adapter shows. The tests cover switching between the two lists and their selected
 * buttons, loading a row's embed URL, an empty answer, an answer with an item that cannot be
 * parsed and so must not be cached, and recently added falling back to a cached response stored
 * under its URL.
 */
package com.alnovel.omgsys.ui.videos

import android.view.View
import android.webkit.WebView
import com.alnovel.omgsys.AppTest
import com.alnovel.omgsys.MainActivity
import com.alnovel.omgsys.R
import com.alnovel.omgsys.ui.videos.dummy.VideoContent
import com.alnovel.omgsys.util.PrefUti
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class VideosItemFragmentTest : AppTest() {

    @Before
    fun emptyLists() {
        VideoContent.ITEMS.clear()
        VideoContent.ITEMSRecently.clear()
    }

    private fun openTile(tile: Int): Pair<MainActivity, VideosItemFragment> {
        val main = startMain()
        main.supportFragmentManager.findFragmentById(R.id.fragment_main)!!.view!!.findViewById<View>(tile).performClick()
        // Idles 500 ms so the tile's transaction has committed before the fragment is looked up.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        return main to main.supportFragmentManager.findFragmentById(R.id.fragment_layout_main) as VideosItemFragment
    }

    /**
     * Stops at the count the adapter reports, so the titles compared are only the rows it shows.
     */
    private fun titles(fragment: VideosItemFragment) = VideoContent.ITEMSTOSHOW.take(fragment.recyclerView.adapter!!.itemCount).map { it.title }

    @Test
    fun mostWatchedListsTheServersVideosAndRecentlyAddedSwitchesTheList() {
        val (_, videos) = openTile(R.id.most_watched_container)
        waitUntil("most watched") { videos.recyclerView.adapter!!.itemCount == 5 }
        assertEquals(listOf("A Walk in the Hills", "Harbour at Dawn", "Festival Lights", "The Old Mill", "Rain on the Roof"), titles(videos))
        val mostWatched = videos.rootView.findViewById<View>(R.id.most_watched_button)
        val recentlyAdded = videos.rootView.findViewById<View>(R.id.recently_added_button)
        assertTrue(mostWatched.isSelected)

        recentlyAdded.performClick()
        waitUntil("recently added") { videos.recyclerView.adapter!!.itemCount == 5 }
        // The same five videos come back in a different order once the list is switched to
        // recently added.
        assertEquals(listOf("The Old Mill", "Festival Lights", "Harbour at Dawn", "A Walk in the Hills", "Rain on the Roof"), titles(videos))
        assertTrue(recentlyAdded.isSelected)
        assertFalse(mostWatched.isSelected)

        val firstRow = row(videos.recyclerView, 0)
        // Idles so the WebView of the bound row loads its URL.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals("https://videos-service.example/embed/903", shadowOf(firstRow.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun anEmptyListIsShownAsEmpty() {
        answerEveryRequestWith("""{"success":true,"data":[]}""")
        val (_, videos) = openTile(R.id.most_watched_container)
        waitUntil("the answer") { ShadowDialog.getShownDialogs().none { it.isShowing } }
        // Reloading after an empty answer still leaves the adapter with zero items.
        videos.updateAndReload()
        assertEquals(0, videos.recyclerView.adapter!!.itemCount)
    }

    @Test
    fun aListWithAnItemThatDoesNotParseIsNotCachedAndTheNextVisitFetchesAgain() {
        answerEveryRequestWith("""{"success":true,"data":[{"id":7,"title":"Fine Clip"},null]}""")
        val (_, videos) = openTile(R.id.most_watched_container)
        waitUntil("the answer") { ShadowDialog.getShownDialogs().none { it.isShowing } }
        // Nothing is stored under urlString(), the key this list's answer is cached under.
        assertNull(PrefUti.getSharedString(videos.urlString(), null, app))

        // Sets api.base to the server's base URL so the next fetch goes there.
        System.setProperty("api.base", api.baseUrl())
        // Switching away and back fetches most watched again; five items show the earlier bad
        // answer left nothing behind in the cache.
        videos.rootView.findViewById<View>(R.id.recently_added_button).performClick()
        videos.rootView.findViewById<View>(R.id.most_watched_button).performClick()
        waitUntil("most watched") { videos.recyclerView.adapter!!.itemCount == 5 }
    }

    @Test
    fun recentlyAddedFallsBackToTheCachedResponse() {
        // Seeds the cache under the recently-added URL; the titles are read right after open with
        // no wait.
        PrefUti.setSharedString("https://videos-service.example/api/videos/recently-added",
            """{"success":true,"data":[{"id":7,"title":"Cached Clip","viewCount":3,"url":"https://videos-service.example/embed/7"}]}""", app)
        val (_, videos) = openTile(R.id.recently_added_container)
        assertTrue(videos.rootView.findViewById<View>(R.id.recently_added_button).isSelected)
        assertEquals(listOf("Cached Clip"), titles(videos))
    }
}
