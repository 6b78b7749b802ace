/*
 * Tests SubscriptionListing, with BillingClient.paidProducts deciding whether a purchase counts as
 * paid. Without a signed-in user the screen sends the user to ActLoginOrSignup. Once signed in, it
 * lists three plan prices. A paid tap stores the plan, starts SubscriptionActivity and finishes,
 * while an unpaid tap shows a toast and changes nothing.
 */
package com.raltafen.fiveminsofme

import android.content.Context
import android.widget.Button
import com.android.billingclient.api.BillingClient
import com.raltafen.fiveminsofme.loginSignup.ActLoginOrSignup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SubscriptionListingTest {
    @After
    fun unpay() = BillingClient.paidProducts.clear()

    @Test
    fun listsPlansAndPaidTapStoresPlan() {
        val out = Robolectric.buildActivity(SubscriptionListing::class.java).setup().get()
        assertEquals(ActLoginOrSignup::class.java.name, shadowOf(out).nextStartedActivity.component!!.className)

        signedInUser()
        val act = Robolectric.buildActivity(SubscriptionListing::class.java).setup().get()
        assertTrue(act.findViewById<Button>(R.id.monthlyPlanButton).text.contains("4.99"))
        assertTrue(act.findViewById<Button>(R.id.annualPlanButton).text.contains("49.99"))
        assertTrue(act.findViewById<Button>(R.id.lifetimePlanButton).text.contains("299"))

        // Marking the lifetime product as paid makes the following tap count as a purchase.
        BillingClient.paidProducts.add("lifetime_subscription")
        act.findViewById<Button>(R.id.lifetimePlanButton).performClick()
        idle()
        val prefs = act.getSharedPreferences("UserData", Context.MODE_PRIVATE)
        // The stored value is "LifeTime", not the product id added above.
        assertEquals("LifeTime", prefs.getString("subscriptionId", null))
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        assertTrue(act.isFinishing)
    }

    @Test
    fun unpaidTapGrantsNoAccess() {
        signedInUser()
        val act = Robolectric.buildActivity(SubscriptionListing::class.java).setup().get()
        act.findViewById<Button>(R.id.monthlyPlanButton).performClick()
        idle()
        assertEquals("No plan was bought", ShadowToast.getTextOfLatestToast())
        assertNull(act.getSharedPreferences("UserData", Context.MODE_PRIVATE).getString("subscriptionId", null))
        // No screen is started and the activity stays open after the failed purchase.
        assertNull(shadowOf(act).nextStartedActivity)
        assertFalse(act.isFinishing)
    }
}
