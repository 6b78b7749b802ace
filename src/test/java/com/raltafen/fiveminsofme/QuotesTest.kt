/*
 * Tests ActQUotes paging and favourites against the "quotes", "userPersonalQuotes" and
 * "userFavoriteQuotes" collections. openCalm writes one access flag to "UserData" and three Calm
 * quotes, then opens the screen at category position 2. The tests step through rows with the
 * imgPost and imgPre arrows, tap the heart, page from All Quotes on into the user's own quotes,
 * and check that loading favourites deletes a user's duplicate. The access flag sets how far the
 * next arrow goes: "PromoAccessAll" = No stops it after one step, while "Refcode" = Yes lets it
 * reach the last quote.
 */
package com.raltafen.fiveminsofme

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.raltafen.fiveminsofme.myquotes.NewQuote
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
    /**
     * Maps document id to description, so a test can tell which quote a bound row shows without
     * relying on row order.
     */
    private val texts = mapOf("q1" to "Be still", "q2" to "Breathe in", "q3" to "Let go")

    private fun openCalm(access: Pair<String, String>): ActQUotes {
        // commit() writes synchronously, so the flag is stored before the activity reads
        // "UserData".
        app.getSharedPreferences("UserData", Context.MODE_PRIVATE).edit().putString(access.first, access.second).commit()
        texts.forEach { (id, t) -> db.collection("quotes").document(id).set(mapOf("quotesDescription" to t, "quotesCategory" to "Calm")) }
        val intent = Intent(app, ActQUotes::class.java).putExtra("catData", "Calm").putExtra("catDataPos", 2)
        // Calling idle() after setup delivers the query results, so the list has rows when the
        // caller looks.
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

        // One tap moves to adapter position 1. Without promo access the next arrow is then
        // disabled, so paging stops there.
        next.performClick()
        lay(rv)
        assertEquals(1, rv.getChildAdapterPosition(rv.getChildAt(0)))
        assertEquals(View.VISIBLE, prev.visibility)
        assertFalse(next.isEnabled)

        val card = rv.getChildAt(0)
        val id = texts.entries.first { it.value == card.findViewById<TextView>(R.id.tvQuoteDesc).text.toString() }.key
        val heart = card.findViewById<ImageView>(R.id.imgFav)
        heart.performClick()
        idle()
        // The favourite is found by quote id and uid, because the screen creates it under a
        // document id that this test does not choose.
        val favs = db.collection("userFavoriteQuotes").whereEqualTo("quoteId", id).whereEqualTo("uid", uid).get().result!!
        assertEquals(1, favs.size())
        // the favourite is removed elsewhere; a second tap still unfavourites the card
        db.collection("userFavoriteQuotes").document(favs.single().id).delete()
        heart.performClick()
        idle()
        // After the second tap the heart is still enabled and visible, even though the stored
        // favourite was already gone.
        assertTrue(heart.isEnabled)
        assertEquals(View.VISIBLE, heart.visibility)

        // Going back to position 0 re-enables next and hides prev again.
        prev.performClick()
        assertTrue(next.isEnabled)
        assertEquals(View.GONE, prev.visibility)
    }

    @Test
    fun allQuotesPagesOnToOwnQuotes() {
        val uid = signedInUser()
        db.collection("quotes").document("q1").set(mapOf("quotesDescription" to "Be still", "quotesCategory" to "Calm"))
        // A personal quote owned by this uid is placed after the single Calm quote, so one tap of
        // next reaches it.
        db.collection("userPersonalQuotes").document("p1").set(NewQuote(uid = uid, quote = "Small steps"))
        val intent = Intent(app, ActQUotes::class.java).putExtra("catData", "All Quotes").putExtra("catDataPos", 0)
        val act = Robolectric.buildActivity(ActQUotes::class.java, intent).setup().get().also { idle() }
        val next = act.findViewById<ImageView>(R.id.imgPost)
        assertEquals(View.VISIBLE, next.visibility)
        next.performClick()
        val rv = act.findViewById<RecyclerView>(R.id.rcvEditQuotes)
        lay(rv)
        assertEquals("Small steps", rv.getChildAt(0).findViewById<TextView>(R.id.tvQuoteDesc).text.toString())
    }

    @Test
    fun favouritesDropOnlyTheUsersOwnDuplicate() {
        val uid = signedInUser()
        val other = "z".repeat(28) // another user, whose uid sorts after this one's
        db.collection("quotes").document("q1").set(mapOf("quotesDescription" to "Be still", "quotesCategory" to "Calm"))
        listOf("f1" to uid, "f2" to uid, "f3" to other).forEach { (id, owner) ->
            db.collection("userFavoriteQuotes").document(id).set(mapOf("quoteId" to "q1", "quoteType" to "Calm", "uid" to owner))
        }
        val intent = Intent(app, ActQUotes::class.java).putExtra("catData", "My Favourites").putExtra("catDataPos", 1)
        Robolectric.buildActivity(ActQUotes::class.java, intent).setup()
        idle()
        // Of the two q1 favourites this user owns, f2 is deleted and f1 kept. The other user's f3
        // is left alone.
        assertEquals(listOf("f1", "f3"), db.collection("userFavoriteQuotes").get().result!!.map { it.id })
    }

    @Test
    fun referralMemberPagesThroughEveryQuote() {
        signedInUser()
        val next = openCalm("Refcode" to "Yes").findViewById<ImageView>(R.id.imgPost)
        // Three Calm quotes give two steps from the first to the last. Next stays enabled for both
        // steps and is hidden once the end is reached.
        repeat(2) {
            assertTrue(next.isEnabled)
            next.performClick()
        }
        assertEquals(View.GONE, next.visibility)
    }
}
