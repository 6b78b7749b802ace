/*
 * Shows five podcast categories with their icons in a one-column list, a one-option duration
 * spinner, and a popup menu toggled by the profile icon. The isPopupOpen flag mirrors the menu
 * card's visibility: the profile icon flips both, while hideMenu, which runs on scrolling, on back
 * and on each menu action, closes both. The stored user id decides whether logout is offered and
 * is passed to logout. Menu actions go to helpers inherited from BaseActivity or to the
 * refer-and-earn screen.
 */
package com.raltafen.fiveminsofme

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.raltafen.fiveminsofme.common.BaseActivity
import com.raltafen.fiveminsofme.referearn.ActReferEarn

class AudiosActivity : BaseActivity() {


    /**
     * Tracks whether menuCard is visible; any code that shows or hides the card must update this
     * flag too, or the next profile tap acts the wrong way round.
     */
    var isPopupOpen = false
    var mAutoRenewEnabled: Boolean = false
    var sharedPreferences: SharedPreferences? = null
    var SubscriptionName: String = "abc"
    var mSubscribedToSrb: Boolean = false

    val TAG = "SubscriptionActivity"
    var mSrbSku = ""

    private var type: String = ""

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        if (intent != null) {
            try {
                // If the "type" extra is missing, the non-null assertion throws, the catch logs
                // it, and type stays "".
                type = intent.getStringExtra("type")!!.toString()
            } catch (e: Exception) {
                Log.e("onCreate: ", e.message.toString())
            }
        }



sharedPreferences = getSharedPreferences("UserData", Context.MODE_PRIVATE)
// "xyz" is the default when no id is stored, so that value means no user is recorded.
var id: String? = sharedPreferences?.getString("userId", "xyz")
// With no stored user the logout entry is hidden, so the logout handler below is not reached with
// "xyz".
if (id.equals("xyz")) {
    findViewById<LinearLayout>(R.id.logoutMenuButton).visibility = View.GONE // Hide the logout button when no user id is stored
}

// Podcast categories for wellness, mindset, productivity, resilience and all

        val podcastCategory = arrayOf(
            "wellness", "mindset", "productivity", "resilience", "all"
        )
        // Passed to the adapter empty; nothing here adds to it.
        val colorCategory = ArrayList<Model_condition>()

        // Listed in the same order as podcastCategory, five entries each, so index 1 holds
        // "mindset" and R.drawable.mind.
        val icons = arrayOf(
            R.drawable.wellness,
            R.drawable.mind,
            R.drawable.productivity,
            R.drawable.resillence,
            R.drawable.all
        )

        // Initialize the RecyclerView for podcast categories with vertical scrolling
        findViewById<RecyclerView>(R.id.PodcastCategoryRecycler).layoutManager =
            StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)

        val podcastAdapterCategory = PodcastAdapter(
            this,
            podcastCategory,
            colorCategory,
            icons
        )

        // The same RecyclerView set up above is looked up again to attach the adapter.
        val recyclerView = findViewById<RecyclerView>(R.id.PodcastCategoryRecycler)
        recyclerView?.adapter = podcastAdapterCategory

        val spinnerOptions = arrayOf("5 minutes") // Spinner options for 5 minutes

        val arrayAdapter = ArrayAdapter<String>(
            this, android.R.layout.simple_dropdown_item_1line, spinnerOptions
        )
        val mcs = findViewById<Spinner>(R.id.main_category_selector)
        mcs.adapter = arrayAdapter

        // The two branches flip the menu's visibility and the flag together, so repeated taps open
        // and close it.
        findViewById<ImageView>(R.id.HomeProfileButton).setOnClickListener {
            if (!isPopupOpen) {
                findViewById<CardView>(R.id.menuCard).visibility = View.VISIBLE
                isPopupOpen = !isPopupOpen
            } else {
                findViewById<CardView>(R.id.menuCard).visibility = View.GONE
                isPopupOpen = !isPopupOpen
            }
        }

        // Each scroll state change, such as a drag starting or scrolling settling, closes the
        // menu.
        findViewById<RecyclerView>(R.id.PodcastCategoryRecycler).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                hideMenu()
            }
        })

        findViewById<LinearLayout>(R.id.profileMenuButton).setOnClickListener {
            openProfileActivity(this)
            hideMenu()
        }

        findViewById<LinearLayout>(R.id.subscriptionMenuButton).setOnClickListener {
            hideMenu()
            getSharedPreferences("UserData", Context.MODE_PRIVATE)


            openSubscriptionList(this)
        }

        findViewById<LinearLayout>(R.id.referMenuButton).setOnClickListener {
            startActivity(ActReferEarn.startIntent(this))
            hideMenu()

        }

        findViewById<ImageView>(R.id.BackButton).setOnClickListener {
            onBackPressed()
        }


        findViewById<LinearLayout>(R.id.rateMenuButton).setOnClickListener {
            rateApp()
            hideMenu()
        }

        findViewById<LinearLayout>(R.id.settingMenuButton).setOnClickListener {
            hideMenu()

            openSettings(this)
        }

        findViewById<LinearLayout>(R.id.logoutMenuButton).setOnClickListener {
            hideMenu()
            // id is the stored string or "xyz", and the button is hidden for "xyz", so a real id
            // reaches logout; the screen then finishes.
            logout(this, id!!)
            finish()
        }

    }

    /**
     * Resets the flag with the view so the next profile tap opens the menu.
     */
    private fun hideMenu() {
        findViewById<CardView>(R.id.menuCard).visibility = View.GONE
        isPopupOpen = false
    }



    companion object {

        /**
         * Builds an intent without a "type" extra, so a screen started this way keeps type as "".
         */
        fun startIntent(context: Context): Intent {
            return Intent(context, AudiosActivity::class.java)
        }
    }

    /**
     * Finishes directly instead of calling super; the BackButton click also routes here.
     */
    override fun onBackPressed() {
        finish()
        hideMenu() // Hide the menu when back is pressed
    }


}
