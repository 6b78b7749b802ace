/*
 * Shows the signed-in user's profile, or shows a toast and closes at once when nobody is signed
 * in. The email comes straight from the auth user. The name and avatar come from the first user
 * document whose uid field matches. The avatar path in that document becomes a Storage download
 * URL, which Glide loads into the image view. A failure at any asynchronous step is only logged,
 * so the layout's defaults stay in place.
 */
package com.raltafen.fiveminsofme

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage

class ProfileActvity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        findViewById<ImageView>(R.id.backArrowIV).setOnClickListener { finish() }

        // With no signed-in user the activity finishes and returns before any query, so the uid
        // lookup below never runs.
        val user = FirebaseAuth.getInstance().currentUser
        if (user == null) {
            Toast.makeText(this, "Please Login First", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        findViewById<TextView>(R.id.profileEmail).text = user.email

        //current user information
        FirebaseFirestore.getInstance().collection("user").whereEqualTo("uid", user.uid).limit(1).get()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // limit(1) leaves at most one document, and with none the name and image keep
                    // their layout contents. A missing name field shows as the text null, because
                    // Kotlin's toString and string concatenation both render null that way.
                    for (document in task.result) {
                        findViewById<TextView>(R.id.profileName).text =
                            document.get("userFirstName").toString() + " " + document.get("userLastName")
                        // An empty userAvatar makes child() throw, so the layout's ic_person stays.
                        try {
                            FirebaseStorage.getInstance().reference.child(document.get("userAvatar").toString())
                                .downloadUrl.addOnCompleteListener(OnCompleteListener<Uri?> {
                                    // it.result throws when the download URL lookup failed; this
                                    // catch logs that and the image keeps its placeholder.
                                    try {
                                        Glide.with(this).load(it.result).placeholder(R.drawable.loading)
                                            .error(R.drawable.ic_person)
                                            .into(findViewById<ImageView>(R.id.profileImage))
                                    } catch (e: Exception) {
                                        Log.d("Glide error", e.message.toString())
                                    }
                                })
                        } catch (e: Exception) {
                            Log.d("error at image:", e.message.toString())
                        }
                    }
                } else {
                    Log.d("result", task.exception!!.message.toString())
                }
            }
    }
}
