/*
 * Tests the channel programs list. open() clears the shared ChannelProgramsContent.ITEMS, taps the
 * channel programs tile and returns the activity with the fragment, so every test starts from an
 * empty list. The tests cover the live list followed by the archive list, a row tap that opens
 * program details, fetches that overlap, an answer holding an item that cannot be parsed and so
 * must not be cached, and a failing server that leaves the cached live list in place. Titles are
 * read from ITEMS, the list the adapter shows.
 */
package com.alnovel.omgsys.ui.channelprograms

import android.view.View
import com.alnovel.omgsys.AppTest
import com.alnovel.omgsys.MainActivity
import com.alnovel.omgsys.R
import com.alnovel.omgsys.ui.channelprograms.dummy.ChannelProgramsContent
import com.alnovel.omgsys.ui.programdetails.ProgramDetailsFragment
import com.alnovel.omgsys.util.PrefUti
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ChannelProgramFragmentTest : AppTest() {

    private fun titles() = ChannelProgramsContent.ITEMS.map { it.title }

    private fun open(): Pair<MainActivity, ChannelProgramFragment> {
        // ITEMS is reached through the type rather than through a fragment, so without this clear
        // it would carry rows over from an earlier test.
        ChannelProgramsContent.ITEMS.clear()
        val main = startMain()
        main.supportFragmentManager.findFragmentById(R.id.fragment_main)!!.view!!
            .findViewById<View>(R.id.channel_programs).performClick()
        // Idles for 500 ms so the transaction and its posted work run before the fragment is
        // looked up.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        return main to main.supportFragmentManager.findFragmentById(R.id.fragment_layout_main) as ChannelProgramFragment
    }

    @Test
    fun liveThenArchiveAndATapOpensTheProgramsDetails() {
        val (main, programs) = open()
        waitUntil("live programs") { programs.adapter!!.itemCount == 3 }
        assertEquals(listOf("Morning Talk", "Evening Talk", "Family Kitchen"), titles())

        val archive = programs.rootView.findViewById<View>(R.id.recently_added_button)
        archive.performClick()
        waitUntil("archive") { programs.adapter!!.itemCount == 2 }
        assertEquals(listOf("Stories of Old", "Science Hour"), titles())
        // After the archive switch the archive button is the one marked selected.
        assertTrue(archive.isSelected)

        // Binds position 1, which is "Science Hour", into a new holder; its visit label is the
        // count, a space and the visit string.
        val row = programs.adapter!!.createViewHolder(programs.recyclerView, 0)
        programs.adapter!!.onBindViewHolder(row, 1)
        assertEquals("205 " + app.getString(R.string.visit), row.mVisitView.text.toString())
        row.mView.performClick()
        main.supportFragmentManager.executePendingTransactions()
        val details = main.supportFragmentManager.findFragmentById(R.id.fragment_layout_main) as ProgramDetailsFragment
        // Tapping "Science Hour" opens details for the item with id 5.
        assertEquals(5L, details.item!!.id)
    }

    @Test
    fun fetchesThatOverlapCloseEveryDialogAndLeavingBeforeTheResumeFetchIsSafe() {
        val (main, programs) = open()
        waitUntil("live programs") { programs.adapter!!.itemCount == 3 }
        // Two tab clicks in a row start a second fetch before the first one answers; the wait
        // passes only once no dialog from either fetch is still showing.
        programs.rootView.findViewById<View>(R.id.recently_added_button).performClick()
        programs.rootView.findViewById<View>(R.id.most_watched_button).performClick()
        waitUntil("both lists") { ShadowDialog.getShownDialogs().none { it.isShowing } }

        // Opens the list again and goes back before the fetch started on resume has run, then
        // idles so that late work runs after the fragment has gone; the test passes as long as
        // nothing throws.
        main.supportFragmentManager.findFragmentById(R.id.fragment_main)!!.view!!
            .findViewById<View>(R.id.channel_programs).performClick()
        main.supportFragmentManager.executePendingTransactions()
        main.onBackPressed()
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
    }

    @Test
    fun aListWithAnItemThatDoesNotParseIsNotCachedSoTheNextFetchStillWorks() {
        // The null in the data array is the element that will not parse.
        answerEveryRequestWith("""{"success":true,"data":[{"id":9,"title":"Fine"},null]}""")
        val (_, programs) = open()
        waitUntil("the answer") { ShadowDialog.getShownDialogs().none { it.isShowing } }
        // A failed parse leaves nothing stored under the fragment's cache key.
        assertNull(PrefUti.getSharedString(programs.cacheKey(), null, app))
        // A further fetch after the failed parse has to run without throwing; there is no
        // assertion.
        programs.rootView.findViewById<View>(R.id.most_watched_button).performClick()
    }

    @Test
    fun whenTheServerFailsTheLiveListStaysAsCached() {
        // Seeds the cache under the live URL followed by the LTR layout-direction value, the key
        // the list is expected to read.
        PrefUti.setSharedString("https://tv.example/api/programs/live" + View.LAYOUT_DIRECTION_LTR, """[{"id":9,"title":"Cached Show"}]""", app)
        // Points requests at a path that does not exist so the live fetch fails; the finally block
        // puts the base back for later tests.
        System.setProperty("api.base", api.baseUrl() + "/gone")
        try {
            open()
            // Waits real time for the background request to fail, then idles the main looper so
            // the result is delivered.
            Thread.sleep(300)
            ShadowLooper.idleMainLooper()
            assertEquals(listOf("Cached Show"), titles())
        } finally {
            System.setProperty("api.base", api.baseUrl())
        }
    }
}
