/*
 * Checks that each button of ActLoginOrSignup starts AuthenticationActivity with the matching
 * "setFragment" extra and finishes the chooser. Login passes an empty string and sign-up passes
 * "Register".
 */
package com.raltafen.fiveminsofme.loginSignup

import android.view.View
import com.raltafen.fiveminsofme.AuthenticationActivity
import com.raltafen.fiveminsofme.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActLoginOrSignupTest {
    @Test
    fun buttonsOpenLoginOrRegister() {
        for ((button, fragment) in listOf(R.id.btnLogin to "", R.id.btnSignUp to "Register")) {
            // A new chooser is built for each button because the click finishes it.
            val chooser = Robolectric.buildActivity(ActLoginOrSignup::class.java).setup().get()
            chooser.findViewById<View>(button).performClick()
            val next = shadowOf(chooser).nextStartedActivity
            assertEquals(AuthenticationActivity::class.java.name, next.component!!.className)
            assertEquals(fragment, next.getStringExtra("setFragment"))
            assertTrue(chooser.isFinishing)
        }
    }
}
