/*
 * Tests where SplashActivity sends the user after its delay. The choice depends on the
 * "WelcomeScreen" flag, the stored "userId" and the launch extras. It can be the welcome screen on
 * first run, the home screen, podcast or meditation details, or the audio list. Each launch uses
 * the package's launch intent and runs the main looper for 1500 ms before reading the started
 * activity.
 */
package com.raltafen.fiveminsofme

import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.raltafen.fiveminsofme.home.HomeScreenActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Test
    fun launcherOpensWelcomeOnFirstRun() {
        val app = RuntimeEnvironment.getApplication()
        val launch: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        launch.flags = 0
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // idleFor runs main-looper work due within 1500 ms, which must cover the splash delay for
        // a next activity to have been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        val next = shadowOf(splash).nextStartedActivity
        println("Reached: " + next.component!!.shortClassName)
        assertEquals(WelcomeScreen::class.java.name, next.component!!.className)
    }

    @Test
    fun launcherRoutesReturningUsersAndNotifications() {
        val app = RuntimeEnvironment.getApplication()
        // Setting "hasShown" to "Yes" skips the welcome screen for every route below.
        app.getSharedPreferences("WelcomeScreen", Context.MODE_PRIVATE).edit().putString("hasShown", "Yes").commit()
        fun route(userId: String, vararg extras: Pair<String, String>): Intent {
            app.getSharedPreferences("UserData", Context.MODE_PRIVATE).edit().putString("userId", userId).commit()
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            extras.forEach { (key, value) -> launch.putExtra(key, value) }
            val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
            assertTrue(splash.isFinishing)
            return shadowOf(splash).nextStartedActivity
        }
        assertEquals(HomeScreenActivity::class.java.name, route("u1").component!!.className)
        // With "click_action" set to OPEN_ACTIVITY_ID1 the audioId goes to PodcastDetails. With
        // only audioId, as next, it goes to MeditationDetails.
        val podcast = route("u1", "click_action" to "OPEN_ACTIVITY_ID1", "audioId" to "a1")
        assertEquals(PodcastDetails::class.java.name to "a1", podcast.component!!.className to podcast.getStringExtra("audioId"))
        val meditation = route("u1", "audioId" to "m1")
        assertEquals(MeditationDetails::class.java.name to "m1", meditation.component!!.className to meditation.getStringExtra("audioId"))
        // An empty userId sends even a launch that carries an audioId to AudiosActivity.
        assertEquals(AudiosActivity::class.java.name, route("", "audioId" to "a1").component!!.className)
    }
}
