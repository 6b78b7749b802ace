/*
 * Checks that in ActQUotes opened for the "Calm" category, tapping a quote's category label starts
 * ActQuoteDetails. It also checks that the details screen gathers every quote of that category.
 * Two of the three stored quotes are tagged Calm and one is tagged Move, so the details text must
 * hold exactly the two Calm descriptions.
 */
package com.raltafen.fiveminsofme

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.raltafen.fiveminsofme.quotes.ActQUotes
import com.raltafen.fiveminsofme.quotes.ActQuoteDetails
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QuoteDetailsTest {
    @Test
    fun categoryLabelOfAQuoteOpensItsDetails() {
        // signedInUser stores the new uid under "userId" in "UserData" before the activity is
        // built.
        signedInUser()
        val quotes = FirebaseFirestore.getInstance().collection("quotes")
        quotes.document("q1").set(mapOf("quotesDescription" to "Be still", "quotesCategory" to "Calm"))
        quotes.document("q2").set(mapOf("quotesDescription" to "Let go", "quotesCategory" to "Calm"))
        quotes.document("q3").set(mapOf("quotesDescription" to "Run", "quotesCategory" to "Move"))
        val intent = Intent(RuntimeEnvironment.getApplication(), ActQUotes::class.java).putExtra("catData", "Calm")
        val act = Robolectric.buildActivity(ActQUotes::class.java, intent).setup().get()
        idle()
        val rv = act.findViewById<RecyclerView>(R.id.rcvEditQuotes)
        lay(rv)
        val label = rv.getChildAt(0).findViewById<TextView>(R.id.tvQuoteCatName)
        assertEquals("Calm", label.text.toString())
        label.performClick()

        // The intent that ActQUotes started is fed into a new ActQuoteDetails, so whatever extras
        // the label click added reach the details screen.
        val details = Robolectric.buildActivity(ActQuoteDetails::class.java, shadowOf(act).nextStartedActivity).setup().get()
        idle()
        assertEquals("Calm", details.findViewById<TextView>(R.id.tvQuoteCatName).text.toString())
        // Descriptions are joined by blank lines. Comparing them as a set leaves their order free,
        // and the Move quote must not be among them.
        assertEquals(setOf("Be still", "Let go"), details.findViewById<TextView>(R.id.tvQuoteDesc).text.split("\n\n").toSet())
    }
}
