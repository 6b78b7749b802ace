/*
 * Shows the meditations of one category, passed in as the "type" extra, in a single-column list
 * with a popup menu for profile, subscription, referral, rating, settings and logout. On create it
 * picks an access level from the "UserData" preferences and starts a chain of calls: first the
 * user's SoundStatus documents from Firestore, then the category's meditation documents, then the
 * "currentTime" callable function. After that chain, released meditations are sorted newest first
 * and handed to AdapterMeditation. Sound status records are held in isPlaySoundArrList and copied
 * onto the list items by callSetIsPlay, which runs after loading, on an "OpenConf" local
 * broadcast, and one second after onResume or onRestart. sortedList and the adapter share the same
 * item objects, so setting isPlayStop through sortedList changes what the adapter shows once it is
 * notified.
 */
package com.raltafen.fiveminsofme.meditation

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
import android.widget.ProgressBar
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.functions.FirebaseFunctions
import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs
import com.raltafen.fiveminsofme.AuthenticationActivity
import com.raltafen.fiveminsofme.ProfileActvity
import com.raltafen.fiveminsofme.R
import com.raltafen.fiveminsofme.SettingActivity
import com.raltafen.fiveminsofme.SubscriptionListing
import com.raltafen.fiveminsofme.common.BaseActivity
import com.raltafen.fiveminsofme.model.MeditationModel
import com.raltafen.fiveminsofme.model.isPlaySoundArr
import com.raltafen.fiveminsofme.model.isPlaySoundStatus
import com.raltafen.fiveminsofme.referearn.ActReferEarn
import kotlinx.android.synthetic.main.act_meditation_list.*
import org.json.JSONObject
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class ActMeditationList : BaseActivity() {

    /**
     * Null until the meditation load finishes, so every use of it goes through a safe call.
     */
    private var adapterMeditation: AdapterMeditation? = null
    /**
     * Tracks whether the menu button last opened or closed the popup; each tap on the button flips
     * it.
     */
    var isPopupOpen = false
    var sharedPreferences: SharedPreferences? = null
    /**
     * Read from "UserData" in onCreate and used as the uid filter for every SoundStatus query.
     */
    var userId="";
    /**
     * Collects meditations whose release time is before the server time; it is filled during the
     * load chain.
     */
    private val arrMeditation = ArrayList<MeditationModel>()
    /**
     * A newest-first copy of arrMeditation; callSetIsPlay indexes into it, so it is assigned
     * before the adapter is built from it.
     */
    private var sortedList: List<MeditationModel> = ArrayList()
    lateinit var categoryName: String
    lateinit var instant: Query
    /**
     * Grows each time a SoundStatus query succeeds, because entries are appended and never
     * replaced.
     */
    private val isPlaySoundArrList = isPlaySoundArr()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_meditation_list)

        // Registered before loading starts, so an "OpenConf" broadcast arriving at any time
        // refreshes play states; it is removed in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            receiver, IntentFilter("OpenConf")
        )
        initRCV()
        // getStringExtra returns null when the extra is missing, and toString turns that into the
        // text "null", which is then used in both the query and the heading.
        categoryName = intent.getStringExtra("type").toString()
        sharedPreferences = getSharedPreferences("UserData", Context.MODE_PRIVATE)
        // Must run before onClickItem, which decides from this value whether the logout entry is
        // shown.
        userId= sharedPreferences?.getString("userId","").toString()
        onClickItem()
        // Capitalises only the first letter for the heading, so "sleep" becomes "Sleep".
        podcastCategoryName.text = categoryName.replaceFirstChar {
            if (it.isLowerCase())
                it.titlecase(Locale.getDefault())
            else
                it.toString()
        }
        val pref = getSharedPreferences("UserData", MODE_PRIVATE)
        // Each key falls back to "xyz" when absent. Worked cases: promo "xyz" and Refcode "xyz"
        // give "No" even when a subscriptionId is stored. Promo "Yes" gives "Yes". Promo "No",
        // Refcode "xyz" and subscriptionId "abc" give "Yes", because the subscription id differs
        // from the default. Promo "No", Refcode "No" and no subscriptionId fall to the last branch
        // and give "No".
        val promostatus = pref.getString("PromoAccessAll","xyz")
        val refferstatus = pref.getString("Refcode","xyz")
        val subsId = pref.getString("subscriptionId","xyz")
        // Full access comes from a promo, a referral or an active subscription
        if (promostatus.equals("xyz") and refferstatus.equals("xyz"))
        {
            loadPodCastList("No")
        }else if(promostatus.equals("Yes") or refferstatus.equals("Yes") or (subsId != "xyz"))
        {
            loadPodCastList("Yes")
        }
        else{
            loadPodCastList("No")
        }
    }

    /**
     * Refetches this user's SoundStatus documents on an "OpenConf" broadcast and reapplies them to
     * the items; a failed query changes nothing.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            FirebaseFirestore.getInstance().collection("SoundStatus").whereEqualTo("uid", userId).get()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        for (document in task.result!!) {
                            isPlaySoundArrList.data.add(document.toObject(isPlaySoundStatus::class.java))
                        }
                        callSetIsPlay()
                    }
                }
        }
    }

    private fun initRCV() {
        // A staggered grid with one span lays the items out as a vertical list.
        rcvMediList.layoutManager = StaggeredGridLayoutManager(1, LinearLayoutManager.VERTICAL)
        rcvMediList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // Any change of scroll state closes the popup menu card.
                hideMenu()
            }
        })
    }
    private fun onClickItem() {
        // fullclick is an overlay shown together with the menu; tapping it hides both.
        fullclick.setOnClickListener {
            fullclick.visibility=View.GONE
            hideMenu()
        }

        podcastListMenuButton.setOnClickListener {
            if (!isPopupOpen) {
                menuCard.visibility = View.VISIBLE
                fullclick.visibility=View.VISIBLE
                isPopupOpen = !isPopupOpen
            } else {
                menuCard.visibility = View.GONE
                fullclick.visibility=View.GONE
                isPopupOpen = !isPopupOpen
            }
        }
        MeditationprofileMenuButton.setOnClickListener {
            hideMenu()
            val intent = Intent(this, ProfileActvity::class.java)
            startActivity(intent)
        }

        MeditationsubscriptionMenuButton.setOnClickListener {
            hideMenu()
            val intent = Intent(this, SubscriptionListing::class.java)
            startActivity(intent)
        }

        MeditationreferMenuButton.setOnClickListener {

            hideMenu()
            val intent = ActReferEarn.startIntent(this)
            startActivity(intent)
        }

        MeditationrateMenuButton.setOnClickListener {
            hideMenu()
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.raltafen.fiveminsofme")
            )
            startActivity(intent)
        }

        MeditationsettingMenuButton.setOnClickListener {
            hideMenu()
            val intent = Intent(this, SettingActivity::class.java)
            startActivity(intent)
        }

        // Hides logout when no user id is stored, for example for a user who never signed in.
        if (userId=="xyz" || userId.isEmpty())
        {
            MeditationlogoutMenuButton.visibility=View.GONE
        }
        MeditationlogoutMenuButton.setOnClickListener {

            // Logout clears both the Prefs library store and the "UserData" preferences, so the
            // next launch finds no userId or access flags.
            Prefs.clear()
            hideMenu()
            FirebaseAuth.getInstance().signOut()
            val pref = getSharedPreferences("UserData", MODE_PRIVATE)
            val edit = pref.edit()
            edit.clear()
            edit.apply()
            val intent = Intent(this, AuthenticationActivity::class.java)
            // Clearing the task removes this screen and earlier ones, so back does not return to
            // them after logout.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finish()
        }

        findViewById<ImageView>(R.id.backArrowIV).setOnClickListener {
            hideMenu()
            onBackPressed()
        }
    }

    private fun hideMenu() {
        menuCard.visibility = View.GONE
    }

    /**
     * access is "Yes" or "No" and is passed straight to the adapter. Each step starts only after
     * the previous one succeeds. A failed SoundStatus or currentTime call hides the loader and
     * shows a retry toast. A failed meditation query sends the user to AuthenticationActivity and
     * closes this screen.
     */
    private fun loadPodCastList(access: String) {

        FirebaseFirestore.getInstance().collection("SoundStatus").whereEqualTo("uid", userId).get()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    for (document in task.result!!) {
                        isPlaySoundArrList.data.add(document.toObject(isPlaySoundStatus::class.java))
                    }
                    Log.e("njderror", "" + isPlaySoundArrList.data.size)
                    FirebaseFirestore.getInstance().collection("meditation").whereEqualTo("meditationCategory", categoryName).get()
                        .addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                // Takes the release reference time from the server's clock, so the
                                // check does not depend on the device clock.
                                FirebaseFunctions.getInstance()
                                    .getHttpsCallable("currentTime")
                                    .call().addOnSuccessListener { result ->

                                        val data = result.data.toString()
                                        val myJsonObject = JSONObject(data)
                                        val cal = Calendar.getInstance()
                                        val tz = TimeZone.getDefault()
                                        cal.add(Calendar.MILLISECOND, tz.getOffset(cal.timeInMillis))
                                        // The function result is parsed as JSON, and its
                                        // "timestamp" field is read as milliseconds since the
                                        // epoch.
                                        val textTimeStamp = myJsonObject.getString("timestamp")
                                        val time1 = textTimeStamp.toLong()
                                        val date1 = Date(time1)

                                        // Only list meditations whose availability time (in seconds) has passed
                                        for (document in task.result!!) {
                                            // meditationAvailable is stored in seconds, so it is
                                            // scaled to milliseconds; for example, 120 becomes
                                            // 120000. A missing or non-numeric field makes toLong
                                            // throw here.
                                            val sec = document.get("meditationAvailable").toString().toLong() * 1000
                                            val date2 = Date(sec)
                                            if (date1.after(date2)) {
                                                arrMeditation.add(document.toObject(MeditationModel::class.java))
                                            }

                                        }
                                        // Orders by highest meditationAvailable first, which puts
                                        // the most recently released item at the top.
                                        sortedList = arrMeditation.sortedByDescending { it.meditationAvailable }

                                        if (access == "Yes") {
                                            Log.e("loadMediData: ", Gson().toJson(arrMeditation))

                                        } else {

                                            Log.e("loadMediData: ", Gson().toJson(arrMeditation))

                                        }
                                        // toMutableList copies the list but keeps the same
                                        // MeditationModel objects, so later isPlayStop updates
                                        // through sortedList reach the adapter.
                                        adapterMeditation = AdapterMeditation(this, sortedList.toMutableList(), access, categoryName)
                                        rcvMediList.adapter = adapterMeditation
                                        // Applies the sound status fetched at the start of the
                                        // chain to the newly built items.
                                        callSetIsPlay()
                                        val loadingBar = findViewById<ProgressBar>(R.id.podcastListLoading)
                                        if (loadingBar != null) {
                                            loadingBar.visibility = View.GONE
                                        }
                                    }.addOnFailureListener {
                                        findViewById<ProgressBar>(R.id.podcastListLoading)?.visibility = View.GONE
                                        Toast.makeText(this, "Please try again after sometimes", Toast.LENGTH_SHORT).show()
                                    }
                            } else {
                                Toast.makeText(
                                    this,
                                    "Without logged in you can not access the data. Please login first",
                                    Toast.LENGTH_SHORT
                                ).show()
                                startActivity(Intent(this, AuthenticationActivity::class.java))
                                finish()

                                Log.d("result", (task.exception)!!.message.toString())
                            }
                        }



                } else {
                    findViewById<ProgressBar>(R.id.podcastListLoading)?.visibility = View.GONE
                    Toast.makeText(this, "Please try again after sometimes", Toast.LENGTH_SHORT).show()
                }
            }

    }

    /**
     * Compares each item's meditationAvailable, as text, with each record's audio_id and copies
     * audio_status into isPlayStop. When several records match, the last one in isPlaySoundArrList
     * wins. Example: an item with meditationAvailable 500 and a record with audio_id "500" takes
     * that record's audio_status. Items with no match keep their current value. Before loading
     * finishes, sortedList is empty and the adapter is null, so the method does nothing.
     */
    private fun callSetIsPlay() {
        for (i in 0 until sortedList.size)
        {
            for (n in 0 until isPlaySoundArrList.data.size)
            {
                if(sortedList[i].meditationAvailable.toString() ==  isPlaySoundArrList.data[n].audio_id)
                {
                    sortedList[i].isPlayStop =  isPlaySoundArrList.data[n].audio_status
                }
            }
        }
        adapterMeditation?.notifyDataSetChanged()
    }
    override fun onRestart() {
        super.onRestart()

        hideMenu()
        // Waits one second before refetching the sound status when the user returns to this
        // screen, then reapplies it.
        Handler().postDelayed(
            {
                FirebaseFirestore.getInstance().collection("SoundStatus").whereEqualTo("uid", userId).get()
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            for (document in task.result!!) {
                                isPlaySoundArrList.data.add(document.toObject(isPlaySoundStatus::class.java))
                            }
                            callSetIsPlay()
                        }
                    }
                // Runs right after the query starts, before its result arrives; the refreshed
                // states are shown later by callSetIsPlay inside the listener.
                adapterMeditation?.notifyDataSetChanged()
            }, 1000
        )
    }

    override fun onResume() {
        super.onResume()


        // onResume also runs after onRestart, so returning to the screen schedules two delayed
        // refreshes.
        Handler().postDelayed(
            {
                FirebaseFirestore.getInstance().collection("SoundStatus").whereEqualTo("uid", userId).get()
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            for (document in task.result!!) {
                                isPlaySoundArrList.data.add(document.toObject(isPlaySoundStatus::class.java))
                            }
                            callSetIsPlay()
                        }
                    }
                adapterMeditation?.notifyDataSetChanged()
            }, 1000
        )
    }

    override fun onBackPressed() {
        // Closes the screen directly without calling the superclass handler.
        finish()
        hideMenu()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
    }
}
