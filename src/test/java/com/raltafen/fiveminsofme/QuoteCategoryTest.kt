/*
 * Tests the quote-category grid built from the "quotesCategory" collection. The first test checks
 * that two fixed entries come before the stored category. It also checks that tapping a row or the
 * card1 view starts ActQUotes with the chosen name and position. The second test checks that,
 * after scrolling through 40 categories, recycled rows still show their own images. Each test
 * writes its data before building the activity and calls idle() so query results arrive before the
 * grid is laid out.
 */
package com.raltafen.fiveminsofme

import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.raltafen.fiveminsofme.quotes.ActQUotes
import com.raltafen.fiveminsofme.quotes.ActQuoteCategory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class QuoteCategoryTest {
    @Test
    fun gridShowsCategoriesAndOpensQuotes() {
        FirebaseFirestore.getInstance().collection("quotesCategory").document("c1")
            .set(mapOf("quotesCategoryName" to "Calm", "quotesCategoryImage" to "cats/calm.png"))
        val act = Robolectric.buildActivity(ActQuoteCategory::class.java).setup().get()
        idle()
        val grid = act.findViewById<RecyclerView>(R.id.rcvEditQuotes)
        // Laying the grid out makes the RecyclerView create and bind its visible rows, so
        // getChildAt can read their labels.
        grid.measure(0, 0); grid.layout(0, 0, 1080, 1920)
        val names = (0 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.tvCatName).text.toString() }
        // The stored category comes after "All Quotes" and "Favourites", so its adapter position
        // is 2, which the click below expects as "catDataPos".
        assertEquals(listOf("All Quotes", "Favourites", "Calm"), names)

        grid.getChildAt(2).performClick()
        val open = shadowOf(act).nextStartedActivity
        assertEquals(ActQUotes::class.java.name, open.component!!.className)
        assertEquals("Calm", open.getStringExtra("catData"))
        assertEquals(2, open.getIntExtra("catDataPos", -1))

        // The card1 view starts the same screen with "My Quotes" instead of a stored category
        // name.
        act.findViewById<android.view.View>(R.id.card1).performClick()
        assertEquals("My Quotes", shadowOf(act).nextStartedActivity.getStringExtra("catData"))
    }

    @Test
    fun scrolledRowsKeepTheirOwnImages() {
        val images = File(storageFolder(), "cats").apply { mkdirs() }
        repeat(40) { i ->
            File(images, "c$i.png").writeBytes(ByteArray(1))
            FirebaseFirestore.getInstance().collection("quotesCategory").document("c$i")
                .set(mapOf("quotesCategoryName" to "Cat $i", "quotesCategoryImage" to "cats/c$i.png"))
        }
        val act = Robolectric.buildActivity(ActQuoteCategory::class.java).setup().get()
        idle()
        val grid = act.findViewById<RecyclerView>(R.id.rcvEditQuotes)
        lay(grid)
        // Scrolling 4000 px down and 8000 px back forces rows to be recycled and rebound. The
        // first row must then show the allquotes drawable, not the image of a category row that
        // reused its holder.
        grid.scrollBy(0, 4000)
        grid.scrollBy(0, -8000)
        idle()
        val first = grid.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageView>(R.id.imgCat)
        assertEquals(R.drawable.allquotes, shadowOf(first.drawable).createdFromResId)
    }
}
