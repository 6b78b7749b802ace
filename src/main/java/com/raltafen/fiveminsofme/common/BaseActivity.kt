/*
 * Base class for the app's screens, giving subclasses helpers that open the profile, subscription,
 * refer-and-earn, settings and Play Store pages, plus sign-out, app-name lookup and toasts. Logout
 * is the only path with state: for a real user id it queries the Firestore "user" collection and
 * blanks fcmToken on matching documents, then clears stored preferences, signs out of Firebase and
 * restarts at AuthenticationActivity in a fresh task. Empty or "xyz" ids go straight to the
 * login-or-signup screen instead.
 */
package com.raltafen.fiveminsofme.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.pixplicity.easyprefs.library.Prefs
import com.raltafen.fiveminsofme.AuthenticationActivity
import com.raltafen.fiveminsofme.ProfileActvity
import com.raltafen.fiveminsofme.SettingActivity
import com.raltafen.fiveminsofme.SubscriptionListing
import com.raltafen.fiveminsofme.loginSignup.ActLoginOrSignup
import com.raltafen.fiveminsofme.referearn.ActReferEarn

open class BaseActivity : AppCompatActivity() {

    protected fun openProfileActivity(context: Context) {
        startActivity(Intent(context, ProfileActvity::class.java))
    }

    protected fun openSubscriptionList(context: Context) {
        startActivity(Intent(context, SubscriptionListing::class.java))
    }

    protected fun openReferEarn(context: Context) {
        startActivity(ActReferEarn.startIntent(context))
    }

    protected fun rateApp() {
        val browserIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=com.raltafen.fiveminsofme")
        )
        startActivity(browserIntent)
    }

    protected fun openSettings(context: Context) {
        startActivity(Intent(context, SettingActivity::class.java))
    }

    protected fun logout(context: Context, uId : String) {
        val activity = this
        // Empty and "xyz" both mean no signed-in user; "xyz" is the default that ActFavourite
        // reads from "UserData" when userId is absent.
        if (uId.isNotEmpty() && uId != "xyz") {
            FirebaseFirestore.getInstance().collection("user")
                .whereEqualTo("uid", uId).get()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        for (document in task.result!!) {
                            FirebaseFirestore.getInstance().collection("user").document(document.id)
                                .update(mapOf("fcmToken" to ""))
                        }
                    }
                }
                .addOnSuccessListener {
                    // Runs once the user query succeeds, without waiting for the fcmToken updates
                    // started above to finish.
                    Prefs.clear()
                    FirebaseAuth.getInstance().signOut()
                    val sharedPreferences =
                        activity.getSharedPreferences("UserData", Context.MODE_PRIVATE)
                    val myEdit = sharedPreferences.edit()
                    myEdit.putString("userId", "")
                    myEdit.putString("subscriptionId", "xyz")
                    // SharedPreferences.Editor performs clear() before the puts when applied, so
                    // "UserData" ends up holding just userId "" and subscriptionId "xyz".
                    myEdit.clear()
                    myEdit.apply()
                    val intent = Intent(activity, AuthenticationActivity::class.java)
                    // NEW_TASK with CLEAR_TASK drops every activity in the back stack, so Back
                    // cannot return to a signed-in screen.
                    intent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    )

                    activity.startActivity(intent)
                }
        } else {
            startActivity(Intent(this, ActLoginOrSignup::class.java))
            finish()
        }
    }

    open fun getApplicationName(): String {
        val applicationInfo = applicationInfo
        val stringId = applicationInfo.labelRes
        // labelRes is 0 when the manifest label is a literal string rather than a resource, so the
        // raw nonLocalizedLabel is used; otherwise the resource is resolved for the current
        // locale.
        return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else getString(
            stringId
        )
    }

    fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

}
