/*
 * Shows the users who signed up with the current user's referral code. It finds the stored userId
 * in the Firestore user collection and reads that user's userReferralCode. It then queries every
 * user whose userReferral matches and turns each into a QuetosModel holding first name and avatar
 * path for Adapter_Invitelist. The second query can only start inside the first query's listener,
 * because it needs the code. When it finishes, the screen hides the spinner, shows a no-invites
 * label for an empty result and saves the count under invite in UserData preferences.
 */
package com.raltafen.fiveminsofme.referearn

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.raltafen.fiveminsofme.R
import com.raltafen.fiveminsofme.model.QuetosModel

class Invite_List_Activity : AppCompatActivity() {
    /**
     * This list is filled only inside the second query's listener. The adapter is created after
     * that loop, so no notify call is needed.
     */
    val invitelist = java.util.ArrayList<QuetosModel>()
    private lateinit var recyclerView: RecyclerView
    private lateinit var mAdapter: Adapter_Invitelist
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite__list_)

        recyclerView = findViewById(R.id.invitelist)
        recyclerView.layoutManager = LinearLayoutManager(applicationContext)
        val preferences =
            getSharedPreferences("UserData", Context.MODE_PRIVATE)
        // When no userId is stored, the literal fallback is queried like any other uid.
        val uid = preferences.getString("userId", "xyz")
        FirebaseFirestore.getInstance().collection("user").whereEqualTo("uid", uid).limit(1).get().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // With no matching user this stays empty, and the second query then finds the
                // users with an empty userReferral, who are not invites, so none is listed.
                var referral = ""
                // With limit(1) there is at most one document here. Because get returns Any?, the
                // template turns a missing userReferralCode into the text null rather than an
                // empty string.
                for (document in task.result!!) {
                    referral = "${document.get("userReferralCode")}"
                }
                FirebaseFirestore.getInstance().collection("user").whereEqualTo("userReferral", referral).get().addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        for (document in task.result!!) {
                            if (referral.isEmpty()) break
                            val invitee = QuetosModel()
                            invitee.quotesCategoryName =
                                "${document.get("userFirstName")}"
                            // A missing userAvatar becomes "", so the adapter shows the default
                            // image.
                            invitee.quotesid = "${document.get("userAvatar") ?: ""}"
                            invitelist.add(invitee)
                        }
                        if (invitelist.size == 0){
                            findViewById<TextView>(R.id.noinvites).visibility = View.VISIBLE
                        }
                        // The spinner is looked up as nullable, so a layout without it does not
                        // crash here.
                        val progress: ProgressBar? = findViewById(R.id.podcastListLoading)
                        if (progress != null) {
                            progress.visibility = View.GONE
                        }
                        // The adapter is built only once the list is complete, so the first layout
                        // pass already has every row.
                        mAdapter = Adapter_Invitelist(this, invitelist)
                        recyclerView.adapter = mAdapter
                        val preferences = getSharedPreferences("UserData", Context.MODE_PRIVATE)
                        val editor = preferences.edit()
                        // The saved count always equals the number of rows just listed, including
                        // zero.
                        editor.putInt("invite", invitelist.size)
                        editor.apply()
                    } else {
                        findViewById<ProgressBar>(R.id.podcastListLoading)?.visibility = View.GONE
                        Toast.makeText(this, "Unable to load invites", Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                // Both failure paths do the same thing: they hide the spinner and toast. The
                // RecyclerView is left with no adapter and the no-invites label stays hidden.
                findViewById<ProgressBar>(R.id.podcastListLoading)?.visibility = View.GONE
                Toast.makeText(this, "Unable to load invites", Toast.LENGTH_SHORT).show()
            }
        }
        // The back arrow takes the same path as the system back button.
        findViewById<ImageView>(R.id.podcastListBack).setOnClickListener {
            onBackPressed()
        }
    }
    override fun onBackPressed() {
        super.onBackPressed()
    }
}
