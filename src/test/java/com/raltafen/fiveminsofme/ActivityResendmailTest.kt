/*
 * Drives Activity_resendmail for an account that has just been created and not yet verified. The
 * address is typed and the resend control is clicked, and idle() then lets the asynchronous work
 * finish. The test expects the verification toast, the changed message text, and a resend button
 * that is disabled so it cannot be pressed a second time.
 */
package com.raltafen.fiveminsofme

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActivityResendmailTest {
    @Test
    fun resendsTheMailToAnUnverifiedAccount() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret1")
        val resend = Robolectric.buildActivity(Activity_resendmail::class.java).setup().get()
        resend.findViewById<EditText>(R.id.resendemail).setText("ann@example.com")
        resend.findViewById<View>(R.id.resendmail).performClick()
        idle()
        assertEquals("Please check your email to verify your account.", ShadowToast.getTextOfLatestToast())
        assertEquals("Verification link sent\nto your Email", resend.findViewById<TextView>(R.id.forgetmsg_textview).text.toString())
        assertFalse(resend.findViewById<Button>(R.id.resendmail).isEnabled)
    }
}
