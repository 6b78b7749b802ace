/*
 * Clicks each of three duration cards in MeditationActivity under Robolectric and checks that the
 * click starts ActMeditationList with the "type" extra paired with that card in the loop, such as
 * "20 minutes" for lnr30.
 */
package com.raltafen.fiveminsofme.meditation

import androidx.cardview.widget.CardView
import com.raltafen.fiveminsofme.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeditationActivityTest {
    @Test
    fun durationCardsOpenListWithTheirCategory() {
        val activity = Robolectric.buildActivity(MeditationActivity::class.java).setup().get()
        for ((card, type) in listOf(R.id.lnr5 to "5 minutes", R.id.lnr10 to "10 minutes", R.id.lnr30 to "20 minutes")) {
            activity.findViewById<CardView>(card).performClick()
            // nextStartedActivity removes the intent it returns, so a later pass cannot read this
            // click's start again.
            val next = shadowOf(activity).nextStartedActivity
            assertEquals(ActMeditationList::class.java.name, next.component!!.className)
            assertEquals(type, next.getStringExtra("type"))
        }
    }
}
