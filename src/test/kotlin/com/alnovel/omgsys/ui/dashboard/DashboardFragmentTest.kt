/*
 * Checks that the dashboard's text view shows the text held by its DashboardViewModel, fetched
 * through the fragment as owner so both read the same instance.
 */
package com.alnovel.omgsys.ui.dashboard

import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.alnovel.omgsys.AppTest
import com.alnovel.omgsys.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DashboardFragmentTest : AppTest() {

    @Test
    fun showsItsViewModelsText() {
        val main = startMain()
        val dashboard = DashboardFragment()
        main.moveToFragmentTab(dashboard)
        // Runs the pending transaction so that dashboard.view exists before it is read.
        main.supportFragmentManager.executePendingTransactions()
        val text = ViewModelProviders.of(dashboard).get(DashboardViewModel::class.java).text.value
        assertEquals(text, dashboard.view!!.findViewById<TextView>(R.id.text_dashboard).text.toString())
    }
}
