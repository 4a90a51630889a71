/*
 * Checks the pages WebContentFragment shows. Each home tile and the about-app tab must fill both
 * headers, the text view and the web view with the title and content from api-data.json. The
 * second round points api.base at an unreachable address, so the pages can only come from
 * WebContentFragment.ITEM_MAP as filled by the first round. Further tests check that a recreated
 * activity shows the same page or program, and that the play icon loads the stream URL without any
 * fetch.
 */
package com.alnovel.omgsys.ui.activities.ui.webcontent

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.alnovel.omgsys.AppTest
import com.alnovel.omgsys.MainActivity
import com.alnovel.omgsys.R
import com.alnovel.omgsys.constants.ServerUrls
import com.alnovel.omgsys.ui.channelprograms.dummy.ChannelProgramsContent.ChannelProgramsItem
import com.alnovel.omgsys.ui.programdetails.ProgramDetailsFragment
import com.alnovel.omgsys.util.AppUtil
import com.alnovel.omgsys.util.PrefUti
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WebContentFragmentTest : AppTest() {

    /**
     * The expected titles and content are read from the stub's own data file, so they match what
     * the server answers.
     */
    private val data = JSONObject(File("stubs/api/api-data.json").readText())
    private val pages = data.getJSONObject("pages")

    /** Taps a home tile, or the about-app tab, and returns the page it shows. */
    private fun visit(main: MainActivity, id: Int): View {
        // the tab keeps its view, so its old title is wiped to see the visit fill it again
        main.m_aryFragments[4].view!!.findViewById<View>(R.id.header_layout)
            .findViewById<TextView>(R.id.header_title_text_view).text = ""
        main.findViewById<View>(id).performClick()
        // The 300 ms idle lets the tap's fragment transaction run before the page view is looked
        // up.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        // The about-app page is tab 4's own view, while every tile pushes its page into
        // fragment_layout_main.
        return if (id == R.id.info_fragment) main.m_aryFragments[4].view!!
        else main.supportFragmentManager.findFragmentById(R.id.fragment_layout_main)!!.view!!
    }

    private fun title(page: View, header: Int) =
        page.findViewById<View>(header).findViewById<TextView>(R.id.header_title_text_view).text.toString()

    @Test
    fun eachTileAndTheAboutAppTabShowTheServersPageAndASecondVisitUsesTheCache() {
        WebContentFragment.ITEM_MAP.clear()
        val main = startMain()
        // Prayer times come from the top-level salat object; every other page comes from pages.
        val tiles = mapOf(R.id.contact_us_container to pages.getJSONObject("contact-us"),
            R.id.about_the_channel_container to pages.getJSONObject("about"),
            R.id.asking_program_container to pages.getJSONObject("ask"),
            R.id.prayer_times_container to data.getJSONObject("salat"),
            R.id.interpretation_of_dreams_container to pages.getJSONObject("oneiromancy"),
            R.id.info_fragment to pages.getJSONObject("about-app"))
        for (visitNumber in 1..2) {
            // From here on, requests go to an address that answers nothing, so round two passes
            // only from the cache.
            if (visitNumber == 2) System.setProperty("api.base", "http://127.0.0.1:1")
            for ((id, expected) in tiles) {
                val page = visit(main, id)
                waitUntil("page $id") { title(page, R.id.header_layout) == expected.getString("title") }
                assertEquals(expected.getString("title"), title(page, R.id.header_layout_home))
                // The text view holds the content rendered by AppUtil.htmlString, while the web
                // view is loaded with the raw content.
                assertEquals(AppUtil.htmlString(expected.getString("content")).toString(),
                    page.findViewById<TextView>(R.id.context_text_view).text.toString())
                assertEquals(expected.getString("content"),
                    shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadDataWithBaseURL.data)
                // Leaves the about-app tab so the next tile is tapped from home.
                if (id == R.id.info_fragment) main.findViewById<View>(R.id.navigation_home).performClick()
            }
        }
        // Points api.base back at the stub for later tests.
        System.setProperty("api.base", api.baseUrl())
    }

    @Test
    fun aPageOrProgramTheSystemRecreatesShowsTheSameOne() {
        PrefUti.setLanguageAlertShownOnce(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().findViewById<View>(R.id.about_the_channel_container).performClick()
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        // recreate rebuilds the activity; the restored fragment must keep its url and title
        // resource.
        main.recreate()
        val page = main.get().supportFragmentManager.findFragmentById(R.id.fragment_layout_main) as WebContentFragment
        assertEquals(listOf(ServerUrls.aboutUS, R.string.about_the_channel), listOf(page.url, page.title))

        main.get().moveToFragmentTab(ProgramDetailsFragment.newInstance(ChannelProgramsItem(id = 2, title = "Evening Talk")))
        main.recreate()
        val details = main.get().supportFragmentManager.findFragmentById(R.id.fragment_layout_main) as ProgramDetailsFragment
        assertEquals("Evening Talk", details.item!!.title)
    }

    @Test
    fun thePlayIconLoadsTheStreamPageAndFetchesNothing() {
        val main = startMain()
        main.findViewById<View>(R.id.play_image_view).performClick()
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        val page = main.supportFragmentManager.findFragmentById(R.id.fragment_layout_main) as WebContentFragment
        assertEquals(ServerUrls.HomeBannerLink, shadowOf(page.view!!.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        // A null progressDialog shows that no fetch was started for the stream page.
        assertNull(page.progressDialog)
    }
}
