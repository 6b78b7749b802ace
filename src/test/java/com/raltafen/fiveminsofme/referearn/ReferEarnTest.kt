/*
 * Runs the refer-and-earn screens under Robolectric on the in-memory Firestore: ActReferEarn
 * showing, copying and sharing the referral code, counting invites and creating a code for a user
 * without one, and Invite_List_Activity listing invitees, showing its empty state and keeping
 * avatars on reused rows. Each test seeds the "user" collection, builds the activity, then calls
 * idle() before reading any view.
 */
package com.raltafen.fiveminsofme.referearn

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.raltafen.fiveminsofme.R
import com.raltafen.fiveminsofme.idle
import com.raltafen.fiveminsofme.lay
import com.raltafen.fiveminsofme.signedInUser
import com.raltafen.fiveminsofme.storageFolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReferEarnTest {
    /**
     * Seeds the signed-in user with referral code 123456 and a "friend" document whose
     * userReferral holds that same code, named Ann with an empty avatar, so the screens have one
     * invitee to show.
     */
    private fun users(uid: String) {
        val users = FirebaseFirestore.getInstance().collection("user")
        users.document(uid).set(mapOf("uid" to uid, "userReferralCode" to "123456"))
        users.document("friend").set(mapOf("uid" to "friend", "userReferral" to "123456",
            "userFirstName" to "Ann", "userAvatar" to ""))
        idle()
    }

    @Test
    fun showsCodeCopiesSharesAndOpensInvites() {
        users(signedInUser())
        val act = Robolectric.buildActivity(ActReferEarn::class.java).setup().get()
        idle()
        assertEquals("123456", act.findViewById<TextView>(R.id.edtCouponCode).text.toString())
        // The expected count of 1 is the single "friend" document written by users().
        assertEquals("Currently You have 1 invites!!", act.findViewById<TextView>(R.id.referinvite).text.toString())

        act.findViewById<View>(R.id.imgCopy).performClick()
        val clip = (act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("123456", clip.getItemAt(0).text.toString())
        assertEquals("Text Copy", ShadowToast.getTextOfLatestToast())

        act.findViewById<View>(R.id.btnShareCode).performClick()
        val share = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("(123456)"))

        act.findViewById<View>(R.id.moreview).performClick()
        assertEquals(Invite_List_Activity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }

    @Test
    fun newMemberIsGivenACode() {
        val uid = signedInUser()
        val user = FirebaseFirestore.getInstance().collection("user").document(uid)
        user.set(mapOf("uid" to uid))
        val act = Robolectric.buildActivity(ActReferEarn::class.java).setup().get()
        idle()
        val code = act.findViewById<TextView>(R.id.edtCouponCode).text.toString()
        // The code itself is the failure message; any string of 6 to 8 digits passes, such as
        // 1234567.
        assertTrue(code, code.matches(Regex("\\d{6,8}")))
        // get() on this in-memory Firestore returns an already completed task, so result is read
        // without waiting and must hold the same code the screen shows.
        assertEquals(code, user.get().result!!.get("userReferralCode"))
    }

    @Test
    fun inviteListShowsInviteesOrNoInvites() {
        users(signedInUser())
        var list = Robolectric.buildActivity(Invite_List_Activity::class.java).setup().get()
        idle()
        val rv = list.findViewById<RecyclerView>(R.id.invitelist)
        // A RecyclerView creates no child rows until it is measured and laid out, so getChildAt(0)
        // would be null without this.
        rv.measure(0, 0); rv.layout(0, 0, 480, 800)
        assertEquals("Ann", rv.getChildAt(0).findViewById<TextView>(R.id.Name).text.toString())
        assertEquals(View.GONE, list.findViewById<View>(R.id.noinvites).visibility)

        // Stores "friend" as userId in the UserData preferences before the second launch; that
        // user's document has no userReferralCode, and the screen must then show noinvites.
        RuntimeEnvironment.getApplication().getSharedPreferences("UserData", Context.MODE_PRIVATE)
            .edit().putString("userId", "friend").commit()
        list = Robolectric.buildActivity(Invite_List_Activity::class.java).setup().get()
        idle()
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.noinvites).visibility)
    }

    @Test
    fun recycledInviteRowKeepsItsOwnAvatar() {
        // Kotlin's copyTo does not overwrite by default, so this throws if amy.png is already in
        // storageFolder().
        File("src/main/res/drawable/img1.png").copyTo(File(storageFolder(), "amy.png"))
        FirebaseFirestore.getInstance().collection("user").document("amy").set(mapOf("uid" to "amy",
            "userReferral" to "123456", "userFirstName" to "Amy", "userAvatar" to "amy.png"))
        users(signedInUser())
        val rv = Robolectric.buildActivity(Invite_List_Activity::class.java).setup().get()
            .findViewById<RecyclerView>(R.id.invitelist)
        idle()
        lay(rv)
        val adapter = rv.adapter as Adapter_Invitelist
        val holder = rv.findViewHolderForAdapterPosition(0) as Adapter_Invitelist.MyViewHolder
        adapter.bindViewHolder(holder, 0)
        adapter.bindViewHolder(holder, 1) // Ann's row, with no avatar, before Amy's download lands
        idle()
        // Ann has no avatar, so her row must keep login_app_image; the check fails if Amy's load,
        // finishing during idle(), draws into this reused holder.
        assertEquals(R.drawable.login_app_image, shadowOf(holder.userprof.drawable).createdFromResId)
    }
}
