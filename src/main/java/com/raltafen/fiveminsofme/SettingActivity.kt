/*
 * Runs the settings screen. It restores reminder choices from the private "UserData" preferences
 * into two spinners and four switches, and writes each change back to those preferences and, for
 * enabled reminders, to Firestore's "userReminderSettings" collection. A spinner change finds the
 * reminder document for each switched-on notification type by its notificationType field and
 * updates its occurrence fields. When a switch is off, only the preference is written, straight
 * away. The audio switch flips isEnabled on an existing document found through documentId, while
 * the meditation and quote switches create a document on enable and delete matching ones on
 * disable, found through uId. Switch states are restored before their change listeners are
 * attached, so the restore starts no Firestore work.
 */
package com.raltafen.fiveminsofme

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.raltafen.fiveminsofme.favourite.ActFavourite
import com.raltafen.fiveminsofme.myquotes.ActAddQuotes

import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class SettingActivity : AppCompatActivity() {

    companion object {
        /**
         * Builds a plain explicit intent with no extras; callers start it themselves.
         */
        fun startIntent(context: Context): Intent {
            return Intent(context, SettingActivity::class.java)
        }
    }

    /**
     * Restored occurrence label, "Daily" when never stored. It is read only during setup to pick
     * the spinner's starting item; selections made later do not change it.
     */
    private var occurrence: String = ""
    /**
     * Restored time label, "9:00 AM" when never stored. Besides setting the starting item, the
     * time spinner's onNothingSelected reads it, so that path goes back to the restored value, not
     * the latest choice.
     */
    private var time: String = ""

    /**
     * Assigned in onCreate before any listener that uses it, so it is set by the time a callback
     * runs.
     */
    lateinit var occurrenceSpinner: Spinner

    lateinit var timeSpinner: Spinner
    /**
     * Raw stored state of the general push switch: "Active", "Disable", or the "xyz" default when
     * the key is missing.
     */
    private var pushNotificationState: String = ""

    /**
     * Value matched against the "uid" field when looking up meditation and quote reminders, and
     * written as "uid" into the documents the meditation and quote switches create.
     */
    var uId: String = ""
    /**
     * Value matched against the "uid" field for audio reminder lookups only; the other two types
     * use uId instead.
     */
    var documentId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting2)

        // Every read and write of settings in this class goes to this same private "UserData"
        // file, so keys such as "occurrence" and "time" are shared with any other screen that
        // opens it.
        val preferences = getSharedPreferences("UserData", MODE_PRIVATE)
        // A missing key yields the empty string, which then goes unchanged into the Firestore
        // "uid" filters below.
        uId = preferences?.getString("userId","").toString()
        documentId = preferences.getString("documentId","").toString()

        // The defaults here must match entries in R.array.array_ocu and R.array.array_time, or
        // getPosition below finds nothing.
        occurrence = preferences?.getString("occurrence", "Daily").toString()
        time = preferences?.getString("time", "9:00 AM").toString()

        // Last handled position of each spinner, starting at the restored one. A matching position
        // is skipped.
        var lastOccurrencePosition = 0
        var lastTimePosition = 0

        // occurrence spinner
        occurrenceSpinner = findViewById(R.id.occurrence_spinner)

// Create ArrayAdapter using the string array and a default spinner layout
        val occurrenceAdapter = ArrayAdapter.createFromResource(
            this,
            R.array.array_ocu,
            android.R.layout.simple_spinner_item
        )
// Specify the layout to use when the list of choices appears
        occurrenceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
