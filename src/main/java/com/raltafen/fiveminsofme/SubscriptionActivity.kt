/*
 * Records the stored subscription in Firestore and shows a summary screen for it. onCreate reads
 * the plan key from the UserData preferences and maps it to a plan name, a length in days and a
 * price. It then looks up the matching subscriptionPlans document. Once that lookup finishes, it
 * closes the user's running userSubscriptions entries, writes a new running entry ending today
 * plus the plan's days, and shows that end date. The same callback wires the buttons, loads the
 * user's name and avatar, and sets the plan labels, or sends the user to SubscriptionListing when
 * no plan key is stored.
 */
package com.raltafen.fiveminsofme

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.raltafen.fiveminsofme.home.HomeScreenActivity
import com.raltafen.fiveminsofme.loginSignup.ActLoginOrSignup
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class SubscriptionActivity : AppCompatActivity() {
    /**
     * Root storage reference; the avatar's storage path is resolved against it to get a download
     * URL.
     */
    var storeageReference: StorageReference = FirebaseStorage.getInstance().reference
    /**
     * Holds the userAvatar path from the most recent user document read in the profile lookup
     * callback.
     */
    var currentUserImage:String = ""
    /**
     * Set from preferences in onCreate, where a missing key becomes "xyz"; it is read later as the
     * uid of the new subscription record.
     */
    var userId:String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)

        // These are filled from the stored plan key below and read later inside the Firestore
        // callbacks; an unrecognized or missing key leaves them at these defaults.
        var plan = ""
        var planId = ""
        var days = 0
        var amounts = 0.0
        val firebaseStore = FirebaseFirestore.getInstance()
        val sharedPreferences = getSharedPreferences("UserData", MODE_PRIVATE)
        userId = sharedPreferences.getString("userId", "xyz").toString()
        val subscriptionId = sharedPreferences?.getString("subscriptionId", "xyz")
        // Defaults to false and only changes the length of the monthly plan.
        val isFirstTime = sharedPreferences?.getBoolean("isFirstTime", false)

        // Maps the stored key to a plan; for example, monthly_subscription with isFirstTime true
        // gives 44 days at 4.99, and with false it gives 30 days.
        if (!subscriptionId.equals("xyz")) {
            if (subscriptionId.equals("LifeTime")) {
                // 24 * 365 evaluates to 8760 days, which is added to today when the end date is
                // built.
                days = 24 * 365
                amounts = 299.0
                plan = "Lifetime Plan"
            } else if (subscriptionId.equals("monthly_subscription")) {
                days = if(isFirstTime!!) 44 else 30
                amounts = 4.99
                plan = "Monthly Plan"
            } else if (subscriptionId.equals("annual_subscription")) {
                days = 365
                amounts = 49.99
                plan = "Yearly Plan"
            }

        }
        // Matches plan documents by display name, so plan must equal the stored planName text
        // exactly.
        val query =
            firebaseStore.collection("subscriptionPlans").whereEqualTo("planName", plan)

        query.get()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // If several documents share the name, the last one iterated supplies planId;
                    // if none match, planId stays empty.
                    for (document in task.result) {
                        planId = document.id
                    }

                    // This runs only after the plan lookup succeeded, so planId is settled before
                    // the new record uses it.
                    val userQuery =  firebaseStore.collection("userSubscriptions").whereEqualTo("uid", userId)

                    // close any running subscription of the user, then record a new one
                    userQuery.get().addOnCompleteListener { task1 ->
                        val startDate = Date()
                        // Starts as now, so the record still has an end date if the subscription
                        // lookup fails; in that case the start and end coincide.
                        var endDate = Date()

                        if (task1.isSuccessful) {
                            for (document in task1.result) {
                                val status = document.get("status")

                                // isActive != false also matches documents with no isActive field,
                                // because getBoolean returns null for those.
                                if (status == "running" && document.getBoolean("isActive") != false) {
                                    val id = document.id
                                    // This update is started without waiting for it, so nothing
                                    // orders it against the new record's write below.
                                    firebaseStore.collection("userSubscriptions").document(id).update(mapOf("isActive" to false, "status" to "complete"))
                                }
                            }
                            val addDays = days
                            val cal = Calendar.getInstance()
                            cal.setTime(startDate)
                            // Calendar carries the added days over month and year boundaries; for
                            // example, 30 days from the 1st of a 31-day month lands on the 31st.
                            cal.add(Calendar.DATE, addDays)
                            endDate = cal.getTime()
                            // Day-first format, used only for the on-screen label; the stored
                            // record keeps the Date value.
                            val sdf = SimpleDateFormat("dd/MM/yyyy")
                            val date = sdf.format(endDate)

                            findViewById<TextView>(R.id.date).text = date

                        }

                        val rootRef = FirebaseFirestore.getInstance()
                        val document = rootRef.collection("userSubscriptions").document()

                        // Empty strings fill the fields that have no value here; the Date values
                        // are stored by Firestore as timestamps.
                        val data: MutableMap<String, Any> = HashMap()
                        data["actualEndDate"] = endDate
                        data["appliedPromoCodeId"] = ""
                        data["createdAt"] = startDate
                        data["deviceType"] = "android"
                        data["expectedEndDate"] = endDate
                        data["isActive"] = true
                        data["priceCurrencyCode"] = ""
                        data["startDate"] = startDate
                        data["status"] = "running"
                        data["subscriptionAmount"] = amounts
                        data["subscriptionPlanId"] = planId
                        data["transactionId"] = ""
                        data["uid"] = userId
                        data["updatedAt"] = startDate

                        // Merging only matters for an existing document, which a fresh ID is not;
                        // the result of the write is not checked.
                        document.set(data, SetOptions.merge())

                    }

                }

                //following listener will finish currnet activity
                findViewById<ImageView>(R.id.SubscribeCancelButton).setOnClickListener {
                    finish()
                }

                // All of these listeners are attached only after the plan query completes, so taps
                // before then do nothing.
                findViewById<TextView>(R.id.terms).setOnClickListener {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://subscription-docs.example/terms-conditions.pdf")
                    )
                    startActivity(intent)
                }

                findViewById<TextView>(R.id.policy).setOnClickListener {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://subscription-docs.example/privacy.pdf")
                    )
                    startActivity(intent)
                }

                findViewById<Button>(R.id.SubscriptionContinueButton).setOnClickListener{
                    val sharedPreferences = getSharedPreferences("UserData", MODE_PRIVATE)
                    var userId = sharedPreferences.getString("userId", "xyz")
                    Log.e("userId", "" + userId)
                    // A stored userId of "Yes" is treated the same as a missing one and leads to
                    // the login screen.
                    if(userId.equals("xyz") || userId.equals("Yes")){
                        //This is for a new user to login into the system
                        startActivity(Intent(this, ActLoginOrSignup::class.java))
                    }else{
                        //This is for a already registered user to login into the system
                        startActivity(HomeScreenActivity.startIntent(this))
                        finish()
                    }
                }
                //current user's sharedPreference
                val prefs : SharedPreferences = getSharedPreferences("UserData", Context.MODE_PRIVATE)
                val userIds =  prefs.getString("userId", "xyz")

                //current user information
                val user= FirebaseFirestore.getInstance().collection("user")
                // limit(1) reads at most one user document; if none matches, the name label is
                // left unchanged.
                user.whereEqualTo("uid", userIds).limit(1).get()
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            for (document in task.result) {
                                //getting url of image of current user and storing into variable img
                                try {
                                    // userAvatar holds a storage path, which is turned into a
                                    // download URL before Glide loads it.
                                    if(document.get("userAvatar") !=null){
                                        val img = document.get("userAvatar").toString()
                                        currentUserImage = img
                                        var gsReferenceProfile = storeageReference.child(img)
                                        gsReferenceProfile.downloadUrl.addOnCompleteListener(OnCompleteListener<Uri?> {
                                            try {
                                                // it.result throws when the URL request failed, and
                                                // the catch logs that instead of letting the app
                                                // crash.
                                                Glide.with(this).load(it.result).placeholder(R.drawable.loading)
                                                    .error(R.drawable.ic_person)
                                                    .into(findViewById(R.id.profile))
                                            } catch (e: Exception) {
                                                Log.d("Glide error", e.message.toString())
                                            }


                                            try {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                    // Outline clipping only exists from Lollipop on, so
                                                    // the version check skips the call on older devices.
                                                    findViewById<ImageView>(R.id.UserProfileImage).setClipToOutline(true)
                                                }
                                            } catch (e: Exception) {
                                                Log.d("Glide error", e.message.toString())
                                            }

                                        })
                                    }
                                } catch (e: Exception) {
                                    Log.d("error at image:", e.message.toString())
                                }

                                //showing the user's name
                                findViewById<TextView>(R.id.subscriberName).text = document.get("userFirstName").toString() + " " + document.get("userLastName");

                            }
                        } else {
                            // This is shown only when the query itself fails, not when it finds no
                            // matching user.
                            findViewById<TextView>(R.id.subscriberName).text = "Please Login First";
                            Log.d("result", task.exception!!.message.toString())
                        }
                    }


                // Re-reads the same plan key as at the top to choose the labels; only the lifetime
                // branch sets subscriptionName.
                val sharedPreferences1 = getSharedPreferences("UserData", MODE_PRIVATE)
                var subscriptionName = sharedPreferences1?.getString("subscriptionId", "xyz")
                if (!subscriptionName.equals("xyz")) {
                    if (subscriptionName.equals("LifeTime")) {
                        findViewById<TextView>(R.id.SubsName).text = "Subscription: Life Time"
                        findViewById<TextView>(R.id.subscriptionName).text = "Life Time"
                        findViewById<TextView>(R.id.amount).text = "$ 299 For Lifetime"
                    } else if (subscriptionName.equals("monthly_subscription")) {
                        findViewById<TextView>(R.id.SubsName).text = "Subscription: Monthly"
                        findViewById<TextView>(R.id.amount).text = "$ 4.99 Per Month"
                    } else if (subscriptionName.equals("annual_subscription")) {
                        findViewById<TextView>(R.id.SubsName).text = "Subscription: Annual"
                        findViewById<TextView>(R.id.amount).text = "$ 49.99 Per Year"
                    }
                } else {
                    // With no stored plan the user is told, sent to the plan list, and this screen
                    // closes.
                    Toast.makeText(
                        this,
                        "You have not subscribed anything please subscribe first!!",
                        Toast.LENGTH_SHORT
                    ).show()

                    startActivity(Intent(this, SubscriptionListing::class.java))
                    finish()
                }
            }

    }


    /**
     * Back only closes this screen, the same as the cancel icon does.
     */
    override fun onBackPressed() {
            finish()

    }
}
