/*
 * Tests the program details screen for "Morning Talk". Its recycler view has a header at position
 * 0, and the rows after it depend on the selected tab. The episodes tab shows type 1 rows and a
 * type 4 show-all row; the comments tab shows type 2 rows and a type 3 add-comment row. The
 * @Before step clears the shared detail and program lists, so waits on isNotEmpty only see this
 * test's data. Other tests drive the full-screen video client and the social buttons.
 */
package com.alnovel.omgsys.ui.programdetails

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alnovel.omgsys.AppTest
import com.alnovel.omgsys.MainActivity
import com.alnovel.omgsys.R
import com.alnovel.omgsys.ui.allepisode.AllEpisodeFragment
import com.alnovel.omgsys.ui.channelprograms.ChannelProgramFragment
import com.alnovel.omgsys.ui.channelprograms.dummy.ChannelProgramsContent
import com.alnovel.omgsys.ui.programdetails.dummy.ProgramDetailContent
import com.alnovel.omgsys.widgets.VideoEnabledWebChromeClient
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ProgramDetailsFragmentTest : AppTest() {

    /**
     * Each test sets this by calling startMain before shown() is used.
     */
    private lateinit var main: MainActivity

    private fun shown() = main.supportFragmentManager.findFragmentById(R.id.fragment_layout_main)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Opens the details directly through newInstance with a bare item of id 1, skipping the
     * programs list.
     */
    private fun openMorningTalk(): RecyclerView {
        main = startMain()
        main.moveToFragmentTab(ProgramDetailsFragment.newInstance(ChannelProgramsContent.ChannelProgramsItem(id = 1, title = "Morning Talk")))
        waitUntil("the details") { ProgramDetailContent.ITEMS.isNotEmpty() }
        return (shown() as ProgramDetailsFragment).recyclerView
    }

    @Before
    fun noDetailsYet() {
        ProgramDetailContent.ITEMS.clear()
        ChannelProgramsContent.ITEMS.clear()
    }

    @Test
    fun aProgramTappedInTheListShowsItsHeaderFourEpisodesAndShowAllListsEvery() {
        main = startMain()
        main.findViewById<View>(R.id.channel_programs).performClick()
        // Idles one second so the list fragment's transaction and first fetch get going.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        waitUntil("the live programs") { ChannelProgramsContent.ITEMS.isNotEmpty() }
        val programs = (shown() as ChannelProgramFragment).recyclerView
        // The row is found by title rather than by a fixed position, so the order of the live list
        // does not matter.
        val index = ChannelProgramsContent.ITEMS.indexOfFirst { it.title == "Morning Talk" }
        row(programs, index).performClick()
        waitUntil("the details") { ProgramDetailContent.ITEMS.isNotEmpty() }
        val rv = (shown() as ProgramDetailsFragment).recyclerView

        val header = row(rv, 0)
        // Runs the main-looper work queued while the header was bound before its views are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Morning Talk", header.text(R.id.content))
        // Accepts any count from 120 to 199 followed by " visits"; on failure the message shows
        // the actual text.
        assertTrue(header.text(R.id.visit), Regex("1[2-9]\\d visits").matches(header.text(R.id.visit)))
        assertEquals("2 comments", header.text(R.id.comments))
        assertEquals("Sam Rivers", header.text(R.id.author_name_text_view))
        val dates = header.findViewById<LinearLayout>(R.id.date_time_container)
        // The two broadcast times appear as children of the container, in this order.
        assertEquals(listOf("Saturday 08:00", "Monday 08:00"), (0 until dates.childCount).map { (dates.getChildAt(it) as TextView).text.toString() })

        // Six items are the header, four episodes and the show-all row, which gives the types 1,
        // 1, 1, 1, 4 at positions 1 to 5.
        assertEquals(6, rv.adapter!!.itemCount)
        assertEquals(listOf(1, 1, 1, 1, 4), (1..5).map { rv.adapter!!.getItemViewType(it) })
        val episode = row(rv, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Morning Talk: Episode 1", episode.text(R.id.title_text_view))
        // Each episode row loads its embed URL into its own WebView.
        assertEquals("https://videos-service.example/embed/11", shadowOf(episode.findViewById<View>(R.id.webView) as WebView).lastLoadedUrl)

        // Position 5 is the show-all row; the screen it opens lists six episodes where the details
        // showed four.
        row(rv, 5).findViewById<View>(R.id.show_all).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val all = shown() as AllEpisodeFragment
        assertEquals(6, all.view!!.findViewById<RecyclerView>(R.id.list).adapter!!.itemCount)
    }

    @Test
    fun theCommentsTabListsTheDiscussionAndAGuestMustSignInToAdd() {
        val rv = openMorningTalk()
        // The comments button in the header switches the rows below it.
        row(rv, 0).findViewById<View>(R.id.comments_button).performClick()

        // Four items are the header, two comments and the add-comment row.
        assertEquals(listOf(2, 2, 3), (1..3).map { rv.adapter!!.getItemViewType(it) })
        assertEquals(4, rv.adapter!!.itemCount)
        val comment = row(rv, 1)
        assertEquals("Lee", comment.text(R.id.content))
        assertEquals("Great guests today.", comment.text(R.id.detail_text_view))
        assertEquals("2024-05-01 09:10", comment.text(R.id.time_text_view))

        // A guest's tap on add-comment only shows the sign-in toast and leaves the details screen
        // open.
        row(rv, 3).findViewById<View>(R.id.add_comment).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.must_sign_in), lastToast())
        assertTrue(shown() is ProgramDetailsFragment)
    }

    @Test
    fun aFullScreenVideoGoesToTheVideoLayoutUntilBackAndSocialButtonsOpenThePage() {
        val rv = openMorningTalk()
        val webView = row(rv, 1).findViewById<WebView>(R.id.webView)
        val client = shadowOf(webView).webChromeClient as VideoEnabledWebChromeClient
        val video = View(main)
        var hidden = false
        // The callback sets hidden, so the test can see when the client ends the custom view.
        client.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        val videoLayout = main.findViewById<ViewGroup>(R.id.videoLayout)
        assertSame(videoLayout, video.parent)
        assertEquals(View.VISIBLE, videoLayout.visibility)
        // The first back press is consumed: it runs the callback and empties the video layout. The
        // second returns false because no custom view is left.
        assertTrue(client.onBackPressed())
        assertTrue(hidden)
        assertEquals(0, videoLayout.childCount)
        assertFalse(client.onBackPressed())

        // Registers an activity that handles viewing the page URI, so the click has somewhere to
        // go.
        val page = Intent(Intent.ACTION_VIEW, Uri.parse("https://facebook.example/morning-talk"))
        shadowOf(app.packageManager).addResolveInfoForIntent(page,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "x"; name = "y" } })
        row(rv, 0).findViewById<View>(R.id.facebook).performClick()
        // The started activity carries exactly the page's URI.
        assertEquals(page.data, shadowOf(main).nextStartedActivity.data)
    }
}