// Apply the adapter to the spinner
        occurrenceSpinner.adapter = occurrenceAdapter

        // ArrayAdapter.getPosition returns -1 when the stored label is not in the array, for
        // example if the array's wording changes after a value was saved.
        occurrenceSpinner.setSelection(occurrenceAdapter.getPosition(occurrence))
        // maxOf clamps that -1 to 0. If the stored label is missing, the first item counts as
        // already handled, so the Spinner's initial callback for position 0 is skipped instead of
        // pushing that item to Firestore.
        lastOccurrencePosition = maxOf(occurrenceAdapter.getPosition(occurrence), 0)

        // spinner selected listener for update occurrence
        occurrenceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Runs for every selection change. It handles the three reminder types one after
            // another, each with its own switch, and each type on its own either starts a
            // Firestore update or writes the preference at once.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long){
                // The label shown at the chosen position, for example "Daily". This text is what
                // gets stored, both in Firestore's occurrenceType and in the "occurrence"
                // preference.
                val newOccurrence = parent?.getItemAtPosition(position).toString()
                // A selection equal to the last handled position is ignored. This also absorbs
                // the callback the Spinner fires after setSelection during setup.
                if (lastOccurrencePosition == position) return
                // The switch is read when the callback runs, not when the listener was attached,
                // so it reflects the state restored further down in onCreate or any later toggle.
                if (findViewById<SwitchCompat>(R.id.audioswitch).isChecked)
                {
                    // Update Occurrence Type in Firestore
                    val db = FirebaseFirestore.getInstance()

                    // The audio type is looked up by documentId, unlike the meditation and quote
                    // lookups, which use uId.
                    db.collection("userReminderSettings")
                        .whereEqualTo("uid", documentId).get()
                        .addOnCompleteListener { task->
                            if (task.isSuccessful){
                                // reminderDocId keeps the id of the last document whose notificationType
                                // matches. If nothing matches, it stays empty and the change fails.
                                var reminderDocId = ""
                                // The result is present whenever isSuccessful is true, which is
                                // the only case that reaches this loop.
                                for (document in task.result!!){
                                    if (document.get("notificationType").toString()=="Audio Notification"){
                                        reminderDocId = document.id
                                    }
                                }
                                // The query can succeed but return no audio document, for example
                                // if the audio switch is on but no document was ever created. That
                                // case gets the same failure toast as a network error.
                                if (reminderDocId == "") {
                                    Toast.makeText(this@SettingActivity, "Unable to Change Occurrence Type", Toast.LENGTH_LONG).show()
                                    return@addOnCompleteListener
                                }
                                // Only the occurrenceType field is changed; the document's time
                                // and enabled fields stay as they were.
                                db.collection("userReminderSettings").document(reminderDocId)
                                    .update(mapOf("occurrenceType" to newOccurrence))
                                    .addOnSuccessListener {
                                        // Update Shared Preference
                                        val sharedPref: SharedPreferences =
                                            this@SettingActivity.getSharedPreferences(
                                                "UserData",
                                                MODE_PRIVATE
                                            )
                                        // The preference is written only once Firestore accepts
                                        // the update, so with the audio switch on a failed update
                                        // leaves "occurrence" at its old value.
                                        val editor: SharedPreferences.Editor = sharedPref.edit()
                                        editor!!.putString("occurrence", newOccurrence)
                                        editor.apply()
                                    }
                                    .addOnFailureListener { _ ->
                                        Toast.makeText(
                                            this@SettingActivity,
                                            "Unable to Change Occurrence Type",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                            } else Toast.makeText(this@SettingActivity, "Unable to Change Occurrence Type", Toast.LENGTH_LONG).show()
                        }
                }
                else
                {
                    // With the audio switch off, nothing is sent and the preference takes the new
                    // label at once.
                    val sharedPref: SharedPreferences =
                        this@SettingActivity.getSharedPreferences(
                            "UserData",
                            MODE_PRIVATE
                        )
                    val editor: SharedPreferences.Editor = sharedPref.edit()
                    editor!!.putString("occurrence", newOccurrence)
                    editor.apply()
                }

                // The meditation branch is the same as the audio one, except the lookup uses uId
                // and matches "Meditation Notification".
                if (findViewById<SwitchCompat>(R.id.mediswitch).isChecked){
                    // Update Occurrence Type in Firestore
                    val db = FirebaseFirestore.getInstance()

                    // This is a separate query from the audio one. The three queries run at the
                    // same time and their callbacks can finish in any order.
                    db.collection("userReminderSettings")
                        .whereEqualTo("uid", uId).get()
                        .addOnCompleteListener { task->
                            if (task.isSuccessful){
                                var reminderDocId = ""
                                for (document in task.result!!){
                                    if (document.get("notificationType").toString()=="Meditation Notification"){
                                        reminderDocId = document.id
                                    }
                                }
                                if (reminderDocId == "") {
                                    Toast.makeText(this@SettingActivity, "Unable to Change Occurrence Type", Toast.LENGTH_LONG).show()
                                    return@addOnCompleteListener
                                }
                                db.collection("userReminderSettings").document(reminderDocId)
                                    .update(mapOf("occurrenceType" to newOccurrence))
                                    .addOnSuccessListener {
                                        // Update Shared Preference
                                        val sharedPref: SharedPreferences =
                                            this@SettingActivity.getSharedPreferences(
                                                "UserData",
                                                MODE_PRIVATE
                                            )
                                        val editor: SharedPreferences.Editor = sharedPref.edit()
                                        editor!!.putString("occurrence", newOccurrence)
                                        editor.apply()
                                    }
                                    .addOnFailureListener { _ ->
                                        Toast.makeText(
                                            this@SettingActivity,
                                            "Unable to Change Occurrence Type",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                            } else Toast.makeText(this@SettingActivity, "Unable to Change Occurrence Type", Toast.LENGTH_LONG).show()
                        }
                }
                else{
                    val sharedPref: SharedPreferences =
                        this@SettingActivity.getSharedPreferences(
                            "UserData",
                            MODE_PRIVATE
                        )
                    val editor: SharedPreferences.Editor = sharedPref.edit()
                    editor!!.putString("occurrence", newOccurrence)
                    editor.apply()
                }

                // The quote branch is the same pattern, matching "Quote Notification". All three
                // branches write the same "occurrence" key, so an off switch writes it immediately
                // even while another type's Firestore update is still pending or later fails.
                if (findViewById<SwitchCompat>(R.id.quotesswitch).isChecked){
                    // Update Occurrence Type in Firestore
                    val db = FirebaseFirestore.getInstance()

                    db.collection("userReminderSettings")
                        .whereEqualTo("uid", uId).get()
                        .addOnCompleteListener { task->
                            if (task.isSuccessful){
                                var reminderDocId = ""
                                for (document in task.result!!){
                                    if (document.get("notificationType").toString()=="Quote Notification"){
                                        reminderDocId = document.id
                                    }
                                }
                                if (reminderDocId == "") {
                                    Toast.makeText(this@SettingActivity, "Unable to Change Occurrence Type", Toast.LENGTH_LONG).show()
                                    return@addOnCompleteListener
                                }
                                db.collection("userReminderSettings").document(reminderDocId)
                                    .update(mapOf("occurrenceType" to newOccurrence))
                                    .addOnSuccessListener {
                                        // Update Shared Preference
                                        val sharedPref: SharedPreferences =
                                            this@SettingActivity.getSharedPreferences(
                                                "UserData",
                                                MODE_PRIVATE
                                            )
                                        val editor: SharedPreferences.Editor = sharedPref.edit()
                                        editor!!.putString("occurrence", newOccurrence)
                                        editor.apply()
                                    }
                                    .addOnFailureListener { _ ->
                                        Toast.makeText(
                                            this@SettingActivity,
                                            "Unable to Change Occurrence Type",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                            } else Toast.makeText(this@SettingActivity, "Unable to Change Occurrence Type", Toast.LENGTH_LONG).show()
                        }
                }
                else{
                    val sharedPref: SharedPreferences =
                        this@SettingActivity.getSharedPreferences(
                            "UserData",
                            MODE_PRIVATE
                        )
                    val editor: SharedPreferences.Editor = sharedPref.edit()
                    editor!!.putString("occurrence", newOccurrence)
                    editor.apply()
                }

                // Recorded as soon as the requests are issued, not when they complete. Picking the
                // same item again is then ignored by the guard whatever the outcome.
                lastOccurrencePosition = position
            }

            // Left empty, so clearing the selection changes nothing stored.
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // time spinner
        timeSpinner = findViewById(R.id.time_spinner)

// Create ArrayAdapter using the string array and a default spinner layout
        val timeAdapter = ArrayAdapter.createFromResource(
            this,
            R.array.array_time,
            android.R.layout.simple_spinner_item
        )
// Specify the layout to use when the list of choices appears
        timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
// Apply the adapter to the spinner
        timeSpinner.adapter = timeAdapter

        // Same restoring step as the occurrence spinner; an unknown stored time gives -1 here.
        timeSpinner.setSelection(timeAdapter.getPosition(time))
        // An unknown time is clamped to position 0, so the first entry counts as already handled.
        lastTimePosition = maxOf(timeAdapter.getPosition(time), 0)

        // time change spinner listener
        timeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Puts the spinner back on the restored time from onCreate, not on the most recently
            // chosen time.
            override fun onNothingSelected(p0: AdapterView<*>?) {
                timeSpinner.setSelection(timeAdapter.getPosition(time))
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The same position guard as the occurrence listener, on its own position.
                if (lastTimePosition == position) return
                // A time label such as "9:00 AM"; the audio branch below parses this text, so it
                // must follow the h:mm a pattern.
                val newTime = parent?.getItemAtPosition(position).toString()
                // The three reminder types are handled in order as for occurrence. Only the audio
                // document also gets a converted time.
                if (findViewById<SwitchCompat>(R.id.audioswitch).isChecked)
                {
                    val db = FirebaseFirestore.getInstance()

                    db.collection("userReminderSettings")
                        .whereEqualTo("uid", documentId).get()
                        .addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                var reminderDocId = ""
                                for (document in task.result!!) {
                                    if (document.get("notificationType").toString()
                                            ==
                                        "Audio Notification"
                                    ) {
                                        reminderDocId = document.id
                                    }
                                }
                                // A user with no audio document gets the time-change failure
                                // toast, even though the query itself succeeded.
                                if (reminderDocId == "") {
                                    Toast.makeText(this@SettingActivity, "Unable to Change Notification Time", Toast.LENGTH_LONG).show()
                                    return@addOnCompleteListener
                                }


                                // The US locale with fixed "AM"/"PM" markers makes parsing and
                                // formatting use the same markers as the spinner labels, whatever
                                // the device language.
                                val amPmSymbols = DateFormatSymbols(Locale.US)
                                amPmSymbols.amPmStrings = arrayOf("AM", "PM")

                                // A fixed calendar day is put in front of the time so the parser
                                // gets a full date. The conversion then uses that day's zone
                                // offsets, not today's.
                                val inputFormat = SimpleDateFormat("yyyy-MM-dd h:mm a", amPmSymbols)
                                // The chosen time is read as a wall-clock time in the device's own
                                // time zone.
                                inputFormat.timeZone = TimeZone.getDefault()
                                // parse throws ParseException if the label does not fit "h:mm a",
                                // for example a 24-hour label. Nothing here catches it.
                                val date = inputFormat.parse("2021-12-02 $newTime")

                                // set the timezone to get IST as output
                                inputFormat.timeZone = TimeZone.getTimeZone("Asia/Kolkata")
                                // Formats the same instant as Asia/Kolkata wall-clock time, which
                                // is UTC+5:30. For example, on a device set to UTC, "9:00 AM"
                                // becomes "2:30 PM", and the date part may move to the next or
                                // previous day.
                                val istTime: String = inputFormat.format(date)

                                // This formatter keeps the device zone. Parsing and formatting in
                                // the same zone keeps the wall-clock reading, so only the date is
                                // dropped: "...2:30 PM" gives "2:30 PM".
                                val formatISTTime = SimpleDateFormat("yyyy-MM-dd h:mm a", amPmSymbols)
                                // format the date and time into time only
                                // and create a new SimpleDateFormat class object
                                val formattedISTTime: String = SimpleDateFormat("h:mm a", amPmSymbols).format(
                                    formatISTTime.parse(istTime)!!
                                )

                                // Logs at error level under a fixed tag, printing the parsed
                                // instant and the converted time.
                                Log.e("njderror", "$date,$formattedISTTime")

                                // Only the audio document gets both occurrenceTime (device-local
                                // label) and occurrenceTimeIST. The meditation and quote updates
                                // below write occurrenceTime alone.
                                db.collection("userReminderSettings").document(reminderDocId)
                                    .update(
                                        mapOf(
                                            "occurrenceTime" to newTime,
                                            "occurrenceTimeIST" to formattedISTTime
                                        )
                                    )
                                    .addOnSuccessListener {

                                        // Update Shared Preference
                                        val sharedPref: SharedPreferences =
                                            this@SettingActivity.getSharedPreferences(
                                                "UserData",
                                                MODE_PRIVATE
                                            )
                                        // Written only after the update succeeds; a failure shows
                                        // a toast and leaves "time" unchanged.
                                        val editor: SharedPreferences.Editor = sharedPref.edit()
                                        editor!!.putString("time", newTime)
                                        editor.apply()
                                    }
                                    .addOnFailureListener { _ ->
                                        Toast.makeText(this@SettingActivity, "Unable to Change Notification Time",Toast.LENGTH_LONG).show()
                                    }
                            } else Toast.makeText(this@SettingActivity, "Unable to Change Notification Time", Toast.LENGTH_LONG).show()
                        }
                }
                else{
                    // Update Shared Preference
                    val sharedPref: SharedPreferences =
                        this@SettingActivity.getSharedPreferences(
                            "UserData",
                            MODE_PRIVATE
                        )
                    // With the audio switch off, the preference takes the new time immediately and
                    // no conversion is done.
                    val editor: SharedPreferences.Editor = sharedPref.edit()
                    editor!!.putString("time", newTime)
                    editor.apply()
                }

                if (findViewById<SwitchCompat>(R.id.mediswitch).isChecked)
                {
                    val db = FirebaseFirestore.getInstance()

                    db.collection("userReminderSettings")
                        .whereEqualTo("uid", uId).get()
                        .addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                var reminderDocId = ""
                                for (document in task.result!!) {
                                    if (document.get("notificationType").toString()
                                        ==
                                        "Meditation Notification"
                                    ) {
                                        reminderDocId = document.id
                                    }
                                }
                                if (reminderDocId == "") {
                                    Toast.makeText(this@SettingActivity, "Unable to Change Notification Time", Toast.LENGTH_LONG).show()
                                    return@addOnCompleteListener
                                }
                                // Only the device-local label is written for meditation documents;
                                // no converted time is stored.
                                db.collection("userReminderSettings").document(reminderDocId)
                                    .update(
                                        mapOf(
                                            "occurrenceTime" to newTime,
                                           ))
                                    .addOnSuccessListener {

                                        // Update Shared Preference
                                        val sharPref:SharedPreferences = this@SettingActivity.getSharedPreferences("UserData",
                                            AppCompatActivity.MODE_PRIVATE
                                        )
                                        // Same "time" key as the other branches, so the last write
                                        // to finish decides the stored value.
                                        val editor = sharPref!!.edit()
                                        editor!!.putString("time", newTime)
                                        editor.apply()
                                    }
                                    .addOnFailureListener { _ ->
                                        Toast.makeText(this@SettingActivity, "Unable to Change Notification Time",Toast.LENGTH_LONG).show()
                                    }
                            } else Toast.makeText(this@SettingActivity, "Unable to Change Notification Time", Toast.LENGTH_LONG).show()
                        }
                }
                else{
                    // Update Shared Preference
                    val sharedPref: SharedPreferences =
                        this@SettingActivity.getSharedPreferences(
                            "UserData",
                            MODE_PRIVATE
                        )
                    val editor: SharedPreferences.Editor = sharedPref.edit()
                    editor!!.putString("time", newTime)
                    editor.apply()
                }

                if (findViewById<SwitchCompat>(R.id.quotesswitch).isChecked)
                {
                    val db = FirebaseFirestore.getInstance()

                    db.collection("userReminderSettings")
                        .whereEqualTo("uid", uId).get()
                        .addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                var reminderDocId = ""
                                for (document in task.result!!) {
                                    if (document.get("notificationType").toString()
                                        ==
                                        "Quote Notification"
                                    ) {
                                        reminderDocId = document.id
                                    }
                                }
                                if (reminderDocId == "") {
                                    Toast.makeText(this@SettingActivity, "Unable to Change Notification Time", Toast.LENGTH_LONG).show()
                                    return@addOnCompleteListener
                                }
                                // Quote documents likewise get only occurrenceTime.
                                db.collection("userReminderSettings").document(reminderDocId)
                                    .update(
                                        mapOf(
                                            "occurrenceTime" to newTime,
                                        ))
                                    .addOnSuccessListener {

                                        // Update Shared Preference
                                        val sharPref:SharedPreferences = this@SettingActivity.getSharedPreferences("UserData",
                                            AppCompatActivity.MODE_PRIVATE
                                        )
                                        val editor = sharPref!!.edit()
                                        editor!!.putString("time", newTime)
                                        editor.apply()
                                    }
                                    .addOnFailureListener { _ ->
                                        Toast.makeText(this@SettingActivity, "Unable to Change Notification Time",Toast.LENGTH_LONG).show()
                                    }
                            } else Toast.makeText(this@SettingActivity, "Unable to Change Notification Time", Toast.LENGTH_LONG).show()
                        }
                }
                else{
                    // Update Shared Preference
                    val sharedPref: SharedPreferences =
                        this@SettingActivity.getSharedPreferences(
                            "UserData",
                            MODE_PRIVATE
                        )
                    // Each off switch writes the same "time" value, so with all three off the same
                    // value is written three times.
                    val editor: SharedPreferences.Editor = sharedPref.edit()
                    editor!!.putString("time", newTime)
                    editor.apply()
                }

                // As for occurrence, the position is recorded without waiting for the Firestore
                // results.
                lastTimePosition = position
            }

        }

        // "xyz" marks a key that was never stored. Any value other than "xyz", "Active" or
        // "Disable" matches no branch and leaves the switch as the layout set it.
        pushNotificationState = preferences?.getString("pushNotification", "xyz").toString()

        // The restore runs before this switch's change listener is attached at the end of
        // onCreate, so setting isChecked here does not subscribe or unsubscribe.
        if (pushNotificationState == "xyz") {

            findViewById<Switch>(R.id.switchNotification).isChecked = false

        } else if (pushNotificationState == "Active") {

            findViewById<Switch>(R.id.switchNotification).isChecked = true
        } else if (pushNotificationState == "Disable") {

            findViewById<Switch>(R.id.switchNotification).isChecked = false
        }
        // Same three-way mapping for the audio switch: only "Active" turns it on.
        val audPush = preferences?.getString("audpushNotification", "xyz").toString()

        if (audPush == "xyz") {

            // Setting the audio switch here also decides what the spinner callbacks do when they
            // first fire, since they read this switch.
            findViewById<SwitchCompat>(R.id.audioswitch).isChecked = false

        } else if (audPush == "Active") {

            findViewById<SwitchCompat>(R.id.audioswitch).isChecked = true
        } else if (audPush == "Disable") {

            findViewById<SwitchCompat>(R.id.audioswitch).isChecked = false
        }

        // Meditation state uses its own key, "medpushNotification", with the same sentinel.
        val medPush = preferences?.getString("medpushNotification", "xyz").toString()

        if (medPush == "xyz") {

            findViewById<SwitchCompat>(R.id.mediswitch).isChecked = false

        } else if (medPush == "Active") {

            findViewById<SwitchCompat>(R.id.mediswitch).isChecked = true
        } else if (medPush == "Disable") {

            findViewById<SwitchCompat>(R.id.mediswitch).isChecked = false
        }

        // Quote state is restored from "quotpushNotification" in the same way.
        val quotPush = preferences?.getString("quotpushNotification", "xyz").toString()

        if (quotPush == "xyz") {

            findViewById<SwitchCompat>(R.id.quotesswitch).isChecked = false

        } else if (quotPush == "Active") {

            findViewById<SwitchCompat>(R.id.quotesswitch).isChecked = true
        } else if (quotPush == "Disable") {

            findViewById<SwitchCompat>(R.id.quotesswitch).isChecked = false
        }

        // Wires the links to the favourites and add-quote screens; see setonClickItem.
        setonClickItem()

        findViewById<ImageView>(R.id.settingBackButton).setOnClickListener {
            // Goes through the overridden onBackPressed below, which just finishes this activity.
            onBackPressed()
        }

        findViewById<TextView>(R.id.resetpassword).setOnClickListener {
            // Opens the authentication screen with a "setFragment" extra of "Reset"; this screen
            // stays in the back stack under it.
            startActivity(
                Intent(
                    this,
                    AuthenticationActivity::class.java
                ).putExtra("setFragment", "Reset")
            )
        }

        // Attached after the restore above, so only user toggles reach it.
        findViewById<Switch>(R.id.switchNotification).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                // Subscribes to the "notification" messaging topic. The returned task is not
                // watched, so the preference becomes "Active" whether or not the subscription
                // succeeds.
                FirebaseMessaging.getInstance().subscribeToTopic("notification")
                val preference = getSharedPreferences("UserData", MODE_PRIVATE)
                val editor = preference.edit()
                editor.putString("pushNotification", "Active")
                editor.apply()
            } else {
                // Unsubscribes from the same topic and stores "Disable", again without waiting for
                // the result.
                FirebaseMessaging.getInstance().unsubscribeFromTopic("notification")
                val preference = getSharedPreferences("UserData", MODE_PRIVATE)
                val editor = preference.edit()
                editor.putString("pushNotification", "Disable")
                editor.apply()
            }
        }

        // The audio switch never creates or deletes a document; it only sets isEnabled on the
        // existing audio document, found through documentId.
        findViewById<SwitchCompat>(R.id.audioswitch).setOnCheckedChangeListener { buttonView, isChecked ->
            if(isChecked){
                val db = FirebaseFirestore.getInstance()

                db.collection("userReminderSettings")
                    .whereEqualTo("uid", documentId).get()
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            var reminderDocId = ""
                            // The last matching audio document is the one updated, as in the
                            // spinner listeners.
                            for (document in task.result!!) {
                                if(document.get("notificationType").toString()=="Audio Notification"){
                                    reminderDocId = document.id
                                }
                            }
                            if (reminderDocId == "") {
                                // Turning the switch on with no audio document shows this toast;
                                // the switch stays checked while the stored state stays as it was.
                                Toast.makeText(this@SettingActivity, "Unable to Change Notification Time", Toast.LENGTH_LONG).show()
                                return@addOnCompleteListener
                            }
                            // The preference becomes "Active" only after Firestore accepts
                            // isEnabled true, so after a failure the restored state on the next
                            // visit will not match the switch as last shown.
                            db.collection("userReminderSettings").document(reminderDocId).update(mapOf(
                                "isEnabled" to true)).addOnSuccessListener {

                                // Update Shared Preference
                                val sharPref: SharedPreferences =
                                    this@SettingActivity.getSharedPreferences(
                                        "UserData",
                                        AppCompatActivity.MODE_PRIVATE
                                    )
                                val editor = sharPref!!.edit()
                                editor!!.putString("audpushNotification", "Active")
                                editor.apply()
                            }
                                .addOnFailureListener { _ ->
                                    Toast.makeText(this@SettingActivity, "Unable to Change Notification Time",Toast.LENGTH_LONG).show()
                                }
                        } else Toast.makeText(this@SettingActivity, "Unable to Change Notification Time", Toast.LENGTH_LONG).show()
                    }
            }
            else{
                val db = FirebaseFirestore.getInstance()

                db.collection("userReminderSettings")
                    .whereEqualTo("uid", documentId).get()
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            var reminderDocId = ""
                            for (document in task.result!!) {
                                if(document.get("notificationType").toString()=="Audio Notification"){
                                    reminderDocId = document.id
                                }
                            }
                            if (reminderDocId == "") {
                                Toast.makeText(this@SettingActivity, "Unable to Change Notification Time", Toast.LENGTH_LONG).show()
                                return@addOnCompleteListener
                            }
                            // The mirror case: isEnabled false, then "Disable" once the update
                            // succeeds.
                            db.collection("userReminderSettings").document(reminderDocId).update(mapOf(
                                "isEnabled" to false)).addOnSuccessListener {

                                // Update Shared Preference
                                val sharPref:SharedPreferences = this@SettingActivity.getSharedPreferences("UserData",
                                    AppCompatActivity.MODE_PRIVATE)
                                val editor = sharPref!!.edit()
                                editor!!.putString("audpushNotification", "Disable")
                                editor.apply()
                            }
                                .addOnFailureListener { _ ->
                                    Toast.makeText(this@SettingActivity, "Unable to Change Notification Time",Toast.LENGTH_LONG).show()
                                }
                        } else Toast.makeText(this@SettingActivity, "Unable to Change Notification Time", Toast.LENGTH_LONG).show()
                    }
            }
        }

        // Turning meditation on saves "Active" first, then creates a reminder document. Turning it
        // off looks up and deletes every meditation document for uId.
        findViewById<SwitchCompat>(R.id.mediswitch).setOnCheckedChangeListener { buttonView, isChecked ->
            if(isChecked){

                val sharPref:SharedPreferences = this@SettingActivity.getSharedPreferences("UserData",
                    AppCompatActivity.MODE_PRIVATE)
                // Written before the document is created, so the stored state is "Active" even if
                // the write below fails.
                val editor = sharPref!!.edit()
                editor!!.putString("medpushNotification", "Active")
                editor.apply()

                // The new document copies the spinners' current items, so it starts with the time
                // and occurrence shown on screen.
                var map = HashMap<String,String>()
                val db = FirebaseFirestore.getInstance()
                // document() with no id makes a new random id, so each enable adds another
                // document instead of reusing one; the disable path removes them all.
                val docRef= db.collection("userReminderSettings").document()
                map.put("occurrenceTime",findViewById<Spinner>(R.id.time_spinner).selectedItem.toString())
                map.put("occurrenceType",findViewById<Spinner>(R.id.occurrence_spinner).selectedItem.toString())
                map.put("notificationType","Meditation Notification")
                map.put("uid",uId)

                // Merge into a new id works as a plain create. The returned task is not observed,
                // so a failed write is silent.
                docRef.set(map, SetOptions.merge())
            }
            else{
                // Disabling is looked up by uId and matches "Meditation Notification" exactly.
                val db = FirebaseFirestore.getInstance()

                db.collection("userReminderSettings")
                    .whereEqualTo("uid", uId).get()
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            // With no record left there is nothing to delete, and the switch is simply off.
                            if (task.result!!.none { it.get("notificationType").toString()=="Meditation Notification" })
                                getSharedPreferences("UserData", MODE_PRIVATE).edit().putString("medpushNotification", "Disable").apply()
                            // delete every matching reminder document
                            for (document in task.result!!) {
                                if(document.get("notificationType").toString()=="Meditation Notification"){
                                    // Starts one delete per matching document. Each success writes
                                    // "Disable" again; a failure shows the toast but does not
                                    // change the switch or the preference.
                                    db.collection("userReminderSettings").document(document.id).delete().addOnSuccessListener {

                                        // Update Shared Preference
                                        val sharPref:SharedPreferences = this@SettingActivity.getSharedPreferences("UserData",
                                            AppCompatActivity.MODE_PRIVATE)
                                        val editor = sharPref!!.edit()
                                        editor!!.putString("medpushNotification", "Disable")
                                        editor.apply()
                                    }
                                        .addOnFailureListener { _ ->
                                            Toast.makeText(this@SettingActivity, "Unable to off Audio Notification",Toast.LENGTH_SHORT).show()
                                        }
                                }
                            }
                        } else Toast.makeText(this@SettingActivity, "Unable to off Audio Notification", Toast.LENGTH_SHORT).show()
                    }
            }
        }
        // Quote reminders follow the same create-on-enable, delete-on-disable pattern as
        // meditation, with "Quote Notification" and "quotpushNotification".
        findViewById<SwitchCompat>(R.id.quotesswitch).setOnCheckedChangeListener { buttonView, isChecked ->
            if(isChecked){

                val sharPref:SharedPreferences = this@SettingActivity.getSharedPreferences("UserData",
                    AppCompatActivity.MODE_PRIVATE)
                val editor = sharPref!!.edit()
                editor!!.putString("quotpushNotification", "Active")
                editor.apply()

                // Copies the spinners' current items into a new quote reminder, keyed to uId.
                var map = HashMap<String,String>()
                val db = FirebaseFirestore.getInstance()
                val docRef= db.collection("userReminderSettings").document()
                map.put("occurrenceTime",findViewById<Spinner>(R.id.time_spinner).selectedItem.toString())
                map.put("occurrenceType",findViewById<Spinner>(R.id.occurrence_spinner).selectedItem.toString())
                map.put("notificationType","Quote Notification")
                map.put("uid",uId)

                // Like the meditation case, the create is not awaited and each enable adds a
                // further document.
                docRef.set(map,SetOptions.merge())
            }
            else{
                val db = FirebaseFirestore.getInstance()

                // Deletes all quote records for this user. The preference is changed only after a
                // delete succeeds, or when there is none to delete.
                db.collection("userReminderSettings")
                    .whereEqualTo("uid", uId).get()
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            // With no record left there is nothing to delete, and the switch is simply off.
                            if (task.result!!.none { it.get("notificationType").toString()=="Quote Notification" })
                                getSharedPreferences("UserData", MODE_PRIVATE).edit().putString("quotpushNotification", "Disable").apply()
                            // delete every matching reminder document
                            for (document in task.result!!) {
                                if(document.get("notificationType").toString()=="Quote Notification"){
                                    // Each matching quote document is deleted on its own; if some
                                    // deletes fail, the others can still succeed and write
                                    // "Disable".
                                    db.collection("userReminderSettings").document(document.id).delete().addOnSuccessListener {

                                        // Update Shared Preference
                                        val sharPref:SharedPreferences = this@SettingActivity.getSharedPreferences("UserData",
                                            AppCompatActivity.MODE_PRIVATE)
                                        val editor = sharPref!!.edit()
                                        editor!!.putString("quotpushNotification", "Disable")
                                        editor.apply()
                                    }
                                        .addOnFailureListener { _ ->
                                            Toast.makeText(this@SettingActivity, "Unable to off Audio Notification",Toast.LENGTH_SHORT).show()
                                        }
                                }
                            }
                        } else Toast.makeText(this@SettingActivity, "Unable to off Audio Notification", Toast.LENGTH_SHORT).show()
                    }
            }
        }

    }

    /**
     * Connects the two text links to their screens. Each click starts a new activity through that
     * class's own startIntent.
     */
    private fun setonClickItem() {

        findViewById<TextView>(R.id.tvMyFav).setOnClickListener {

            startActivity(ActFavourite.startIntent(this))
        }
        findViewById<TextView>(R.id.tvAddQuote).setOnClickListener {
            startActivity(ActAddQuotes.startIntent(this))
        }
    }

    /**
     * Ends this activity directly without calling the superclass. Any pending Firestore callbacks
     * still run later and still write to the shared preferences.
     */
    override fun onBackPressed() {

        finish()
    }
}
