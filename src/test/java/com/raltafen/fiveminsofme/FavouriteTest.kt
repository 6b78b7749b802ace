/*
 * Drives the favourites screen against Firestore. Two quotes exist, but only q1 is linked to the
 * signed-in uid in userFavoriteQuotes, so exactly one row must show. Tapping that row's heart
 * deletes the link and reveals the empty-list text. The back button then opens the quotes screen
 * for every category.
 */
package com.raltafen.fiveminsofme

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.raltafen.fiveminsofme.favourite.ActFavourite
import com.raltafen.fiveminsofme.quotes.ActQUotes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FavouriteTest {
    @Test
    fun listsFavouritesAndHeartRemovesOne() {
        val uid = signedInUser()
        val db = FirebaseFirestore.getInstance()
        db.collection("quotes").document("q1").set(mapOf("quotesDescription" to "Be still", "quotesCategory" to "Calm"))
        db.collection("quotes").document("q2").set(mapOf("quotesDescription" to "Let go", "quotesCategory" to "Calm"))
        // Only q1 is favourited, so a single row with Be still proves the list is built from the
        // favourite records rather than from every quote.
        db.collection("userFavoriteQuotes").document("f1").set(mapOf("quoteId" to "q1", "quoteType" to "Calm", "uid" to uid))
        val act = Robolectric.buildActivity(ActFavourite::class.java).setup().get()
        idle()
        val list = act.findViewById<RecyclerView>(R.id.rcvMyFav)
        // A RecyclerView has no child views until it is measured and laid out. 1080x1920 gives the
        // single row room to be created.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        assertEquals(1, list.childCount)
        assertEquals("Be still", list.getChildAt(0).findViewById<TextView>(R.id.tvQuoteDesc).text.toString())
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.logoutMenuButton).visibility)

        list.getChildAt(0).findViewById<ImageView>(R.id.imgFav).performClick()
        idle()
        // The whole userFavoriteQuotes collection must be empty afterwards, so the heart removed
        // the record itself and did not just hide the row.
        assertTrue(db.collection("userFavoriteQuotes").get().result!!.isEmpty)
        assertEquals(View.VISIBLE, act.findViewById<TextView>(R.id.qutnot).visibility)

        act.findViewById<View>(R.id.podcastListBackFav).performClick()
        val next = shadowOf(act).nextStartedActivity
        assertEquals(ActQUotes::class.java.name, next.component!!.className)
        // catData carries All Quotes, so back from favourites reopens the unfiltered quotes list.
        assertEquals("All Quotes", next.getStringExtra("catData"))
    }
}
