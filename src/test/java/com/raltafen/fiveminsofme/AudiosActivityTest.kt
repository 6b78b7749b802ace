/*
 * Checks that tapping the category tile at adapter position 1 in AudiosActivity starts
 * PodcastListActivity. The started intent must carry mindset as category and 5 minutes as
 * Maincategory. idle() runs before the lookup so the tiles exist.
 */
package com.raltafen.fiveminsofme

import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AudiosActivityTest {
    @Test
    fun categoryTileOpensPodcastListWithSpinnerAndCategory() {
        val activity = Robolectric.buildActivity(AudiosActivity::class.java).setup().get()
        idle()
        val tiles = activity.findViewById<RecyclerView>(R.id.PodcastCategoryRecycler)
        tiles.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(PodcastListActivity::class.java.name, next.component!!.className)
        assertEquals("mindset", next.getStringExtra("category"))
        assertEquals("5 minutes", next.getStringExtra("Maincategory"))
    }
}
