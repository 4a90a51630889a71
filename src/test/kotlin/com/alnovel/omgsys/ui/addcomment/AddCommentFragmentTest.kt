/*
 * Follows a signed-in user from a program's details to the add-comment form and back. An empty
 * comment is refused with a toast and no dialog. A real one is posted, after which the details are
 * fetched again and list it. ProgramDetailContent.ITEMS is the shared list the details screen
 * fills, so it is cleared before opening and polled to see each fetch arrive.
 */
package com.alnovel.omgsys.ui.addcomment

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.alnovel.omgsys.AppTest
import com.alnovel.omgsys.R
import com.alnovel.omgsys.ui.channelprograms.dummy.ChannelProgramsContent
import com.alnovel.omgsys.ui.programdetails.ProgramDetailsFragment
import com.alnovel.omgsys.ui.programdetails.dummy.ProgramDetailContent
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AddCommentFragmentTest : AppTest() {

    @Test
    fun aSignedInUserAddsACommentAfterAnEmptyOneIsRefusedAndTheDetailsListIt() {
        signIn()
        val main = startMain()
        ProgramDetailContent.ITEMS.clear()
        main.moveToFragmentTab(ProgramDetailsFragment.newInstance(ChannelProgramsContent.ChannelProgramsItem(id = 1, title = "Morning Talk")))
        waitUntil("the details") { ProgramDetailContent.ITEMS.isNotEmpty() }
        val details = main.supportFragmentManager.findFragmentById(R.id.fragment_layout_main) as ProgramDetailsFragment
        // Opening row 0's comments puts the add-comment row at position 3 before the new comment
        // is added.
        row(details.recyclerView, 0).findViewById<View>(R.id.comments_button).performClick()
        row(details.recyclerView, 3).findViewById<View>(R.id.add_comment).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val add = main.supportFragmentManager.findFragmentById(R.id.fragment_layout_main) as AddCommentFragment
        val form = add.view!!
        assertEquals("Demo User", form.findViewById<EditText>(R.id.username_text_view).text.toString())

        // The dialog count taken before the tap shows that the empty comment opens no new dialog.
        val dialogs = ShadowDialog.getShownDialogs().size
        form.findViewById<View>(R.id.add_button).performClick()
        assertEquals(app.getString(R.string.please_comment), lastToast())
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)

        form.findViewById<EditText>(R.id.comment_text_view).setText("Lovely show")
        form.findViewById<View>(R.id.add_button).performClick()
        waitUntil("the server's answer") { lastToast() == "Your comment has been added" }
        // The idle second lets the form close and the details reload begin before waiting for the
        // new list.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        waitUntil("the details again") { ProgramDetailContent.ITEMS.firstOrNull()?.discussion?.size == 3 }
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragment_layout_main) is ProgramDetailsFragment)
        val rv = details.recyclerView
        // Five rows: row 0, the three comments and the add row; the newest comment sits at row 3,
        // after the earlier two.
        assertEquals(5, rv.adapter!!.itemCount)
        val comment = row(rv, 3)
        assertEquals("Demo User", comment.findViewById<TextView>(R.id.content).text.toString())
        assertEquals("Lovely show", comment.findViewById<TextView>(R.id.detail_text_view).text.toString())
        // Every dialog shown along the way must be dismissed by the end.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }
}
