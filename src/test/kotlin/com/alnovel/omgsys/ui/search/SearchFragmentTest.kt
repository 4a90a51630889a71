/*
 * Checks search. Opening it from the sliding menu lists all five programs, and confirming a query
 * with the done action narrows the list to matching titles. A query joined with "&" needs every
 * part to match, so it finds nothing. Tapping a result opens that program's details. Each query is
 * sent by setText followed by onEditorAction.
 */
package com.alnovel.omgsys.ui.search

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.alnovel.omgsys.AppTest
import com.alnovel.omgsys.R
import com.alnovel.omgsys.ui.programdetails.ProgramDetailsFragment
import com.alnovel.omgsys.ui.search.dummy.SearchContent
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SearchFragmentTest : AppTest() {

    @Test
    fun aConfirmedQueryListsOnlyMatchingProgramsAndATapOpensDetails() {
        // The shared results list is cleared so the count of five comes only from this run.
        SearchContent.ITEMS.clear()
        val main = startMain()
        // The search entry lives in the sliding navigation layout, not in the activity's own
        // content.
        main.slidingRootNav!!.layout.findViewById<View>(R.id.search_menu).performClick()
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        val search = main.supportFragmentManager.findFragmentById(R.id.fragment_layout_main) as SearchFragment
        waitUntil("every program") { search.adapter!!.itemCount == 5 }

        val bar = search.rootView.findViewById<EditText>(R.id.search_bar)
        bar.setText("talk")
        bar.onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitUntil("matches") { search.adapter!!.itemCount == 2 }
        assertEquals(listOf("Morning Talk", "Evening Talk"), SearchContent.ITEMS.map { it.title })
        // Talk shows and "Family Kitchen" both exist, yet nothing matches, because one title would
        // need to contain both parts.
        bar.setText("talk & kitchen")
        bar.onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitUntil("no program has all of it") { search.adapter!!.itemCount == 0 }
        // Running "talk" again shows a search still works after an empty result.
        bar.setText("talk")
        bar.onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitUntil("matches") { search.adapter!!.itemCount == 2 }

        val row = search.adapter!!.createViewHolder(search.recyclerView, 0)
        // Position 1 is "Evening Talk"; the details screen receives its id 2 and its title.
        search.adapter!!.onBindViewHolder(row, 1)
        assertEquals("Evening Talk", row.mTitleView.text.toString())
        row.mView.performClick()
        main.supportFragmentManager.executePendingTransactions()
        val details = main.supportFragmentManager.findFragmentById(R.id.fragment_layout_main) as ProgramDetailsFragment
        assertEquals(2L, details.item!!.id)
        assertEquals("Evening Talk", details.item!!.title)
    }
}
