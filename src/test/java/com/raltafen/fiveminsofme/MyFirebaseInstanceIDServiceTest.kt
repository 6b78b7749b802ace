/*
 * Sends the instance-ID refresh intent to MyFirebaseInstanceIDService. It checks that the current
 * FirebaseInstanceId token replaces fcmToken only on the user document whose uid matches the
 * signed-in user, while another user's token stays theirs.
 */
package com.raltafen.fiveminsofme

import android.content.Intent
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MyFirebaseInstanceIDServiceTest {
    @Test
    fun refreshedTokenIsStoredOnTheSignedInUser() {
        val uid = signedInUser()
        val users = FirebaseFirestore.getInstance().collection("user")
        users.document("mine").set(mapOf("uid" to uid, "fcmToken" to "old"))
        users.document("other").set(mapOf("uid" to "someone", "fcmToken" to "theirs"))
        val app = RuntimeEnvironment.getApplication()
        val event = Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.packageName)
        // The manifest must route com.google.firebase.INSTANCE_ID_EVENT within the app's package
        // to this service. Otherwise resolveService returns null and the !! fails.
        assertEquals(MyFirebaseInstanceIDService::class.java.name, app.packageManager.resolveService(event, 0)!!.serviceInfo.name)
        Robolectric.buildService(MyFirebaseInstanceIDService::class.java, event).create().startCommand(0, 1)
        idle()
        assertEquals(FirebaseInstanceId.getInstance().token, users.document("mine").get().result.get("fcmToken"))
        assertEquals("theirs", users.document("other").get().result.get("fcmToken"))
    }
}
