/*
 * Runs the home screen: it shows a loading dialog and asks the "currentTime" callable function for
 * a server timestamp. When that answers, it reads the user id from the "UserData" preferences and
 * starts several independent Firestore queries. They cover the promo code, subscription state with
 * expiry and hand-over, plan type, total subscribed days, reminder settings, wallpaper and the
 * push token, and each writes its findings into preferences for other screens to read. The queries
 * run concurrently and finish in no fixed order, and several write the same preference keys.
 * init() wires the menu and navigation straight away, so the buttons work while the data is still
 * loading.
 */
package com.raltafen.fiveminsofme.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.SetOptions
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.messaging.FirebaseMessaging
import com.pixplicity.easyprefs.library.Prefs
import com.raltafen.fiveminsofme.AudiosActivity
import com.raltafen.fiveminsofme.R
import com.raltafen.fiveminsofme.common.BaseActivity
import com.raltafen.fiveminsofme.exitDialog
import com.raltafen.fiveminsofme.meditation.MeditationActivity
import com.raltafen.fiveminsofme.openAndCloseDialog
import com.raltafen.fiveminsofme.quotes.ActQUotes
import java.text.DateFormatSymbols
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

class HomeScreenActivity : BaseActivity(), PurchasesUpdatedListener {


    /**
     * Created and shown at the start of onCreate, so it must exist before any callback calls
     * hideDialog; several callbacks hide it, whichever finishes first.
     */
    lateinit var  loadingDialog: openAndCloseDialog
    private var billingClient: BillingClient? = null
    // Set to 1 once any reminder setting of the user has been found
    var reminderSettingsFound = 0
    /**
     * Empty until the currentTime callback reads it from preferences, so a logout tapped before
     * then passes an empty id.
     */
    private var uId = ""
    /**
     * Starts as the device clock at construction and is replaced by the server timestamp, which
     * the subscription expiry check compares against.
     */
    var currenTimeZone=Date()
    companion object {
        // Builds a plain explicit intent for this activity, letting callers start it without
        // naming the class themselves.
        fun startIntent(context: Context): Intent {
            return Intent(context, HomeScreenActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_screen)
        loadingDialog = openAndCloseDialog(this)
        loadingDialog.showDialog()
        // Everything that depends on the user runs inside this success listener, so no Firestore
        // work starts until the server time has arrived; on failure only the dialog is hidden.
        FirebaseFunctions.getInstance()
            .getHttpsCallable("currentTime")
            .call()
            .addOnSuccessListener { httpsCallableResult ->
                val jsonString: String = "${httpsCallableResult.data}"
                // The callable result is turned into a string and parsed as JSON; a missing or
                // non-numeric "timestamp" throws inside this listener, and the queries below never
                // start.
                val jsonObj = JSONObject(jsonString)
                val date_ = Calendar.getInstance()
                date_.add(Calendar.MILLISECOND, TimeZone.getDefault().getOffset(date_.timeInMillis))
                val formatter = SimpleDateFormat(
                    "EEE MMM dd HH:mm:ss zzz yyyy", Locale.getDefault()
                )
                val x = jsonObj.getString("timestamp")
                // The timestamp is read as epoch milliseconds, so a value of 1000 would become a
                // Date one second after the epoch.
                val currentTimeStamp = x.toLong()
                currenTimeZone = Date(currentTimeStamp)
                val preferences = getSharedPreferences("UserData", MODE_PRIVATE)
                // The template turns a missing id into the default empty string, and an empty id
                // is what the later length checks treat as "no signed-in user".
                uId = "${preferences?.getString("userId", "")}"
                if (uId.length > 0) {
                    // The login label reads "logout" only when an id was found.
                    findViewById<TextView>(R.id.loginText).text = "logout"
                }
                val firebaseFirestore = FirebaseFirestore.getInstance()
                firebaseFirestore.collection("user").whereEqualTo("uid", uId).get()
                    .addOnCompleteListener { task: Task<QuerySnapshot> ->
                        if (task.isSuccessful) {
                            // Only an empty-string promo code writes "No"; a missing field gives
                            // null, which the template turns into the four-character text "null",
                            // so nothing is written.
                            val documents: Iterator<*> = task.result.iterator()
                            while (documents.hasNext()) {
                                val document = documents.next() as QueryDocumentSnapshot
                                val s: String = "${document.get("userPromoCode")}"
                                if (s.length == 0) {
                                    val editor = preferences.edit()
                                    editor.putString("PromoAccessAll", "No")
                                    editor.apply()
                                }
                            }
                        }
                    }
                // Checks running subscriptions against server time and closes expired ones. When
                // one closes, it activates a queued subscription that starts exactly where the old
                // one ended.
                firebaseFirestore.collection("userSubscriptions").whereEqualTo("uid", uId)
                    .get()
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            // Counts subscriptions found valid in this loop; increments made
                            // inside the nested query callback happen later, after this loop has
                            // finished.
                            var success=0
                            for (documentSnapshot in task.result) {
                                if ("${documentSnapshot.get("status")}" == "running") {
                                    Log.e("njderror", "running")
                                    if (documentSnapshot.getBoolean("isActive") == true) {
                                        Log.e("njderror", "" + documentSnapshot.getBoolean("isActive"))
                                        val id = documentSnapshot.id
                                        // Valid means status "running", isActive true, and the
                                        // server time still before expectedEndDate.
                                        if (currenTimeZone.before(documentSnapshot.getDate("expectedEndDate"))) {
                                            success++
                                            loadingDialog.hideDialog()
                                        } else {
                                            // The expired subscription's end date is kept so the
                                            // follow-up query can find the subscription whose
                                            // startDate equals it.
                                            val date = documentSnapshot.getDate("expectedEndDate")
                                            // The expired entry is marked inactive and complete;
                                            // this update and the query below are started together
                                            // without waiting on each other.
                                            firebaseFirestore.collection("userSubscriptions")
                                                .document(id)
                                                .update(
                                                    mapOf(
                                                        "isActive" to false,
                                                        "status" to "complete"
                                                    )
                                                )
                                            // Re-reads the user's subscriptions to find the next
                                            // one. Example: A ends at time T, and B is "running"
                                            // with isActive false and startDate T, so B is set
                                            // active. A still has isActive true in any stale read,
                                            // so the false check skips it.
                                            firebaseFirestore.collection("userSubscriptions")
                                                .whereEqualTo("uid", uId)
                                                .get()
                                                .addOnCompleteListener { task ->
                                                    if (task.isSuccessful) {
                                                        for (dc in task.result) {
                                                            if ("${dc.get("status")}" == "running")
                                                                if (dc.getBoolean("isActive") == false) {
                                                                    val parsedDate =
                                                                        dc.getDate("startDate")
                                                                    // Exact Date equality is required; a start date
                                                                    // differing by a single millisecond from the old end
                                                                    // date does not match.
                                                                    var reqDate: Boolean =
                                                                        parsedDate != null && parsedDate == date
                                                                    if (reqDate) {
                                                                        val id = dc.id
                                                                        success++
                                                                        firebaseFirestore.collection(
                                                                            "userSubscriptions"
                                                                        ).document(id)
                                                                            .update(mapOf("isActive" to true))
                                                                    }
                                                                }
                                                        }
                                                    }
                                                }
                                            loadingDialog.hideDialog()
                                        }
                                    } else {
                                        // Only while no valid subscription has been counted
                                        // earlier in this loop is "Refcode" set to "No", so the
                                        // result depends on document order.
                                        if (success == 0) {
                                            val preferences = getSharedPreferences(
                                                "UserData",
                                                MODE_PRIVATE
                                            )
                                            val editor = preferences.edit()
                                            editor.putString("Refcode", "No")
                                            editor.apply()
                                            loadingDialog.hideDialog()
                                        }
                                    }
                                } else {
                                    // Same rule for documents whose status is not "running": they
                                    // clear "Refcode" only if no valid subscription came before
                                    // them.
                                    if (success == 0) {
                                        val preferences = getSharedPreferences(
                                            "UserData",
                                            MODE_PRIVATE
                                        )
                                        val editor = preferences.edit()
                                        editor.putString("Refcode", "No")
                                        editor.apply()
                                        loadingDialog.hideDialog()
                                    }
                                }
                            }
                            // A third query classifies the user's active subscription by plan
                            // type. It first maps plan names to plan document ids, then compares
                            // each subscription's subscriptionPlanId to them.
                            firebaseFirestore.collection("userSubscriptions")
                                .whereEqualTo("uid", uId)
                                .get()
                                .addOnCompleteListener { task ->
                                    if (task.isSuccessful) {
                                        // These stay empty when no plan carries the matching name,
                                        // and then no subscription id can equal them unless it is
                                        // empty too.
                                        var Lifetime_id_details = ""
                                        var MonthId_details = ""
                                        var Yearly_Befor_id_details = ""
                                        firebaseFirestore.collection("subscriptionPlans").get()
                                            .addOnCompleteListener {
                                                if (it.isSuccessful) {
                                                    for (doccument in it.result) {
                                                        if (doccument.get("planName") == "Lifetime Plan") {
                                                            Lifetime_id_details =
                                                                doccument.id
                                                        }
                                                        if (doccument.get("planName") == "Monthly Plan") {
                                                            MonthId_details =
                                                                doccument.id
                                                        }
                                                        if (doccument.get("planName") == "Yearly Plan") {
                                                            Yearly_Befor_id_details =
                                                                doccument.id
                                                        }
                                                    }
                                                    // Uses the subscription result of the enclosing
                                                    // query (task), not the plan result (it); every
                                                    // document writes "subs", so the last one processed
                                                    // decides the stored value.
                                                    for (document in task.result) {
                                                        if (document.get("isActive") == true) {
                                                            if (document.get("subscriptionPlanId") == Lifetime_id_details) {
                                                                val preference =
                                                                    getSharedPreferences(
                                                                        "UserData",
                                                                        MODE_PRIVATE
                                                                    )
                                                                // Lifetime plans store only "subs"; no end date is
                                                                // written for them.
                                                                preference.edit().putString("subs", "LifeTime").apply()
                                                            }
                                                            if (document.get("subscriptionPlanId") == MonthId_details) {
                                                                val preferencess =
                                                                    getSharedPreferences(
                                                                        "UserData",
                                                                        MODE_PRIVATE
                                                                    )
                                                                // The end date is stored as day/month/year text next
                                                                // to the plan type, for screens that show the
                                                                // renewal date.
                                                                val dateFormat =
                                                                    SimpleDateFormat("dd/MM/yyyy")
                                                                val formattedDate =
                                                                    dateFormat.format(
                                                                        document.getDate("expectedEndDate")
                                                                    )
                                                                val editors =
                                                                    preferencess.edit()
                                                                editors.putString(
                                                                    "subs",
                                                                    "monthly_subscription"
                                                                )
                                                                editors.putString(
                                                                    "date",
                                                                    formattedDate.toString()
                                                                )
                                                                editors.apply()
                                                            }
                                                            if (document.get("subscriptionPlanId") == Yearly_Befor_id_details) {
                                                                val preferencess =
                                                                    getSharedPreferences(
                                                                        "UserData",
                                                                        MODE_PRIVATE
                                                                    )
                                                                val dateFormat =
                                                                    SimpleDateFormat("dd/MM/yyyy")
                                                                val formattedDate =
                                                                    dateFormat.format(
                                                                        document.getDate("expectedEndDate")
                                                                    )
                                                                val editors =
                                                                    preferencess.edit()
                                                                editors.putString(
                                                                    "subs",
                                                                    "annual_subscription"
                                                                )
                                                                editors.putString(
                                                                    "date",
                                                                    formattedDate.toString()
                                                                )
                                                                editors.apply()
                                                            }
                                                        } else {
                                                            Log.e("njderror", "else")
                                                            val editor = preferences.edit()
                                                            editor.putString("subs", "XYZ")
                                                            editor.apply()
                                                        }
                                                    }
                                                }
                                            }
                                    }
                                }
                            // Called as soon as the first subscription query completes, without
                            // waiting for the nested queries it started.
                            loadingDialog.hideDialog()
                        }
                    }.addOnFailureListener { loadingDialog.hideDialog() }
                // The day total and reminder settings are loaded only for a signed-in user;
                // wallpaper and push token below run even with an empty id.
                if (uId.length > 0) {
                    firebaseFirestore.collection("userSubscriptions").whereEqualTo("uid", uId)
                        .get()
                        .addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                // Sum of whole days covered by all the user's running or completed
                                // subscriptions, stored as "days".
                                var allCount = 0
                                var Lifetime_id_details = ""
                                var MonthId_details = ""
                                var Yearly_Befor_id_details = ""
                                // This plan lookup runs in parallel with the loop below and
                                // finishes after it.
                                firebaseFirestore.collection("subscriptionPlans").get()
                                    .addOnCompleteListener {
                                        if (it.isSuccessful) {
                                            for (doccument in it.result) {
                                                if (doccument.get("planName") == "Lifetime Plan") {
                                                    Lifetime_id_details =
                                                        doccument.id
                                                }
                                                if (doccument.get("planName") == "Monthly Plan") {
                                                    MonthId_details =
                                                        doccument.id
                                                }
                                                if (doccument.get("planName") == "Yearly Plan") {
                                                    Yearly_Befor_id_details =
                                                        doccument.id
                                                }
                                            }
                                        }
                                    }
                                for (dataSnapshot in task.result) {
                                    if (("${dataSnapshot.get("status")}" == "running" || "${dataSnapshot.get(
                                            "status"
                                        )}" == "complete")
                                    ) {
                                        // Nothing below reads this formatter; dates are parsed by
                                        // convertToCustomFormat instead.
                                        val dateFormat = SimpleDateFormat("EEE, MMM dd yyyy; hh:mm:ss a",Locale.ENGLISH)
                                        try {
                                            // The Date is turned into text by its toString and
                                            // parsed back. A missing date becomes "null", which
                                            // fails to parse and yields null; the !! then throws,
                                            // and the catch skips that subscription.
                                            val parsedDate1: Date? =
                                                convertToCustomFormat("${dataSnapshot.getDate("startDate")}")
                                            val parsedDate2: Date? =
                                                convertToCustomFormat("${dataSnapshot.getDate("expectedEndDate")}")
                                            // Absolute difference, so swapped start and end dates
                                            // still give a positive span.
                                            val difference: Long = Math.abs(parsedDate1?.getTime()!! - parsedDate2?.getTime()!!)
                                            // Integer division by the milliseconds in a day drops
                                            // partial days: 30 days gives 2,592,000,000 ms and
                                            // then 30, while 29.5 days gives 29.
                                            val daysBetween = difference / (24 * 60 * 60 * 1000)
                                            // Going through text gives an Int, and a count outside
                                            // Int range would throw and be caught below.
                                            val daysBetweeninInteger = daysBetween.toString().toInt()
                                            Log.e("njderror", "" + (allCount + daysBetweeninInteger))
                                            allCount += daysBetweeninInteger
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                }
                                val preference =
                                    getSharedPreferences("UserData", MODE_PRIVATE)
                                val editor = preference.edit()
                                editor.putInt("days", allCount)
                                editor.apply()
                            }
                        }
                    // Reminder settings are looked up by the stored "documentId" preference, not
                    // by uId, and the default reminder below is saved under that same value.
                    val documentId=preferences.getString("documentId","")
                    firebaseFirestore.collection("userReminderSettings").whereEqualTo("uid", documentId).get()
                        .addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                // Each found document marks settings as present. The shared
                                // "occurrence" and "time" keys are overwritten by every matching
                                // type, so the last document processed wins.
                                for (document in task.result) {
                                    reminderSettingsFound = 1
                                    if ("${document.get("notificationType")}" == "Audio Notification") {
                                        val preferences =
                                            getSharedPreferences("UserData", MODE_PRIVATE)
                                        val editor = preferences.edit()
                                        // Only the audio reminder reflects isEnabled; the
                                        // meditation and quote branches always store "Active".
                                        if (document.getBoolean("isEnabled") == true) {
                                            editor.putString("audpushNotification", "Active")
                                        } else {
                                            editor.putString("audpushNotification", "Disable")
                                        }
                                        editor.putString(
                                            "occurrence",
                                            "${document.get("occurrenceType")}"
                                        )
                                        editor.putString(
                                            "time",
                                            "${document.get("occurrenceTime")}"
                                        )
                                        editor.apply()
                                    }
                                    if ("${document.get("notificationType")}" == "Meditation Notification") {
                                        val preferences =
                                            getSharedPreferences("UserData", MODE_PRIVATE)
                                        val editor = preferences.edit()
                                        editor.putString("medpushNotification", "Active")
                                        editor.putString(
                                            "occurrence",
                                            "${document.get("occurrenceType")}"
                                        )
                                        editor.putString(
                                            "time",
                                            "${document.get("occurrenceTime")}"
                                        )
                                        editor.apply()
                                    }
                                    if ("${document.get("notificationType")}" == "Quote Notification") {
                                        val preferences =
                                            getSharedPreferences("UserData", MODE_PRIVATE)
                                        val editor = preferences.edit()
                                        editor.putString("quotpushNotification", "Active")
                                        editor.putString(
                                            "occurrence",
                                            "${document.get("occurrenceType")}"
                                        )
                                        editor.putString(
                                            "time",
                                            "${document.get("occurrenceTime")}"
                                        )
                                        editor.apply()
                                    }
                                }
                                // No reminder settings yet: store a default daily audio reminder at 9:00 AM
                                if (reminderSettingsFound == 0) {
                                    val symbols = DateFormatSymbols(Locale.US)
                                    // Fixing the AM/PM strings keeps parsing and formatting of the
                                    // "h:mm a" pattern independent of locale text.
                                    symbols.amPmStrings = arrayOf("AM", "PM")
                                    val sdf =
                                        SimpleDateFormat("yyyy-MM-dd h:mm a", symbols)
                                    sdf.timeZone = TimeZone.getDefault()
                                    // The day part is only a carrier for the time; it is parsed in
                                    // the device zone, so this instant is 9:00 AM local.
                                    val fromTime = sdf.parse("2021-12-02 9:00 AM")
                                    sdf.timeZone = TimeZone.getTimeZone("Asia/Kolkata")
                                    // Reformatting in Asia/Kolkata gives that zone's wall-clock
                                    // text; for a device on UTC, 9:00 AM becomes 2:30 PM.
                                    val ist = sdf.format(fromTime)
                                    val sdfFormat =
                                        SimpleDateFormat("yyyy-MM-dd h:mm a", symbols)
                                    // This parser uses the device zone, so reading the text back
                                    // and printing only "h:mm a" keeps the Kolkata wall-clock time
                                    // unchanged (2:30 PM in the example).
                                    val date = sdfFormat.parse(ist)
                                    val sdfFormat12 =
                                        SimpleDateFormat("h:mm a", symbols)
                                    val formattedTime12 = sdfFormat12.format(date)
                                    val preferences =
                                        getSharedPreferences("UserData", MODE_PRIVATE)
                                    val editor = preferences.edit()
                                    editor.putString("audpushNotification", "Active")
                                    editor.apply()
                                    val map = HashMap<String, Any?>()
                                    // document() creates a new id on the client, so each run that
                                    // finds no settings adds another document.
                                    val reminderDocRef =
                                        FirebaseFirestore.getInstance().collection("userReminderSettings")
                                            .document()
                                    map["isEnabled"] = true
                                    map["occurrenceTime"] = "9:00 AM"
                                    map["occurrenceType"] = "Daily"
                                    map["notificationType"] = "Audio Notification"
                                    map["occurrenceTimeIST"] = formattedTime12
                                    // The device zone id is saved with the reminder so its 9:00 AM
                                    // local time can be told apart from the Kolkata version.
                                    map["timezone"] = TimeZone.getDefault().id
                                    map["uid"] = "$documentId"
                                    reminderDocRef.set(map, SetOptions.merge())
                                }
                            }
                        }
                }
                // For each wallpaper setting of the user, the whole wallpaper collection is
                // fetched and scanned for the matching id.
                firebaseFirestore.collection("userWallpaperSetting")
                    .whereEqualTo("userId", uId).get()
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            for (document in task.result) {
                                firebaseFirestore.collection("wallpaper")
                                    .get()
                                    .addOnCompleteListener { task2 ->
                                        if (task2.isSuccessful) {
                                            // Matches compare the wallpaper document id with the
                                            // setting's wallpaperId; the file address and font
                                            // color go to Prefs, which is a separate store from
                                            // "UserData".
                                            for (rs in task2.result) if (rs.id == document.get("wallpaperId")) {
                                                Prefs.putString("IMAGE_URL", "${rs.get("wallpaperFile")}")
                                                Prefs.putString("fontcolors", "${rs.get("fontColor")}")
                                            }
                                        }
                                    }
                            }
                        }
                    }
                // Saves the device's current messaging token on each user document matching the
                // id, so pushes reach this install.
                FirebaseFirestore.getInstance().collection("user").whereEqualTo("uid", uId).get()
                    .addOnCompleteListener(OnCompleteListener<QuerySnapshot?> { task ->
                        if (task.isSuccessful) {
                            for (document in task.result) {
                                var pushToken = ""
                                FirebaseMessaging.getInstance().getToken()
                                    .addOnCompleteListener(OnCompleteListener<String?> { task ->
                                        if (!task.isSuccessful()) {
                                            return@OnCompleteListener
                                        }
                                        pushToken = task.getResult().toString()
                                        FirebaseFirestore.getInstance().collection("user").document(document.id)
                                            .update(
                                                mapOf(
                                                    "fcmToken" to pushToken
                                                )
                                            )
                                    })
                            }
                        }
                    })
            }
            .addOnFailureListener { loadingDialog.hideDialog() }
        // Runs right after the callable is started, not after its result, so the listeners are in
        // place while loading continues.
        init()
    }


    /**
     * Parses text in the Date.toString layout, such as "Mon Jan 01 10:00:00 GMT 2024", using US
     * month and day names; it returns null when parsing fails. The MM-dd-yyyy text is only logged.
     */
    private fun convertToCustomFormat(dateStr: String): Date? {
        val dateFormat = SimpleDateFormat("EEE MMM dd HH:mm:ss zzzz yyyy", Locale.US)
        var date: Date? = null
        try {
            date = dateFormat.parse(dateStr)
            val newFormat = SimpleDateFormat("MM-dd-yyyy")
            val formattedDate: String = newFormat.format(date)
            Log.v("output date ", formattedDate)
            Log.e("formated date ", "$date")
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return date
    }

    /**
     * Wires every home card and menu row; each menu action first hides the drop-down menu so it is
     * never left open over the next screen.
     */
    private fun init() {
        findViewById<ImageView>(R.id.HomeProfileButton).setOnClickListener {
            // The profile button toggles the menu card between visible and gone.
            findViewById<CardView>(R.id.menuCard).visibility = if (findViewById<CardView>(R.id.menuCard).visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        findViewById<ImageView>(R.id.imgBack).setOnClickListener {
            onBackPressed()
        }
        findViewById<CardView>(R.id.audioLayout).setOnClickListener {
            hideMenu()
            navigateAudios()
        }
        findViewById<CardView>(R.id.quotesCV).setOnClickListener {
            hideMenu()
            val intent = Intent(this, ActQUotes::class.java)
            // The quotes screen opens on the "All Quotes" category at position 0.
            intent.putExtra("catData","All Quotes")
            intent.putExtra("catDataPos",0)
            startActivity(intent)

        }
        findViewById<CardView>(R.id.meditationCV).setOnClickListener {
            hideMenu()
            navigateMeditation()
        }
        findViewById<LinearLayout>(R.id.profileMenuButton).setOnClickListener {
            hideMenu()
            openProfileActivity(this)
        }
        findViewById<LinearLayout>(R.id.subscriptionMenuButton).setOnClickListener {
            hideMenu()
            val preferences = getSharedPreferences("UserData", MODE_PRIVATE)
            val subscriptionId = preferences?.getString("subscriptionId", "xyz")
            openSubscriptionList(this)
        }
        findViewById<LinearLayout>(R.id.referMenuButton).setOnClickListener {
            hideMenu()
            openReferEarn(this)
        }
        findViewById<LinearLayout>(R.id.rateMenuButton).apply {
            setOnClickListener {
                hideMenu()
                rateApp()
            }
        }
        findViewById<LinearLayout>(R.id.settingMenuButton).setOnClickListener {
            hideMenu()
            openSettings(this)
        }
        findViewById<LinearLayout>(R.id.logoutMenuButton).setOnClickListener {
            hideMenu()
            // Passes the current uId, which is empty if the server time has not arrived yet.
            logout(this, uId)
        }
        findViewById<CardView>(R.id.meditationCV).setOnClickListener {
            hideMenu()
            navigateMeditation()
        }
    }

    private fun hideMenu() {
        findViewById<CardView>(R.id.menuCard).visibility = View.GONE
    }


    private fun navigateMeditation() {
        startActivity(MeditationActivity.startIntent(this))
    }

    private fun navigateAudios() {
        startActivity(Intent(AudiosActivity.startIntent(this)))
    }
    /**
     * Back shows the exit dialog instead of calling super, so the activity does not close on back
     * alone.
     */
    override fun onBackPressed() {
        exitDialog(this).showDialog()
        hideMenu()
    }

    override fun onPurchasesUpdated(p0: BillingResult, p1: MutableList<Purchase>?) {
    }
}
