/*
 * Shows the splash layout and, after 1500 ms, opens exactly one screen and finishes. A "hasShown"
 * value still at its "xyz" default sends the user to WelcomeScreen. Otherwise, a launch with
 * intent extras goes to AudiosActivity when no userId is stored, or else to PodcastDetails or
 * MeditationDetails chosen by "click_action" and carrying "audioId". A launch without extras goes
 * to HomeScreenActivity. The companion flag records which path was taken so that other screens can
 * read it.
 */
package com.raltafen.fiveminsofme

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.content.SharedPreferences
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.raltafen.fiveminsofme.home.HomeScreenActivity

class SplashActivity : AppCompatActivity() {
    private lateinit var sharedPreference: SharedPreferences
    /**
     * The no-argument Handler binds to the looper of the creating thread, so the delayed routes
     * run on the main thread.
     */
    private val handler = Handler()

    companion object {
        // This is process-wide state that outlives the activity. Every onCreate overwrites it
        // before posting the route.
        var openedFromNotification = true


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        val welcomePreference =
            getSharedPreferences("WelcomeScreen", Context.MODE_PRIVATE)
        // "xyz" is returned only when the key has never been written, which is what sends the user
        // to WelcomeScreen.
        val hasShown = welcomePreference.getString("hasShown", "xyz")

        val userpref = getSharedPreferences("UserData", Context.MODE_PRIVATE)
        val userId = userpref.getString("userId", "")
        sharedPreference = getSharedPreferences("UserData", Context.MODE_PRIVATE)

        // Any extras at all take this branch, not only a notification payload.
        if (intent.extras != null) {
            openedFromNotification = true
            handler.postDelayed({

                if (hasShown == "xyz") {
                    startActivity(Intent(this, WelcomeScreen::class.java))
                    finish()
                } else {
                    if (userId!!.isEmpty()) {
                        startActivity(Intent(this, AudiosActivity::class.java))
                    } else {
                        Log.e("njderror", "" + intent.extras?.getString("audioId"))
                        // Only "OPEN_ACTIVITY_ID1" opens PodcastDetails. Any other or missing
                        // click_action opens MeditationDetails with the same audioId.
                        if (intent.extras?.getString("click_action") == "OPEN_ACTIVITY_ID1") {
                            val detailsIntent = Intent(this, PodcastDetails::class.java)
                            detailsIntent.putExtra("audioId", intent.extras?.getString("audioId"))
                            startActivity(detailsIntent)
                        } else {
                            val detailsIntent = Intent(this, MeditationDetails::class.java)
                            detailsIntent.putExtra("audioId", intent.extras?.getString("audioId"))
                            startActivity(detailsIntent)
                        }

                    }
                    // Runs after whichever of the three screens was started, so the splash never
                    // stays on the back stack.
                    finish()
                }


            }, 1500)
        } else {
            openedFromNotification = false
            handler.postDelayed({

                if (hasShown == "xyz") {
                    startActivity(Intent(this, WelcomeScreen::class.java))
                    finish()
                } else {
                    Log.e("njderror", "" + userId)
                    startActivity(HomeScreenActivity.startIntent(this))
                    finish()
                }


            }, 1500)

        }
    }

    override fun onDestroy() {
        // Leaving during the delay drops the pending route, so no screen opens after the user left.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

}
