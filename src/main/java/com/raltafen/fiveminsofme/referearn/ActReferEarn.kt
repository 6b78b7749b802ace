/*
 * Shows the signed-in user's referral screen: their referral code, how many users signed up with
 * it, and a popup menu leading to other screens. onCreate reads the user id and subscription
 * marker from the "UserData" preferences. It then starts two independent Firestore lookups of the
 * user's document: one follows its referral code to count invitees, the other shows the code or
 * creates one when the field is absent. The invite count is cached in preferences, so the next
 * visit can show it before the lookup returns. onClickItems wires the click listeners, and
 * hideMenu and isPopupOpen keep the menu's visibility and its flag in step.
 */
package com.raltafen.fiveminsofme.referearn

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import com.pixplicity.easyprefs.library.Prefs
import com.raltafen.fiveminsofme.AuthenticationActivity
import com.raltafen.fiveminsofme.ProfileActvity
import com.raltafen.fiveminsofme.R
import com.raltafen.fiveminsofme.SettingActivity
import com.raltafen.fiveminsofme.SubscriptionListing
import com.raltafen.fiveminsofme.common.BaseActivity
import com.raltafen.fiveminsofme.model.PromoModel
import com.raltafen.fiveminsofme.model.QuetosModel

import java.util.Random

class ActReferEarn : BaseActivity() {
    /**
     * True while menuCard is shown. The menu button flips it on each tap and hideMenu resets it,
     * so the next tap knows whether to show or hide the menu.
     */
    var isPopupOpen = false
    private lateinit var dialog: Dialog
    private val arrPromo = ArrayList<PromoModel>()
    /**
     * Subscription marker read in onCreate. "xyz" (the lookup default when the key is missing) and
     * "" both count as no subscription, and this picks the description text here and in the
     * dialog.
     */
    var subs: String = ""
    private var couplonCode = ""
    private  var categoryName = ""

    companion object {
        /**
         * Builds the intent that opens this screen; the refer menu item uses it as well.
         */
        fun startIntent(context: Context): Intent {
            return Intent(context, ActReferEarn::class.java)
        }
    }

