/*
 * Shows the podcasts of one category, passed in the launching intent, with a toggled overflow menu
 * for profile, subscription, referral, rating, settings and logout. onCreate reads the stored user
 * fields to choose an access level of "Yes" or "No", then loadPodCastList chains four asynchronous
 * steps: it fetches the user's SoundStatus documents, queries the podcasts, asks the "currentTime"
 * callable function for the server clock, and keeps only podcasts that are already released. Play
 * states are copied onto the shown items by callSetIsPlay. That copy is refreshed whenever
 * SoundStatus is fetched again on resume, on restart or on an "OpenConf" local broadcast. All of
 * these steps share isPlaySoundArrList, which only grows, and sortedList, which is empty until the
 * first load completes.
 */
package com.raltafen.fiveminsofme

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.functions.FirebaseFunctions
import com.pixplicity.easyprefs.library.Prefs
import com.raltafen.fiveminsofme.common.BaseActivity
import com.raltafen.fiveminsofme.model.isPlaySoundArr
import com.raltafen.fiveminsofme.model.isPlaySoundStatus
import com.raltafen.fiveminsofme.referearn.ActReferEarn
import org.json.JSONObject
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * Loading is started only from onCreate. Every later refresh only re-applies play states to the
 * list that was already built.
 */
class PodcastListActivity : BaseActivity() {
    var sharedPreferences: SharedPreferences? = null
    /**
     * Holds only the podcasts whose availability time is earlier than the server time at load. It
     * is filled once per load and is never read directly by the adapter.
     */
    val podcastList = ArrayList<podcastListDataClass>()
    /**
     * This is the exact list handed to the adapter, so callSetIsPlay changes items the adapter is
     * showing. While it is empty, callSetIsPlay does nothing.
     */
    var sortedList: List<podcastListDataClass> = ArrayList()
    lateinit var podcastQuery: Query
    var uid = ""
    /**
     * Mirrors whether menuCard is visible. The menu button toggles it, and hideMenu forces it to
     * false.
     */
    var isPopupOpen = false

