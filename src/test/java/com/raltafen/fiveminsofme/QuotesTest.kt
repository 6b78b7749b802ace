package com.raltafen.fiveminsofme

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.raltafen.fiveminsofme.quotes.ActQUotes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QuotesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db get() = FirebaseFirestore.getInstance()
    private val texts = mapOf("q1" to "Be still", "q2" to "Breathe in", "q3" to "Let go")

    private fun openCalm(access: Pair<String, String>): ActQUotes {
        app.getSharedPreferences("UserData", Context.MODE_PRIVATE).edit().putString(access.first, access.second).commit()
        texts.forEach { (id, t) -> db.collection("quotes").document(id).set(mapOf("quotesDescription" to t, "quotesCategory" to "Calm")) }
        val intent = Intent(app, ActQUotes::class.java).putExtra("catData", "Calm").putExtra("catDataPos", 2)
        return Robolectric.buildActivity(ActQUotes::class.java, intent).setup().get().also { idle() }
    }

    @Test
    fun arrowsPageLockAndHeartStoresFavourite() {
        val uid = signedInUser()
        val act = openCalm("PromoAccessAll" to "No")
        val rv = act.findViewById<RecyclerView>(R.id.rcvEditQuotes)
        val next = act.findViewById<ImageView>(R.id.imgPost)
        val prev = act.findViewById<ImageView>(R.id.imgPre)
        assertEquals(View.VISIBLE, next.visibility)
        assertEquals(View.GONE, prev.visibility)

        next.performClick()
        lay(rv)
        assertEquals(1, rv.getChildAdapterPosition(rv.getChildAt(0)))
        assertEquals(View.VISIBLE, prev.visibility)
        assertFalse(next.isEnabled)

        val card = rv.getChildAt(0)
        val id = texts.entries.first { it.value == card.findViewById<TextView>(R.id.tvQuoteDesc).text.toString() }.key
        card.findViewById<ImageView>(R.id.imgFav).performClick()
        idle()
        val favs = db.collection("userFavoriteQuotes").whereEqualTo("quoteId", id).whereEqualTo("uid", uid).get().result!!
        assertEquals(1, favs.size())

        prev.performClick()
        assertTrue(next.isEnabled)
        assertEquals(View.GONE, prev.visibility)
    }

    @Test
    fun referralMemberPagesThroughEveryQuote() {
        signedInUser()
        val next = openCalm("Refcode" to "Yes").findViewById<ImageView>(R.id.imgPost)
        repeat(2) {
            assertTrue(next.isEnabled)
            next.performClick()
        }
        assertEquals(View.GONE, next.visibility)
    }
}