    lateinit var instant: Query
    /**
     * Invitees collected by the second query in onCreate, with the first name in
     * quotesCategoryName and the avatar in quotesid. Its size is the count that is shown and
     * cached.
     */
    val invitelist = ArrayList<QuetosModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.refer_earn)


        val sharedPreferences = getSharedPreferences("UserData", MODE_PRIVATE)
        // Falls back to "xyz" when no user id is stored, and both queries below then match on that
        // value.
        val useriid = sharedPreferences.getString("userId", "xyz")
        subs = sharedPreferences.getString("subs", "xyz") as String

        if (subs == "xyz" || subs == "") {
            findViewById<TextView>(R.id.referdesc).setText(R.string.invite_your_friends_and_get_2_months_free_subscription)
        } else {
            findViewById<TextView>(R.id.referdesc).setText(R.string.invite_your_friends_and_get_2_months_with_subscription)
        }

        //Refer List
        FirebaseFirestore.getInstance().collection("user")
            .whereEqualTo("uid", useriid)
            .limit(1)
            .get()
            .addOnCompleteListener { task2 ->

                if (task2.isSuccessful) {
                    // Stays empty when no user document matches. Because of limit(1), the loop
                    // sets it at most once.
                    var refid = ""
                    for (document in task2.result!!) {
                        refid = document.get("userReferralCode").toString()
                    }
                    // Nested inside the first callback because it needs the code just read: it
                    // selects the users whose userReferral equals it.
                    FirebaseFirestore.getInstance()
                        .collection("user")
                        .whereEqualTo(
                            "userReferral",
                            refid
                        )
                        .get()
                        .addOnCompleteListener { task3 ->

                            if (task3.isSuccessful) {
                                for (document in task3.result!!) {
                                    // Without a code of its own the user has no invitees; the
                                    // matches are then the users who signed up without a code.
                                    if (refid.isEmpty()) break
                                    var model = QuetosModel()
                                    model.quotesCategoryName =
                                        document.get("userFirstName").toString()
                                    model.quotesid = document.get("userAvatar").toString()
                                    invitelist.add(model)
                                }
                                // Caches the count so the next onCreate can show it at once,
                                // before this query returns.
                                val sharedPreferences =
                                    getSharedPreferences("UserData", MODE_PRIVATE)
                                val editor = sharedPreferences.edit()
                                editor.putInt("invite", invitelist.size)
                                editor.apply()
                                findViewById<ProgressBar>(R.id.loader).visibility =
                                    View.GONE
                                // Replaces the cached count that onCreate displayed earlier with
                                // the fresh one.
                                findViewById<TextView>(R.id.referinvite).text =
                                    "Currently You have ${invitelist.size} invites!!"

                            } else {
                                findViewById<ProgressBar>(R.id.loader).visibility = View.GONE
                                showToast("Unable to load invites")
                            }

                        }
                } else {
                    findViewById<ProgressBar>(R.id.loader).visibility = View.GONE
                    showToast("Unable to load invites")
                }

            }
        // Listeners are wired right away, while the Firestore callbacks above run later on the
        // main thread, after the rest of onCreate.
        onClickItems()

        // invite list
        val sharedPreferences2 = getSharedPreferences("UserData", MODE_PRIVATE)
        // Shows the last cached count, 0 on a first visit, until the invite query finishes.
        val size = sharedPreferences2.getInt("invite", 0)

        findViewById<TextView>(R.id.referinvite).text = "Currently You have $size invites!"


        // A second lookup of the same user document, for showing or creating the referral code. It
        // does not wait for the invite lookup.
        FirebaseFirestore.getInstance().collection("user")
            .whereEqualTo("uid", useriid)
            .limit(1)
            .get()
            .addOnCompleteListener { task2 ->

                if (task2.isSuccessful) {
                    for (document in task2.result!!) {
                        // The user has no referral code yet: generate one and store it
                        if (document.get("userReferralCode").toString().equals("null")) {
                            // %06d pads to at least six digits, so nextInt returning 4821 gives
                            // "004821", while larger values keep all their digits.
                            var codenumber = String.format("%06d", Random().nextInt(99999999))

                            var dataMap = HashMap<String, String>()
                            dataMap["userReferralCode"] = codenumber
                            // With merge, the document's other fields stay and only
                            // userReferralCode is added, on the document whose id is the user id.
                            FirebaseFirestore.getInstance().collection("user")
                                .document(useriid!!)
                                .set(dataMap, SetOptions.merge())
                                .addOnSuccessListener {
                                    // Shown only after the write succeeds. On failure a warning is
                                    // logged and the field keeps the text set after this block.
                                    findViewById<TextView>(R.id.edtCouponCode).text = codenumber
                                    Log.d("referral", "DocumentSnapshot successfully updated!")
                                }
                                .addOnFailureListener { e ->
                                    Log.w("referral", "Error updating document", e)
                                }

                        }
                        // Runs for each matched document, whether or not a code was just
                        // generated. When the field is missing, toString on null gives the text
                        // "null", which shows until the success listener above replaces it.
                        findViewById<TextView>(R.id.edtCouponCode).text =
                            document.get("userReferralCode").toString()
                    }

                }
            }


    }

    /**
     * Closes the menu and clears the flag together, so the menu button's next tap opens it again.
     */
    private fun hideMenu() {
        findViewById<CardView>(R.id.menuCard).visibility = View.GONE
        isPopupOpen = false
    }


    /**
     * Builds a new full-screen dialog on each call and picks its description with the same
     * subscription test as onCreate.
     */
    private fun showDialog(ctx: Activity) {
        val dialog = Dialog(this, R.style.DialogSlideAnim)
        dialog.window?.attributes?.width = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window?.attributes?.height = WindowManager.LayoutParams.MATCH_PARENT
        dialog.setContentView(R.layout.refer_earn_bottomsheet)
        dialog.setCancelable(true)
        dialog.setOnDismissListener { findViewById<TextView>(R.id.tvViewMore).isEnabled = true }
        if (subs == "xyz" || subs == "") {
            dialog.findViewById<TextView>(R.id.digdesc).setText(R.string.digwithoutsub)
        } else {
            dialog.findViewById<TextView>(R.id.digdesc).setText(R.string.digwithsub)
        }
        // OK dismisses the dialog, and the dismiss listener re-enables the link as well, so the
        // second line repeats that step.
        dialog.findViewById<Button>(R.id.btnOk).setOnClickListener { v ->
            dialog.dismiss()
            findViewById<TextView>(R.id.tvViewMore).isEnabled = true
        }
        // statusBarColor exists only from API 21, hence the version check; ctx resolves the
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.window!!.statusBarColor = ContextCompat.getColor(ctx, R.color.white)
        }
        dialog.show()

    }

    private fun onClickItems() {

        // Both branches flip isPopupOpen, so the flag follows menuCard's visibility.
        findViewById<ImageView>(R.id.podcastListMenuButton).setOnClickListener {
            if (!isPopupOpen) {
                findViewById<CardView>(R.id.menuCard).visibility = View.VISIBLE
                isPopupOpen = !isPopupOpen
            } else {
                findViewById<CardView>(R.id.menuCard).visibility = View.GONE
                isPopupOpen = !isPopupOpen
            }
        }

        findViewById<TextView>(R.id.tvViewMore).setOnClickListener {
            showDialog(this@ActReferEarn)
            // The link stays disabled while the dialog is open, so only one dialog is stacked.
            // Closing the dialog in any way turns it back on.
            findViewById<TextView>(R.id.tvViewMore).isEnabled = false

        }
        // Each menu item hides the menu before navigating, so the menu is closed when the user
        // comes back.
        findViewById<LinearLayout>(R.id.profileMenuButton).setOnClickListener {
            hideMenu()
            startActivity(Intent(this, ProfileActvity::class.java))
        }

        findViewById<LinearLayout>(R.id.subscriptionMenuButton).setOnClickListener {
            hideMenu()
            startActivity(Intent(this, SubscriptionListing::class.java))
        }
        // The invite area opens the full invite list and leaves the menu as it is.
        findViewById<RelativeLayout>(R.id.moreview).setOnClickListener{
            startActivity(Intent(this, Invite_List_Activity::class.java))
        }
        // Opens this screen again through startIntent.
        findViewById<LinearLayout>(R.id.referMenuButton).setOnClickListener {
            hideMenu()
            startActivity(startIntent(this))
        }

        findViewById<LinearLayout>(R.id.rateMenuButton).setOnClickListener {
            hideMenu()
            // Opens the store listing in whatever app handles ACTION_VIEW for this URL.
            val web = "https://play.google.com/store/apps/details?id=com.raltafen.fiveminsofme"
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(web)
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.settingMenuButton).setOnClickListener {
            hideMenu()
            startActivity(Intent(this, SettingActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.logoutMenuButton).setOnClickListener {


            // Clears the Prefs library store first; the UserData preferences are cleared below.
            Prefs.clear()

            hideMenu()
             val sharedPreferences = getSharedPreferences("UserData", MODE_PRIVATE)
             // The user id must be read before editor.clear, or the fcmToken query below would
             // match an empty uid.
             var uid=sharedPreferences.getString("userId","").toString()
             var editor = sharedPreferences.edit()
             editor.clear()
             editor.apply()

             // Blanks fcmToken on each user document with this uid.
             FirebaseFirestore.getInstance()
                     .collection("user")
                     .whereEqualTo("uid",uid)
                     .get()
                     .addOnCompleteListener { task ->
                         if (task.isSuccessful) {
                             for (document in task.result!!.documents) {
                                 val docRef = FirebaseFirestore.getInstance().collection("user").document(document.id)
                                 docRef.update(mapOf("fcmToken" to ""))
                             }
                         }

                     }.addOnCompleteListener {
                         // Local data is already cleared, so sign-out follows even when the query
                         // fails.
                         FirebaseAuth.getInstance().signOut()
                         val intent = Intent(this, AuthenticationActivity::class.java)
                         // Clearing the task keeps back navigation from returning to the
                         // signed-out user's screens.
                         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                         startActivity(intent)
                         finish()
                     }
        }


        findViewById<ImageView>(R.id.imgCopy).setOnClickListener {
            val clipboard: ClipboardManager =
                getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copies whatever the code field currently shows, under the label "Label".
            clipboard.setPrimaryClip(ClipData.newPlainText("Label", findViewById<TextView>(R.id.edtCouponCode).text))
            showToast("Text Copy")
        }

        findViewById<ImageView>(R.id.podcastListBack).setOnClickListener {
            onBackPressed()
        }
        findViewById<Button>(R.id.btnShareCode).setOnClickListener {
            // Disabled at once so repeated taps cannot open several share choosers. The successful
            // path re-enables it after 1000 ms, the empty-code path at once.
            findViewById<Button>(R.id.btnShareCode).isEnabled = false

            // The code comes from the field, so sharing sends what is displayed, whether it was
            // loaded or just generated.
            couplonCode = findViewById<TextView>(R.id.edtCouponCode).text.toString()
            if (couplonCode.length > 0) {
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    ("I'm inviting you to use\n5 Minutes for Me\na Wellness and Mindset App.\nHere is my referral code (" + couplonCode
                            + ")  Please enter the code during Sign up and you will get 30 days free access to the full content.\n"
                            + " https://play.google.com/store/apps/details?id=com.raltafen.fiveminsofme")
                )
                // A plain ACTION_SEND with text/plain lets the system offer the apps that can
                // receive the text.
                sendIntent.type = "text/plain"
                startActivity(sendIntent)
                Handler().postDelayed(Runnable {
                    findViewById<Button>(R.id.btnShareCode).isEnabled = true
                }, 1000)
            } else {
                // With an empty field the button comes back at once and a toast asks for a code.
                findViewById<Button>(R.id.btnShareCode).isEnabled = true
                showToast("Enter Coupon Code")

            }
        }

    }


    /**
     * super handles back, normally finishing the screen. Afterwards the share button is re-enabled
     * and the menu closed.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        findViewById<Button>(R.id.btnShareCode).isEnabled = true

        hideMenu()
    }



}
