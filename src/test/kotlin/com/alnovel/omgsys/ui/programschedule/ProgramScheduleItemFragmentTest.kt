/*
 * Checks the weekly program schedule. There are seven day tabs with Saturday first, the list
 * follows the tapped day, and only that day is highlighted. A day seen before is shown from cache,
 * and when day fetches overlap each answer is stored under its own day's key. rows() binds a fresh
 * holder for every position and joins time and title, giving strings such as "08:00 Morning Talk".
 */
package com.alnovel.omgsys.ui.programschedule

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.alnovel.omgsys.AppTest
import com.alnovel.omgsys.R
import com.alnovel.omgsys.util.PrefUti
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ProgramScheduleItemFragmentTest : AppTest() {

    /**
     * Creates every holder with view type 0, so this helper assumes the list has a single row
     * type.
     */
    private fun rows(schedule: ProgramScheduleItemFragment): List<String> {
        val adapter = schedule.adapter!!
        return (0 until adapter.itemCount).map {
            val holder = adapter.createViewHolder(schedule.recyclerView, 0)
            adapter.onBindViewHolder(holder, it)
            holder.mTimeView.text.toString() + " " + holder.mTitleView.text
        }
    }

    @Test
    fun saturdayFirstThenTheDayTapped() {
        val main = startMain()
        main.supportFragmentManager.findFragmentById(R.id.fragment_main)!!.view!!
            .findViewById<View>(R.id.programs_schedule_container).performClick()
        // Idles 100 ms so the schedule fragment's transaction has committed before it is looked
        // up.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        val schedule = main.supportFragmentManager.findFragmentById(R.id.fragment_layout_main) as ProgramScheduleItemFragment
        val days = schedule.rootView.findViewById<LinearLayout>(R.id.days_container)
        assertEquals(7, days.childCount)
        assertEquals("Sat", days.getChildAt(0).findViewById<TextView>(R.id.title).text.toString())
        waitUntil("Saturday") { schedule.adapter!!.itemCount == 3 }
        assertEquals(listOf("08:00 Morning Talk", "17:00 Stories of Old", "21:00 Saturday Movie"), rows(schedule))

        days.getChildAt(1).performClick()
        waitUntil("Sunday") { schedule.adapter!!.itemCount == 2 }
        assertEquals(listOf("10:00 Sunday Market", "20:00 Evening Talk"), rows(schedule))
        // Only the tapped day shows its background; the earlier selection is set to GONE.
        assertEquals(View.VISIBLE, days.getChildAt(1).findViewById<View>(R.id.day_background).visibility)
        assertEquals(View.GONE, days.getChildAt(0).findViewById<View>(R.id.day_background).visibility)

        days.getChildAt(0).performClick()
        // Read straight after the click with no wait, so the Saturday rows must come from what was
        // stored on the first visit.
        assertEquals("a day seen before shows from its cache at once", "08:00 Morning Talk", rows(schedule)[0])

        // Tuesday is tapped while the answer for Monday, shown from an old cache, travels: each
        // answer is cached under its own day.
        val key = { day: String -> ("https://schedule.example/api/broadcast/$day" + View.LAYOUT_DIRECTION_LTR).hashCode().toString() }
        // The seeded Monday entry holds an empty broadcast list, so it can only contain "Science
        // Hour" if the fresh answer replaced it.
        PrefUti.setSharedString(key("Monday"), """{"broadcast":[]}""", app)
        // Monday and Tuesday are tapped back to back, so Tuesday is requested before Monday's
        // answer arrives.
        days.getChildAt(2).performClick()
        days.getChildAt(3).performClick()
        waitUntil("both days") { ShadowDialog.getShownDialogs().none { it.isShowing } }
        for ((day, title) in mapOf("Monday" to "Science Hour", "Tuesday" to "News Review"))
            // The failure message names the day whose cache entry is missing its program.
            assertTrue(day, PrefUti.getSharedString(key(day), null, app)!!.contains(title))
    }
}