    lateinit var categoryName: String
    private lateinit var MaincategoryName: String
    var adapter: PodcastListAdapter? = null
    var HasPromo = ""
    var Refcode = ""
    /**
     * SoundStatus results are appended here on every fetch and never removed, so it can hold
     * several entries for the same audio_id.
     */
    private val isPlaySoundArrList = isPlaySoundArr()
    /**
     * Runs when a local "OpenConf" broadcast arrives, so play states change without reloading the
     * podcast list.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val fireStoredb = FirebaseFirestore.getInstance()
            val soundStatusQuery = fireStoredb.collection("SoundStatus").whereEqualTo("uid", uid)
            soundStatusQuery.get()
                .addOnCompleteListener {
                    if (it.isSuccessful) {
                        for (document in it.result) {
                            val playSoundObj = document.toObject(isPlaySoundStatus::class.java)
                            isPlaySoundArrList.data.add(playSoundObj)
                        }
                        callSetIsPlay()
                    }
                }
        }

    }
    private var acess = "No"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_podcast_list)
        sharedPreferences = getSharedPreferences("UserData", MODE_PRIVATE)
        // A missing userId gives an empty uid, and the SoundStatus queries then match only
        // documents whose uid is empty.
        uid = sharedPreferences?.getString("userId", "").toString()
        // The same button opens and closes the menu, so visibility and isPopupOpen must change
        // together.
        findViewById<ImageView>(R.id.podcastListMenuButton).setOnClickListener {
            if (!isPopupOpen) {
                findViewById<CardView>(R.id.menuCard).visibility = View.VISIBLE
                isPopupOpen = !isPopupOpen
            } else {
                findViewById<CardView>(R.id.menuCard).visibility = View.GONE
                isPopupOpen = !isPopupOpen
            }
        }
        // Must stay paired with the unregister in onDestroy, or the receiver keeps running after
        // the activity is gone.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(receiver, IntentFilter("OpenConf"))
        sharedPreferences = getSharedPreferences("UserData", MODE_PRIVATE)
        // "xyz" is used as the sentinel for "no stored user", and in that case the logout entry is
        // hidden.
        val userId = sharedPreferences?.getString("userId", "xyz")
        if (userId.equals("xyz")) {
            findViewById<LinearLayout>(R.id.logoutMenuButton).visibility = View.GONE
        }
        findViewById<LinearLayout>(R.id.profileMenuButton).setOnClickListener {
            hideMenu()
            startActivity(Intent(this, ProfileActvity::class.java))
        }
        findViewById<LinearLayout>(R.id.subscriptionMenuButton).setOnClickListener {
            hideMenu()
            startActivity(Intent(this, SubscriptionListing::class.java))
        }
        findViewById<LinearLayout>(R.id.referMenuButton).setOnClickListener {
            hideMenu()
            startActivity(ActReferEarn.startIntent(this))
        }
        findViewById<LinearLayout>(R.id.rateMenuButton).setOnClickListener {
            hideMenu()
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data =
                Uri.parse("https://play.google.com/store/apps/details?id=com.raltafen.fiveminsofme")
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.settingMenuButton).setOnClickListener {
            hideMenu()
            startActivity(Intent(this, SettingActivity::class.java))
        }

        findViewById<ImageView>(R.id.backArrowIV).setOnClickListener {
            hideMenu()
            onBackPressed()
        }

        // Clears fcmToken on each user document with this uid. The sign-out below waits only for
        // the lookup query to succeed, not for those updates to finish.
        findViewById<LinearLayout>(R.id.logoutMenuButton).setOnClickListener {
            hideMenu()
            val firestoreDb = FirebaseFirestore.getInstance()
            val findAndUpdateUser =
                firestoreDb.collection("user").whereEqualTo("uid", userId).get()
            findAndUpdateUser.addOnCompleteListener {
                if (it.isSuccessful) {
                    for (document in it.result) {
                        val userObjectId = document.id
                        FirebaseFirestore.getInstance().collection("user").document(userObjectId)
                            .update(hashMapOf("fcmToken" to "") as Map<String, Any>)
                    }
                }
            }.addOnSuccessListener {
                // Signs out of Firebase and clears both the "UserData" preferences and the Prefs
                // library store, so no account data is left for the next sign-in.
                FirebaseAuth.getInstance().signOut()
                val sh = getSharedPreferences("UserData", MODE_PRIVATE)
                val editor = sh.edit()
                editor.clear()
                editor.apply()
                Prefs.clear()
                startActivity(Intent(this, AuthenticationActivity::class.java).apply {
                    // Clearing the task removes this screen and the rest of the back stack, so
                    // Back cannot return to it after logout.
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                })
                finish()
            }

        }

        // Both extras are required. A missing one makes the !! throw, and the catch redirects to
        // AudiosActivity and returns before categoryName, which is lateinit, is ever read.
        try {
            categoryName = intent.getStringExtra("category")!!
            MaincategoryName = intent.getStringExtra("Maincategory")!!
        } catch (e: Exception) {
            startActivity(Intent(this, AudiosActivity::class.java))
            finish()
            return
        }
        findViewById<TextView>(R.id.podcastCategoryName).text = categoryName.capitalize()
        val sh = getSharedPreferences("UserData", MODE_PRIVATE)
        HasPromo = sh.getString("PromoAccessAll", "xyz").toString()
        Refcode = sh.getString("Refcode", "xyz").toString()
        val subscriptionId: String = sh.getString("subscriptionId", "xyz").toString()
        Log.e("njderror", "$HasPromo," + "$Refcode," + "$subscriptionId")
        // Access is "Yes" only when PromoAccessAll or Refcode is stored and some flag grants it.
        // For example, PromoAccessAll "No" with Refcode "xyz" and subscriptionId "s1" gives "Yes"
        // through the subscription. If both PromoAccessAll and Refcode are "xyz", the result is
        // "No" whatever subscriptionId holds.
        if (!HasPromo.equals("xyz") or !Refcode.equals("xyz")) {
            if (HasPromo.equals("Yes") or Refcode.equals("Yes") or
                (subscriptionId != "xyz")
            ) {
                loadPodCastList("Yes")
            } else {
                loadPodCastList("No")
            }
        } else {
            loadPodCastList("No")
        }

        // Any scroll state change closes the menu so it never floats over moving content.
        findViewById<RecyclerView>(R.id.PodcastListRecycler).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                hideMenu()
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

            }
        })
    }

    /**
     * After a one second delay the SoundStatus query is repeated. The notifyDataSetChanged below
     * runs as soon as the query is queued, before its result arrives, and callSetIsPlay notifies
     * again when the result comes in.
     */
    override fun onRestart() {
        super.onRestart()
        hideMenu()
        Handler().postDelayed({
            val fireStoredb = FirebaseFirestore.getInstance()
            val soundStatusQuery = fireStoredb.collection("SoundStatus").whereEqualTo("uid", uid)
            soundStatusQuery.get()
                .addOnCompleteListener {
                    if (it.isSuccessful) {
                        for (document in it.result) {
                            val playSoundObj = document.toObject(isPlaySoundStatus::class.java)
                            isPlaySoundArrList.data.add(playSoundObj)
                        }
                        callSetIsPlay()
                    }
                }
            adapter?.notifyDataSetChanged()
        }, 1000)
    }

