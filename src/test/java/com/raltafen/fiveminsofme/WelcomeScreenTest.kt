/*
 * Tests the five-page WelcomeScreen. Opening it stores "hasShown" = "Yes" in its preferences. The
 * last page swaps the dot row for the subscribe and skip layouts. Skip goes to the home screen,
 * and the free-trial button opens AuthenticationActivity on the register fragment.
 */
package com.raltafen.fiveminsofme

import android.view.View
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import com.raltafen.fiveminsofme.home.HomeScreenActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WelcomeScreenTest {
    private fun open() = Robolectric.buildActivity(WelcomeScreen::class.java).setup().get()

    private fun WelcomeScreen.swipeTo(page: Int) {
        // Passing false switches page without animation, and idle() lets the page-change handling
        // run before visibility is read.
        findViewById<ViewPager>(R.id.pager).setCurrentItem(page, false)
        idle()
    }

    private fun WelcomeScreen.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun lastPageOffersTrialAndSkip() {
        val welcome = open()
        assertEquals("Yes", welcome.getSharedPreferences("WelcomeScreen", 0).getString("hasShown", null))
        assertEquals(5, welcome.findViewById<ViewPager>(R.id.pager).adapter!!.count)
        // The dot row holds six children while the pager has five pages.
        assertEquals(6, welcome.findViewById<LinearLayout>(R.id.layerdots).childCount)
        welcome.swipeTo(4)
        welcome.findViewById<View>(R.id.WelcomeSkipButton).performClick()
        assertEquals(HomeScreenActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
        assertEquals(true, welcome.isFinishing)

        // A new instance is opened because the first one is already finishing.
        val again = open()
        again.swipeTo(4)
        again.findViewById<View>(R.id.StartFreeTrial).performClick()
        val next = shadowOf(again).nextStartedActivity
        assertEquals(AuthenticationActivity::class.java.name, next.component!!.className)
        assertEquals("Register", next.getStringExtra("setFragment"))
    }

    @Test
    fun lastPageSwapsDotsForSubscribeAndSkip() {
        val welcome = open()
        val layouts = listOf(R.id.layerdots, R.id.subscribeLayout, R.id.welcomeSkipLayout)
        assertEquals(listOf(true, false, false), layouts.map { welcome.visible(it) })
        welcome.swipeTo(4)
        assertEquals(listOf(false, true, true), layouts.map { welcome.visible(it) })
        // Going back to page 2 restores the dots and hides the last-page layouts.
        welcome.swipeTo(2)
        assertEquals(listOf(true, false, false), layouts.map { welcome.visible(it) })
    }
}
