/*
 * Tests SettingActivity against the "userReminderSettings" collection and the "UserData"
 * preferences. The first test changes the occurrence spinner and the audio and meditation
 * switches, checking each change in both places. It then toggles push notifications against the
 * FirebaseMessaging topic set and checks the buttons that start other screens. The second test
 * runs under the "ja" qualifier with no audio record, checks the error toasts, then adds a record
 * and changes the time spinner. Both tests rely on "documentId" in preferences matching the
 * record's "uid" field.
 */
package com.raltafen.fiveminsofme

import android.content.Context
import android.view.View
import android.widget.Spinner
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import com.raltafen.fiveminsofme.favourite.ActFavourite
import com.raltafen.fiveminsofme.myquotes.ActAddQuotes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    /**
     * Reads the private "topics" field of the FirebaseMessaging instance by reflection, so
     * subscribe and unsubscribe calls can be observed. It throws if that field is not declared.
     */
    private fun topics() = FirebaseMessaging::class.java.getDeclaredField("topics")
        .apply { isAccessible = true }.get(FirebaseMessaging.getInstance()) as Set<*>

    @Test
    fun settingsStoreRemindersAndPushTopicAndOpenLinks() {
        val uid = signedInUser()
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UserData", Context.MODE_PRIVATE)
        prefs.edit().putString("documentId", "doc1").putString("audpushNotification", "Active").commit()
        val reminders = FirebaseFirestore.getInstance().collection("userReminderSettings")
        reminders.document("audio").set(mapOf("uid" to "doc1", "notificationType" to "Audio Notification",
            "isEnabled" to true, "occurrenceType" to "Daily", "occurrenceTime" to "9:00 AM"))
        val screen = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        idle()
        // Each click is followed by idle(), so the write it starts is delivered before the asserts
        // read Firestore.
        fun click(id: Int) = screen.findViewById<View>(id).performClick().also { idle() }

        // Spinner index 2 gives "Weekends", which is written both to the existing audio record and
        // to the "occurrence" preference.
        screen.findViewById<Spinner>(R.id.occurrence_spinner).setSelection(2)
        idle()
        assertEquals("Weekends", reminders.document("audio").get().result.get("occurrenceType"))
        assertEquals("Weekends", prefs.getString("occurrence", null))
        click(R.id.audioswitch)
        assertEquals(false, reminders.document("audio").get().result.get("isEnabled"))
        assertEquals("Disable", prefs.getString("audpushNotification", null))
        // With no meditation record yet, switching it on creates one. That record's uid is the
        // signed-in user's id rather than "doc1", and it takes the occurrence chosen above.
        click(R.id.mediswitch)
        val medi = reminders.whereEqualTo("uid", uid).get().result.single()
        assertEquals("Meditation Notification", medi.get("notificationType"))
        assertEquals("Weekends", medi.get("occurrenceType"))

        // The first tap subscribes to the "notification" topic and the second unsubscribes, and
        // each is mirrored in "pushNotification".
        click(R.id.switchNotification)
        assertTrue("notification" in topics())
        assertEquals("Active", prefs.getString("pushNotification", null))
        click(R.id.switchNotification)
        assertFalse("notification" in topics())
        assertEquals("Disable", prefs.getString("pushNotification", null))

        click(R.id.resetpassword)
        val reset = shadowOf(screen).nextStartedActivity
        assertEquals(AuthenticationActivity::class.java.name, reset.component!!.className)
        assertEquals("Reset", reset.getStringExtra("setFragment"))
        click(R.id.tvMyFav)
        assertEquals(ActFavourite::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        click(R.id.tvAddQuote)
        assertEquals(ActAddQuotes::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    @Config(qualifiers = "ja")
    fun audioReminderEditsWithoutRecordAndOnJapaneseDevice() {
        signedInUser()
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UserData", Context.MODE_PRIVATE)
        prefs.edit().putString("documentId", "doc1").putString("audpushNotification", "Active")
            .putString("occurrence", "Weekdays").commit()
        val screen = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        idle()
        // Opening the screen without an audio record shows no toast; only the edits below do.
        assertNull(ShadowToast.getLatestToast())
        screen.findViewById<Spinner>(R.id.occurrence_spinner).setSelection(2)
        idle()
        assertEquals("Unable to Change Occurrence Type", ShadowToast.getTextOfLatestToast())
        screen.findViewById<View>(R.id.audioswitch).performClick()
        idle()
        assertEquals("Unable to Change Notification Time", ShadowToast.getTextOfLatestToast())
        // The failed switch tap leaves the stored flag at "Active".
        assertEquals("Active", prefs.getString("audpushNotification", null))

        val audio = FirebaseFirestore.getInstance().collection("userReminderSettings").document("audio")
        audio.set(mapOf("uid" to "doc1", "notificationType" to "Audio Notification", "isEnabled" to true))
        // Once a record exists, the switch tap goes through, and time spinner index 3 stores
        // "10:00 AM" in both the record and the "time" preference.
        screen.findViewById<View>(R.id.audioswitch).performClick()
        screen.findViewById<Spinner>(R.id.time_spinner).setSelection(3)
        idle()
        assertEquals("10:00 AM", audio.get().result.get("occurrenceTime"))
        assertEquals("10:00 AM", prefs.getString("time", null))
    }
}
