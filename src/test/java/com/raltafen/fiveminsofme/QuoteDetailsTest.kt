package com.raltafen.fiveminsofme

import android.content.Intent
import android.view.ViewGroup
import com.raltafen.fiveminsofme.quotes.ActQuoteDetails
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QuoteDetailsTest {
    @Test
    fun opensAndShowsItsLayout() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ActQuoteDetails::class.java).putExtra("quoteName", "Calm")
        val act = Robolectric.buildActivity(ActQuoteDetails::class.java, intent).setup().get()
        idle()
        assertFalse(act.isFinishing)
        assertEquals(1, act.findViewById<ViewGroup>(android.R.id.content).childCount)
    }
}
