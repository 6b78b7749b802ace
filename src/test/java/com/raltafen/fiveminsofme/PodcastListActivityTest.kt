/*
 * Checks how PodcastListActivity filters, orders and gates podcast rows. podcast seeds one row for
 * the shared category pair, and open launches the list and lays it out so every row has a holder.
 * openedBy clicks a row and returns the activity it started. The tests cover a missing category,
 * free and locked rows, the access rules read from UserData, and hiding rows not yet available,
 * with each row's play-state icon.
 */
package com.raltafen.fiveminsofme

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.Gson
import com.raltafen.fiveminsofme.loginSignup.ActLoginOrSignup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PodcastListActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Seconds since the epoch, the unit of podcastAvailable. Offsets below are in seconds too, so
     * now + 86400 is a day ahead.
     */
    private val now = System.currentTimeMillis() / 1000

    /**
     * The name is used as both audio_id and podcastName, and only podcastAvailable differs between
     * rows.
     */
    private fun podcast(name: String, available: Long) {
        FirebaseFirestore.getInstance().collection("podcast").add(mapOf(
            "audio_id" to name, "podcastName" to name, "podcastSpeakerName" to "ann",
            "podcastCategory" to "5 minutes", "podcastSubcategory" to "wellness", "podcastAvailable" to available))
    }

    private fun open(): Pair<PodcastListActivity, List<PodcastListAdapter.MyHolder>> {
        val intent = Intent(app, PodcastListActivity::class.java)
            .putExtra("category", "wellness").putExtra("Maincategory", "5 minutes")
        val activity = Robolectric.buildActivity(PodcastListActivity::class.java, intent).setup().get()
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.PodcastListRecycler)
        list.measure(0, 0)
        // 5000 px of height lays out every row, so each adapter position has a bound holder to
        // return.
        list.layout(0, 0, 1080, 5000)
        return activity to (0 until list.adapter!!.itemCount)
            .map { list.findViewHolderForAdapterPosition(it) as PodcastListAdapter.MyHolder }
    }

    private fun openedBy(activity: PodcastListActivity, row: PodcastListAdapter.MyHolder): String {
        row.layout.performClick()
        return shadowOf(activity).nextStartedActivity.component!!.className
    }

    @Test
    fun openedWithoutCategoryGoesBackToTheCategories() {
        // Without category extras the screen must finish at once and go back to AudiosActivity.
        val activity = Robolectric.buildActivity(PodcastListActivity::class.java, Intent(app, PodcastListActivity::class.java)).setup().get()
        assertEquals(true, activity.isFinishing)
        assertEquals(AudiosActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun freeRowOpensPlayerAndLockedRowOpensPlans() {
        signedInUser()
        podcast("first", now - 300)
        podcast("second", now - 200)
        podcast("third", now - 100)
        val (activity, rows) = open()
        // Rows come newest first and only the third, the oldest, is locked, with its play icon
        // hidden.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), rows.map { it.lock.visibility })
        assertEquals(View.GONE, rows[2].play.visibility)
        rows[0].layout.performClick()
        val player = shadowOf(activity).nextStartedActivity
        assertEquals(PodcastDetails::class.java.name, player.component!!.className)
        assertEquals(0, player.getIntExtra("position", -1))
        // Opening a row also stores the whole list, newest first, as a JSON array under list in
        // 5min. Field 2 of each ~/~ entry is the podcast name.
        val stored = app.getSharedPreferences("5min", Context.MODE_PRIVATE).getString("list", "")!!
        assertEquals(listOf("third", "second", "first"),
            Gson().fromJson(stored, Array<String>::class.java).map { it.split("~/~")[2] })
        assertEquals(SubscriptionListing::class.java.name, openedBy(activity, rows[2]))
    }

    @Test
    fun accessComesFromPromoReferralOrSubscriptionWithAPromoEntry() {
        val uid = signedInUser()
        listOf("a", "b", "c").forEachIndexed { i, n -> podcast(n, now - 100L * (i + 1)) }
        // Each case clears UserData, keeps userId as the signed-in uid and adds these values. The
        // oldest row opens the player with PromoAccessAll Yes, with Refcode Yes, or with a
        // subscription plus an explicit PromoAccessAll No. A subscription alone or both flags No
        // lead to plans, and an empty userId leads to login.
        val cases = listOf(
            mapOf("PromoAccessAll" to "Yes") to PodcastDetails::class.java,
            mapOf("Refcode" to "Yes") to PodcastDetails::class.java,
            mapOf("PromoAccessAll" to "No", "subscriptionId" to "monthly_subscription") to PodcastDetails::class.java,
            mapOf("subscriptionId" to "monthly_subscription") to SubscriptionListing::class.java,
            mapOf("PromoAccessAll" to "No", "Refcode" to "No") to SubscriptionListing::class.java,
            mapOf("userId" to "") to ActLoginOrSignup::class.java)
        for ((stored, opens) in cases) {
            val edit = app.getSharedPreferences("UserData", Context.MODE_PRIVATE).edit().clear().putString("userId", uid)
            stored.forEach { (k, v) -> edit.putString(k, v) }
            edit.commit()
            val (activity, rows) = open()
            // Row 2 is the oldest of the three rows, 100, 200 and 300 seconds old, and is the one
            // gated by access.
            val locked = if (opens == PodcastDetails::class.java) View.GONE else View.VISIBLE
            assertEquals(stored.toString(), locked, rows[2].lock.visibility)
            assertEquals(stored.toString(), opens.name, openedBy(activity, rows[2]))
        }
    }

    @Test
    fun onlyRowsAvailableByServerTimeShowWithTheirPlayStatus() {
        val uid = signedInUser()
        podcast("heard", now - 300)
        podcast("finished", now - 200)
        podcast("new", now - 100)
        podcast("later", now + 86400)
        // Status 1 is written for heard and 2 for finished, keyed by each row's available time as
        // audio_id, and new gets none.
        mapOf(now - 300 to "1", now - 200 to "2").forEach { (available, status) ->
            FirebaseFirestore.getInstance().collection("SoundStatus")
                .add(mapOf("uid" to uid, "audio_id" to available.toString(), "audio_status" to status))
        }
        val (_, rows) = open()
        // later, a day ahead, is left out, and the rest come newest first.
        assertEquals(listOf("new", "finished", "heard"), rows.map { it.podName.text.toString() })
        // The icon follows the play state: no status gives img1, status 2 gives img2 and status 1
        // gives img3.
        assertEquals(listOf(R.drawable.img1, R.drawable.img2, R.drawable.img3),
            rows.map { shadowOf(it.play.drawable).createdFromResId })
    }
}
