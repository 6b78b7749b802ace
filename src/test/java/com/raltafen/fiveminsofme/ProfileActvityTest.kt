/*
 * Opens ProfileActvity twice. With nobody signed in, it must toast a login request and finish.
 * Once a user with names and an avatar path is stored under their uid, it must show the full name
 * and email and hand an avatar reference to the image view. unset removes the storage-folder
 * property after the test.
 */
package com.raltafen.fiveminsofme

import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfileActvityTest {
    @After
    fun unset() { System.clearProperty("firebase.storage.dir") }

    @Test
    fun showsSignedInUserOrAsksToLogin() {
        val out = Robolectric.buildActivity(ProfileActvity::class.java).setup().get()
        assertEquals("Please Login First", ShadowToast.getTextOfLatestToast())
        assertTrue(out.isFinishing)

        val dir = storageFolder()
        File(dir, "ann.png").writeBytes(ByteArray(8))
        // The email passed here is what the profile must show, since the user document holds no
        // email field.
        val uid = signedInUser("ann@example.com")
        FirebaseFirestore.getInstance().collection("user").document(uid).set(mapOf("uid" to uid,
            "userFirstName" to "Ann", "userLastName" to "Lee", "userAvatar" to "ann.png"))
        idle()
        val act = Robolectric.buildActivity(ProfileActvity::class.java).setup().get()
        idle()
        // The name shown is the first and last name joined by one space.
        assertEquals("Ann Lee", act.findViewById<TextView>(R.id.profileName).text.toString())
        assertEquals("ann@example.com", act.findViewById<TextView>(R.id.profileEmail).text.toString())
        assertNotNull(act.findViewById<ImageView>(R.id.profileImage).tag) // avatar URL handed to Glide
    }
}
