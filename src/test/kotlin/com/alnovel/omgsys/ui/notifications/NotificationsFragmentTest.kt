/*
 * Checks that the notifications tab fills its list from the server. It clears the shared
 * NotificationContent.ITEMS, taps the tab, waits for three items and binds the third row to read
 * its content text. m_aryFragments[1] is the fragment behind that tab.
 */
package com.alnovel.omgsys.ui.notifications

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alnovel.omgsys.AppTest
import com.alnovel.omgsys.R
import com.alnovel.omgsys.ui.notifications.dummy.NotificationContent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationsFragmentTest : AppTest() {

    @Test
    fun theTabListsTheServersNotificationsWhenShown() {
        NotificationContent.ITEMS.clear()
        val main = startMain()
        main.findViewById<View>(R.id.navigation_notifications).performClick()
        val list = main.m_aryFragments[1].view!!.findViewById<RecyclerView>(R.id.list)
        val adapter = list.adapter!!
        waitUntil("notifications") { adapter.itemCount == 3 }
        // Takes the view type from the adapter, so the holder fits position 2 whatever type that
        // row uses.
        val row = adapter.createViewHolder(list, adapter.getItemViewType(2))
        adapter.onBindViewHolder(row, 2)
        assertEquals("Evening Talk is live tonight at 20:00.", row.itemView.findViewById<TextView>(R.id.content).text.toString())
    }
}
