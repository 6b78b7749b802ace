/*
 * Tests ActMeditationList for the "5 minutes" type against the "meditation" and "SoundStatus"
 * collections. meditation() writes entries with an availability time in epoch seconds, and
 * status() writes a per-user play status keyed by that time. openList lays the list out tall
 * enough that every row is bound. The tests check which rows appear and in what order, which rows
 * show a lock and which play icon each gets. They also check where a tap leads: details for an
 * open row, plans for a locked row when signed in, or login when not.
 */
package com.raltafen.fiveminsofme.meditation

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.raltafen.fiveminsofme.MeditationDetails
import com.raltafen.fiveminsofme.R
import com.raltafen.fiveminsofme.SubscriptionListing
import com.raltafen.fiveminsofme.idle
import com.raltafen.fiveminsofme.loginSignup.ActLoginOrSignup
import com.raltafen.fiveminsofme.signedInUser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActMeditationListTest {
    /**
     * In seconds, to match the "meditationAvailable" values written below.
     */
    private val now = System.currentTimeMillis() / 1000
    private val db get() = FirebaseFirestore.getInstance()

    private fun meditation(name: String, available: Long, category: String = "5 minutes") =
        db.collection("meditation").document(name).set(mapOf("audio_id" to "a-$name", "meditationCategory" to category,
            "meditationName" to name, "meditationSpeakerName" to "Ann", "meditationDesc" to "d",
            "meditationFile" to "m/$name.mp3", "podcastTrial" to false, "meditationAvailable" to available))

    private fun status(uid: String, available: Long, value: String) =
        db.collection("SoundStatus").add(mapOf("uid" to uid, "audio_id" to "$available", "audio_status" to value))

    private fun openList(): Pair<ActMeditationList, RecyclerView> {
        val intent = Intent(RuntimeEnvironment.getApplication(), ActMeditationList::class.java).putExtra("type", "5 minutes")
        val activity = Robolectric.buildActivity(ActMeditationList::class.java, intent).setup().get()
        idle()
        val rcv = activity.findViewById<RecyclerView>(R.id.rcvMediList)
        rcv.measure(0, 0)
        // A 5000 px tall layout fits every row, so findViewHolderForAdapterPosition finds each
        // one.
        rcv.layout(0, 0, 1080, 5000)
        return activity to rcv
    }

    private fun row(rcv: RecyclerView, i: Int) = rcv.findViewHolderForAdapterPosition(i)!!.itemView
    /**
     * For each adapter position, true where that row's speakerLock icon is visible.
     */
    private fun locked(rcv: RecyclerView) = (0 until rcv.adapter!!.itemCount).map {
        row(rcv, it).findViewById<ImageView>(R.id.speakerLock).visibility == View.VISIBLE }
    private fun icon(rcv: RecyclerView, i: Int) =
        shadowOf(row(rcv, i).findViewById<ImageView>(R.id.play).drawable).createdFromResId

    @Test
    fun listShowsAvailableRowsOpensFreeOneAndOffersPlansForLocked() {
        val uid = signedInUser()
        meditation("calm", now - 300); meditation("breathe", now - 200); meditation("sleep", now - 100)
        // "later" becomes available in an hour and "other" belongs to another category, so neither
        // is listed.
        meditation("later", now + 3600); meditation("other", now - 50, "10 minutes")
        status(uid, now - 200, "2")
        val (activity, rcv) = openList()
        assertEquals("5 minutes", activity.findViewById<TextView>(R.id.podcastCategoryName).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.MeditationlogoutMenuButton).visibility)
        // Rows run newest first by availability time (sleep, breathe, calm), with names
        // capitalised.
        assertEquals(listOf("Sleep", "Breathe", "Calm"), (0..2).map { row(rcv, it).findViewById<TextView>(R.id.itemPodcastName).text.toString() })
        assertEquals(3, rcv.adapter!!.itemCount)
        // Without promo, referral or plan access, only the third row is locked.
        assertEquals(listOf(false, false, true), locked(rcv))
        // The status "2" stored for breathe's time gives row 1 the img2 icon.
        assertEquals(R.drawable.img2, icon(rcv, 1))
        row(rcv, 0).performClick()
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(MeditationDetails::class.java.name, details.component!!.className)
        assertEquals(0, details.getIntExtra("position", -1))
        // Each list entry joins the row's fields with "~/~": podcastTrial, availability time,
        // name, speaker, description, file, audio id, then "No".
        assertEquals("false~/~${now - 100}~/~sleep~/~Ann~/~d~/~m/sleep.mp3~/~a-sleep~/~No", details.getStringArrayListExtra("list")!![0])
        row(rcv, 2).performClick()
        assertEquals(SubscriptionListing::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun accessFromPromoReferralOrPlanUnlocksAllAndStatusPicksIcon() {
        meditation("calm", now - 300); meditation("breathe", now - 200); meditation("sleep", now - 100)
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UserData", Context.MODE_PRIVATE)
        for (access in listOf(mapOf("PromoAccessAll" to "Yes"), mapOf("Refcode" to "Yes"),
                mapOf("PromoAccessAll" to "No", "subscriptionId" to "monthly_subscription"))) {
            // Each pass clears the preferences before writing its flags, so only that pass's
            // access route is set.
            prefs.edit().clear().apply { access.forEach { (k, v) -> putString(k, v) } }.commit()
            assertEquals(access.toString(), listOf(false, false, false), locked(openList().second))
        }
        prefs.edit().clear().commit()
        // Statuses with an empty uid: "1" for sleep's time and "0" for breathe's.
        status("", now - 100, "1"); status("", now - 200, "0")
        val (activity, rcv) = openList()
        assertEquals(listOf(false, false, true), locked(rcv))
        // Status "1" gives img3, while "0" and no status at all both give img1.
        assertEquals(listOf(R.drawable.img3, R.drawable.img1, R.drawable.img1), (0..2).map { icon(rcv, it) })
        // With no user signed in, the locked row leads to login instead of the plan list.
        row(rcv, 2).performClick()
        assertEquals(ActLoginOrSignup::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
