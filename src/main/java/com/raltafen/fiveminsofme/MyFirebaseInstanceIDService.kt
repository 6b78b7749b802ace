/*
 * Runs when the Firebase instance ID token refreshes. It writes the new token to the fcmToken
 * field of every Firestore "user" document whose uid matches the stored userId. Query failures are
 * ignored, and the result of each update is not checked.
 */
package com.raltafen.fiveminsofme

import android.content.Context
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService

class MyFirebaseInstanceIDService : FirebaseInstanceIdService() {
    var uId = ""
    override fun onTokenRefresh() {
        val FCMToken = FirebaseInstanceId.getInstance().token

        val sharedPref = getSharedPreferences("UserData", Context.MODE_PRIVATE)
        // userId is the uid that LoginFragment saves in the same "UserData" preferences.
        uId = sharedPref?.getString("userId", "").toString()

        FirebaseFirestore.getInstance().collection("user").whereEqualTo("uid", uId).get()
            .addOnCompleteListener(OnCompleteListener {
                if (it.isSuccessful) {
                    for (data in it.result!!) {
                        FirebaseFirestore.getInstance().collection("user")
                            .document("${data.id}").update(
                                mapOf(
                                    "fcmToken" to FCMToken
                                )
                            )
                    }
                }
            }).addOnFailureListener {
            }
    }
}
