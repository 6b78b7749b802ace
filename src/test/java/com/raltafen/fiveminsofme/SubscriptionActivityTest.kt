/*
 * Checks that SubscriptionActivity, given an annual "subscriptionId" in preferences, records a new
 * subscription and shows the plan, end date, price and subscriber name. The test writes a yearly
 * plan, an older running subscription and a user profile whose avatar file sits in the storage
 * folder. It then reads "userSubscriptions" back to see the old entry closed and the new one
 * filled in.
 */
package com.raltafen.fiveminsofme

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SubscriptionActivityTest {
    @After
    fun unset() { System.clearProperty("firebase.storage.dir") }

    @Test
    fun recordsPeriodAndShowsPlan() {
        val dir = storageFolder()
        File(dir, "avatars").mkdirs()
        File(dir, "avatars/ann.png").writeBytes(ByteArray(8))
        val uid = signedInUser()
        RuntimeEnvironment.getApplication().getSharedPreferences("UserData", Context.MODE_PRIVATE)
            .edit().putString("subscriptionId", "annual_subscription").commit()
        val db = FirebaseFirestore.getInstance()
        db.collection("subscriptionPlans").document("yearly").set(mapOf("planName" to "Yearly Plan"))
        db.collection("userSubscriptions").document("old")
            .set(mapOf("uid" to uid, "status" to "running", "isActive" to true))
        db.collection("user").document(uid).set(mapOf("uid" to uid, "userFirstName" to "Ann",
            "userLastName" to "Lee", "userAvatar" to "avatars/ann.png"))
        idle()

        val act = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
        idle()
        // The expected end date is 365 days after today, in the dd/MM/yyyy form the screen shows.
        val end = Calendar.getInstance().apply { add(Calendar.DATE, 365) }.time
        assertEquals(SimpleDateFormat("dd/MM/yyyy").format(end), act.findViewById<TextView>(R.id.date).text.toString())
        assertEquals("Subscription: Annual", act.findViewById<TextView>(R.id.SubsName).text.toString())
        assertEquals("$ 49.99 Per Year", act.findViewById<TextView>(R.id.amount).text.toString())
        assertEquals("Ann Lee", act.findViewById<TextView>(R.id.subscriberName).text.toString())
        assertNotNull(act.findViewById<ImageView>(R.id.profile).tag) // avatar URL handed to Glide

        val subs = db.collection("userSubscriptions").whereEqualTo("uid", uid).get().result!!.documents
        // The earlier running subscription is marked complete rather than deleted.
        assertEquals("complete", subs.first { it.id == "old" }.get("status"))
        val new = subs.first { it.id != "old" }
        assertEquals("yearly", new.get("subscriptionPlanId"))
        // The amount is stored as the number 49.99, not as the "$ 49.99" label text.
        assertEquals(49.99, new.get("subscriptionAmount"))
        assertEquals(true, new.get("isActive"))
        assertNotNull(new.getDate("expectedEndDate"))
    }
}