    /**
     * onResume also runs after onRestart, so returning to this screen starts two delayed fetches,
     * and each one appends to isPlaySoundArrList.
     */
    override fun onResume() {
        super.onResume()
        Handler().postDelayed({
            val fireStoredb = FirebaseFirestore.getInstance()
            val soundStatusQuery = fireStoredb.collection("SoundStatus").whereEqualTo("uid", uid)
            soundStatusQuery.get()
                .addOnCompleteListener {
                    if (it.isSuccessful) {
                        for (document in it.result) {
                            val playSoundObj = document.toObject(isPlaySoundStatus::class.java)
                            isPlaySoundArrList.data.add(playSoundObj)
                        }
                        callSetIsPlay()
                    }
                }
            adapter?.notifyDataSetChanged()
        }, 1000)
    }

    /**
     * Used before every navigation and on scroll, so the menu never stays open when the user comes
     * back.
     */
    private fun hideMenu() {
        findViewById<CardView>(R.id.menuCard).visibility = View.GONE
        isPopupOpen = false
    }

    /**
     * The access value is not checked for filtering here; it is only forwarded to the adapter. If
     * the first SoundStatus query fails, nothing further loads and the progress bar stays visible.
     */
    private fun loadPodCastList(access: String) {
        val fireStoredb = FirebaseFirestore.getInstance()
        val soundStatusQuery = fireStoredb.collection("SoundStatus").whereEqualTo("uid", uid)
        soundStatusQuery.get()
            .addOnCompleteListener {
                if (it.isSuccessful) {
                    for (document in it.result) {
                        val playSoundObj = document.toObject(isPlaySoundStatus::class.java)
                        isPlaySoundArrList.data.add(playSoundObj)
                    }
                    findViewById<RecyclerView>(R.id.PodcastListRecycler).layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
                    // "all" means every subcategory, so only the main category is matched.
                    podcastQuery = if (categoryName.equals("all")) {
                        Log.e("njderror", "" + MaincategoryName)
                        fireStoredb.collection("podcast")
                            .whereEqualTo("podcastCategory", MaincategoryName)
                    } else {
                        fireStoredb.collection("podcast")
                            .whereEqualTo("podcastSubcategory", categoryName)
                            .whereEqualTo("podcastCategory", MaincategoryName)
                    }
                    podcastQuery.get()
                        .addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                // The server's clock, not the device clock, decides which podcasts
                                // are released, so changing the device time does not reveal future
                                // items.
                                val mFunctions = FirebaseFunctions.getInstance()
                                mFunctions
                                    .getHttpsCallable("currentTime")
                                    .call()
                                    .addOnSuccessListener {
                                        val result = it.data.toString()
                                        val jsObject = JSONObject(result)
                                        val c = Calendar.getInstance()
                                        c.add(
                                            Calendar.MILLISECOND,
                                            TimeZone.getDefault().getOffset(c.timeInMillis)
                                        )
                                        val serverTime: String =
                                            jsObject.getString("timestamp")
                                        // The timestamp string is read as epoch milliseconds. A
                                        // value that is not a number throws here, and the list is
                                        // never shown.
                                        val serverDate = Date(serverTime.toLong())
                                        // Only podcasts whose availability time (in seconds) has passed on the server clock
                                        for (document in task.result) {
                                            // podcastAvailable is stored in seconds. For example,
                                            // 1,500 seconds becomes 1,500,000 ms and is compared
                                            // with the server Date.
                                            val availableSeconds =
                                                document["podcastAvailable"].toString()
                                            val availableMillis =
                                                availableSeconds.toLong() * 1000
                                            val date =
                                                Date(availableMillis)
                                            // Strictly after, so a podcast whose availability
                                            // equals the server time exactly is left out.
                                            if (serverDate.after(date)) {
                                                val myObject =
                                                    document.toObject(podcastListDataClass::class.java)
                                                podcastList.add(myObject)
                                            }
                                        }
                                        if (access == "Yes") {
                                            // The newest availability comes first, and the same
                                            // order is used for both access levels.
                                            sortedList = podcastList.sortedByDescending {
                                                it.podcastAvailable
                                            }
                                            adapter = PodcastListAdapter(
                                                this,
                                                sortedList,
                                                access,
                                                categoryName
                                            )
                                            findViewById<RecyclerView>(R.id.PodcastListRecycler)?.adapter = adapter
                                        } else {
                                            sortedList =
                                                podcastList.sortedByDescending { podcastListDataClass -> podcastListDataClass.podcastAvailable }
                                            adapter = PodcastListAdapter(
                                                this,
                                                sortedList,
                                                access,
                                                categoryName
                                            )
                                            findViewById<RecyclerView>(R.id.PodcastListRecycler)?.adapter = adapter
                                        }
                                        // Must run after sortedList is assigned. Status fetches
                                        // that finished earlier found an empty list and changed
                                        // nothing.
                                        callSetIsPlay()
                                        findViewById<ProgressBar>(R.id.podcastListLoading)?.visibility = View.GONE
                                    }
                            } else {
                                // Any failure of the podcast query is treated as not being logged
                                // in and sends the user to authentication.
                                Toast.makeText(
                                    this,
                                    "Without logged in you can not access the data. Please login first",
                                    Toast.LENGTH_SHORT
                                ).show()
                                startActivity(
                                    Intent(
                                        this,
                                        AuthenticationActivity::class.java
                                    )
                                )
                                finish()
                                Log.d("result", "${task.exception!!.message}")
                            }
                        }
                }
            }
    }

    /**
     * Matches each shown podcast to its status by comparing podcastAvailable as text with
     * audio_id. Because the inner loop scans the whole list, the last matching entry wins; for
     * example, statuses "stop" then "play" for the same id leave the item on "play". Items with no
     * match keep their current isPlayStop.
     */
    private fun callSetIsPlay() {
        for (i in 0 until sortedList.size) {
            for (j in 0 until isPlaySoundArrList.data.size) {
                if (sortedList[i].podcastAvailable.toString() == isPlaySoundArrList.data[j].audio_id) {
                    sortedList[i].isPlayStop = isPlaySoundArrList.data[j].audio_status
                }
            }
        }
        adapter?.notifyDataSetChanged()
    }

    /**
     * Finishes directly rather than using the default back behaviour, closing the menu first.
     */
    override fun onBackPressed() {
        hideMenu()
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration in onCreate. Without it the local broadcast manager would keep
        // a reference to this activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
    }
}
