/*
 * Lets a user ask for a new verification email: the typed address is checked locally, sent as the
 * "email" field to the callable cloud function resendVerificationMail, and the reply sets the
 * screen's state. A "success" result shows a confirmation, disables the send button and starts a
 * two-minute countdown whose finish enables the button again. The timer field is built in onCreate
 * before any click can start it, and it is cancelled in onDestroy. On failure, errortext is shown,
 * with set wording for two known error messages.
 */
package com.raltafen.fiveminsofme

import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableResult
import java.util.HashMap

class Activity_resendmail : AppCompatActivity() {
    var timer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_resendmail)
        // Runs 120000 ms with a tick every 1000 ms, so the label counts down about two minutes.
        timer = object : CountDownTimer(120000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Example: 95000 ms left gives 95 seconds, then minutes 95 % 3600 / 60 = 1 and
                // secs 95 % 60 = 35, shown as "01:35"; the % 3600 has no effect below an hour.
                val seconds: Int = (millisUntilFinished / 1000).toInt()
                val minutes = seconds % 3600 / 60
                val secs = seconds % 60
                val time = String.format("%02d:%02d", minutes, secs)
                findViewById<TextView>(R.id.forgotlinkText).text =
                    "Resend Link:-$time"
            }

            override fun onFinish() {
                findViewById<TextView>(R.id.forgotlinkText).text =
                    "Resend Link Now!"
                findViewById<Button>(R.id.resendmail).isEnabled =
                    true


                // Hides the label one second after "Resend Link Now!" is set, so that text shows
                // only briefly.
                Handler().postDelayed(
                    {
                        findViewById<TextView>(R.id.forgotlinkText).visibility =
                            View.GONE
                    },
                    1000
                )
            }
        }

        findViewById<TextView>(R.id.backlogin).setOnClickListener { finish() }

        findViewById<Button>(R.id.resendmail).setOnClickListener {
            // Clears any error from an earlier attempt before the new one is checked.
            findViewById<TextView>(R.id.errortext).visibility =
                View.GONE
            // The empty check comes first so a blank field gets its own message instead of the
            // invalid-email one.
            if (!TextUtils.isEmpty(findViewById<EditText>(R.id.resendemail).text.toString())) {
                if (Patterns.EMAIL_ADDRESS.matcher(findViewById<EditText>(R.id.resendemail).text)
                        .matches()
                ) {
                    // The button is restyled and the progress bar shown before the call; each
                    // result branch below hides the progress bar again.
                    findViewById<Button>(R.id.resendmail).setTextColor(
                        resources.getColor(R.color.white)
                    )
                    findViewById<Button>(R.id.resendmail).setBackgroundResource(R.drawable.button_background)
                    findViewById<ProgressBar>(R.id.ForgotprogressBar).visibility =
                        View.VISIBLE
                    val data: MutableMap<String?, String?> = HashMap<String?, String?>()
                    data["email"] = findViewById<EditText>(R.id.resendemail).text.toString()
                    FirebaseFunctions.getInstance()
                        .getHttpsCallable("resendVerificationMail")
                        .call(data)
                        .addOnSuccessListener(OnSuccessListener<HttpsCallableResult> { httpsCallableResult ->
                            Log.e(
                                "njderor",
                                "" + httpsCallableResult.getData()
                            )
                            val result: Any? = httpsCallableResult.getData()
                            // Only the exact string "success" counts; any other data, null
                            // included, goes to the else branch, which hides the progress bar and
                            // label and shows no message.
                            if (result != null && result == "success") {
                                findViewById<ProgressBar>(R.id.ForgotprogressBar).visibility =
                                    View.GONE
                                findViewById<TextView>(R.id.forgotlinkText).visibility =
                                    View.VISIBLE
                                // timer is assigned earlier in onCreate, before this listener can
                                // run, so the non-null assertion holds.
                                timer!!.start()
                                Toast.makeText(
                                    this@Activity_resendmail,
                                    "Please check your email to verify your account.",
                                    Toast.LENGTH_LONG
                                ).show()
                                findViewById<TextView>(R.id.forgetmsg_textview).text =
                                    "Verification link sent\nto your Email"
                                findViewById<TextView>(R.id.forgetmsg_textview).setTextColor(
                                    this@Activity_resendmail.getResources().getColor(R.color.black)
                                )
                                // Stays disabled until the timer's onFinish enables it, so this
                                // screen sends at most one request per countdown.
                                findViewById<Button>(R.id.resendmail).isEnabled =
                                    false
                            } else {
                                findViewById<TextView>(R.id.forgotlinkText).visibility =
                                    View.GONE
                                findViewById<ProgressBar>(R.id.ForgotprogressBar).visibility =
                                    View.GONE
                            }
                        }).addOnFailureListener(OnFailureListener { e ->
                            findViewById<TextView>(R.id.forgotlinkText).visibility =
                                View.GONE

                            findViewById<ProgressBar>(R.id.ForgotprogressBar).visibility =
                                View.GONE

                            Log.e("njderror", e.message.toString())
                            // Shown for every failure; if the message matches neither text below,
                            // errortext keeps whatever text it already had.
                            findViewById<TextView>(R.id.errortext).visibility = View.VISIBLE
                            // Exact, case-sensitive match against the function's error message.
                            if (e.message.toString()
                                    .equals("email is already verified")
                            ) {
                                findViewById<TextView>(R.id.errortext).text = "Email is already Verified."
                                Log.e("njderror", "passed")
                            }
                            if (e.message.toString().equals("INTERNAL")) {
                                findViewById<TextView>(R.id.errortext).text = "Please Wait.."
                                Log.e("njderror", "passed")
                            }
                        })
                } else {
                    findViewById<EditText>(R.id.resendemail).error = "Email is not valid"
                }
            } else {
                findViewById<EditText>(R.id.resendemail).error = "Email field can not be empty"
            }
        }
    }

    override fun onDestroy() {
        // Cancelling here keeps the countdown from running on after the screen is closed.
        if (timer != null) timer!!.cancel()
        super.onDestroy()
    }
}
