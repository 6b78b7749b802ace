/*
 * Shows the meditation home screen with an overflow menu card. init wires the buttons: three
 * duration cards open ActMeditationList with a "type" extra, and the menu rows open subscription,
 * refer, rate, settings, profile and logout. Most actions then hide the menu card. Login state is
 * read from the "UserData" preferences, where "xyz" is the default used when no userId is stored.
 */
package com.raltafen.fiveminsofme.meditation

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import com.raltafen.fiveminsofme.ProfileActvity
import com.raltafen.fiveminsofme.R
import com.raltafen.fiveminsofme.SubscriptionListing
import com.raltafen.fiveminsofme.common.BaseActivity
import com.raltafen.fiveminsofme.referearn.ActReferEarn

class MeditationActivity : BaseActivity() {
    /**
     * The field is never assigned in this class, so init falls back to reading the preferences
     * directly.
     */
    var sharedPreferences: SharedPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meditation)

        init()
    }

    /**
     * The menu card is hidden after the default back handling runs.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        hideMenu()
    }

    private fun init() {
        // The profile button toggles the menu card between visible and gone.
        findViewById<ImageView>(R.id.HomeProfileButton).setOnClickListener {
            findViewById<CardView>(R.id.menuCard).visibility =
                if (findViewById<CardView>(R.id.menuCard).visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        findViewById<ImageView>(R.id.backArrow).setOnClickListener { onBackPressed() }
        findViewById<CardView>(R.id.lnr5).setOnClickListener {
            var intent = Intent(this, ActMeditationList::class.java)
            // The "type" string is the only extra telling ActMeditationList which duration to
            // list.
            intent.putExtra("type", "5 minutes")
            startActivity(intent)
            hideMenu()
        }
        findViewById<CardView>(R.id.lnr10).setOnClickListener {
            var intent = Intent(this, ActMeditationList::class.java)
            intent.putExtra("type", "10 minutes")
            startActivity(intent)
            hideMenu()
        }

        findViewById<CardView>(R.id.lnr30).setOnClickListener {
            var intent = Intent(this, ActMeditationList::class.java)
            intent.putExtra("type", "20 minutes")
            startActivity(intent)
            hideMenu()
        }

        findViewById<LinearLayout>(R.id.subscriptionMenuButton).setOnClickListener {
            startActivity(Intent(this, SubscriptionListing::class.java))
            hideMenu()
        }

        findViewById<LinearLayout>(R.id.referMenuButton).setOnClickListener {
            startActivity(ActReferEarn.startIntent(this))
            hideMenu()
        }

        findViewById<LinearLayout>(R.id.rateMenuButton).setOnClickListener {
            rateApp()
            hideMenu()
        }
        findViewById<LinearLayout>(R.id.settingMenuButton).setOnClickListener {
            openSettings(this)
            hideMenu()
        }

        // A missing userId reads as "xyz", which hides the logout row for users who are not signed
        // in.
        var storedUserId = (sharedPreferences ?: getSharedPreferences("UserData", Context.MODE_PRIVATE))?.getString(
            "userId",
            "xyz"
        ).toString()
        if (storedUserId == "xyz" || storedUserId.length == 0) {
            findViewById<LinearLayout>(R.id.logoutMenuButton).visibility = View.GONE
        }
        findViewById<LinearLayout>(R.id.logoutMenuButton).setOnClickListener {
            var sharedPreferences: SharedPreferences? = getSharedPreferences("UserData", Context.MODE_PRIVATE)
            // The click reads the preferences afresh, with "" as the default, and passes the id to
            // logout before closing this screen.
            var userId = sharedPreferences?.getString("userId", "").toString()
            logout(this, userId)
            finish()
        }

        findViewById<LinearLayout>(R.id.profileMenuButton).setOnClickListener {
            startActivity(Intent(this, ProfileActvity::class.java))
            hideMenu()
        }
    }

    private fun hideMenu() {
        findViewById<CardView>(R.id.menuCard).visibility = View.GONE
    }

    /**
     * Full access is granted when PromoAccessAll is "Yes" or any subscriptionId is stored. For
     * example, PromoAccessAll "No" with no subscription passes the outer test but fails the inner
     * one, so access is false. `or` evaluates both sides.
     */
    private fun loadMeditationAudios() {
        val sharedPreferences = getSharedPreferences("UserData", Context.MODE_PRIVATE)
        var PromoAccessAll = sharedPreferences.getString("PromoAccessAll", "xyz")
        var subId = sharedPreferences.getString("subscriptionId", "xyz")
        if ((PromoAccessAll != "xyz") or (subId != "xyz")) {
            if (((PromoAccessAll == "Yes")) or (subId != "xyz")) {
                loadPodCastList(true)
            } else {
                loadPodCastList(false)
            }
        } else {
            loadPodCastList(false)
        }
    }

    private fun loadPodCastList(shouldAccess: Boolean) {
    }

    companion object {
        /**
         * Builds an explicit intent for this screen without extras.
         */
        fun startIntent(context: Context) = Intent(context, MeditationActivity::class.java)
    }
}
