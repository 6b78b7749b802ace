package com.raltafen.fiveminsofme

import android.content.Context
import android.os.Looper
import android.view.View
import com.google.firebase.auth.FirebaseAuth
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

/** Runs what is posted to the main looper, where the stand-ins deliver their task results. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Creates an account, signs it in and stores its id in "UserData" as LoginFragment does. */
fun signedInUser(email: String = "user@example.com", password: String = "secret1"): String {
    FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
    idle()
    val uid = FirebaseAuth.getInstance().currentUser!!.uid
    RuntimeEnvironment.getApplication().getSharedPreferences("UserData", Context.MODE_PRIVATE)
        .edit().putString("userId", uid).commit()
    return uid
}

/** Points the Storage stand-in at a new empty folder and gives it. */
fun storageFolder(): File =
    Files.createTempDirectory("storage").toFile().also { System.setProperty("firebase.storage.dir", it.path) }

/** Lays a view out on a 1080 x 1920 screen, so a list binds its rows. */
fun lay(v: View) {
    val exactly = { n: Int -> View.MeasureSpec.makeMeasureSpec(n, View.MeasureSpec.EXACTLY) }
    v.measure(exactly(1080), exactly(1920)); v.layout(0, 0, 1080, 1920)
}
