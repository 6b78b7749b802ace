/*
 * Exercises ActAddQuotes against the userPersonalQuotes documents for the signed-in uid. The first
 * test adds, edits and deletes a quote through the screen's dialogs and reads the collection back
 * after each step. The second test seeds two quotes whose createdDate values have different types
 * and expects the older one listed first. save fills a dialog's quote field and presses its add
 * control, and new and edited quotes use the same pair of views.
 */
package com.raltafen.fiveminsofme

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.raltafen.fiveminsofme.myquotes.ActAddQuotes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AddQuotesTest {
    @Test
    fun addEditDeleteOwnQuote() {
        val uid = signedInUser()
        // The query is kept and re-run with get() after each step, so every assertion sees the
        // collection's current contents.
        val mine = FirebaseFirestore.getInstance().collection("userPersonalQuotes").whereEqualTo("uid", uid)
        val act = Robolectric.buildActivity(ActAddQuotes::class.java).setup().get()
        idle()
        act.findViewById<View>(R.id.btnAddQuote).performClick()
        save(ShadowDialog.getLatestDialog(), "Small steps")
        idle()
        assertEquals("Small steps", mine.get().result!!.single().getString("quote"))

        val list = act.findViewById<RecyclerView>(R.id.rcvEditQuotes)
        // The list is measured and laid out by hand so that getChildAt(0) returns a row bound to
        // the current data.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        val row = list.getChildAt(0)
        assertEquals("Small steps", row.findViewById<TextView>(R.id.favName).text.toString())
        row.findViewById<View>(R.id.imgUpdate).performClick()
        val edit = ShadowDialog.getLatestDialog()
        assertEquals("Small steps", edit.findViewById<EditText>(R.id.tvQuoteDesc).text.toString())
        save(edit, "Big steps")
        idle()
        assertEquals("Big steps", mine.get().result!!.single().getString("quote"))

        // Laid out again because the edit changed the bound text.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        list.getChildAt(0).findViewById<View>(R.id.imgDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(mine.get().result!!.isEmpty)
    }

    @Test
    fun ownQuotesListOldestFirst() {
        val uid = signedInUser()
        val quotes = FirebaseFirestore.getInstance().collection("userPersonalQuotes")
        quotes.document("a").set(mapOf("quote" to "Today", "uid" to uid, "createdDate" to Timestamp(Date())))
        // One quote has a Timestamp and the other a date string, so the ordering must handle both
        // forms; the string-dated quote is expected first.
        quotes.document("b").set(mapOf("quote" to "Long ago", "uid" to uid, "createdDate" to "01/1/2020 10:00:00"))
        val list = Robolectric.buildActivity(ActAddQuotes::class.java).setup().get().findViewById<RecyclerView>(R.id.rcvEditQuotes)
        idle()
        lay(list)
        val shown = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.favName).text.toString() }
        assertEquals(listOf("Long ago", "Today"), shown)
    }

    private fun save(dialog: Dialog, text: String) {
        dialog.findViewById<EditText>(R.id.tvQuoteDesc).setText(text)
        dialog.findViewById<View>(R.id.tvAddQuote).performClick()
    }
}
