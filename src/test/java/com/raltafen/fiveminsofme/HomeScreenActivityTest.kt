/*
 * Exercises the home screen's start-up and navigation against Firestore and the UserData
 * preferences. Each test seeds a user document and, where needed, plans, subscriptions and a
 * wallpaper through the helpers, then builds the activity. It then checks what the activity wrote
 * back: the login label, the cached plan and end date, the wallpaper path, the FCM token, a
 * default reminder and closed-out expired subscriptions. The remaining tests click cards and menu
 * entries and assert the next started activity, what logout clears and that back asks before
 * exiting.
 */
package com.raltafen.fiveminsofme

import android.content.Context
import android.view.View
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.iid.FirebaseInstanceId
import com.pixplicity.easyprefs.library.Prefs
import com.raltafen.fiveminsofme.home.HomeScreenActivity
import com.raltafen.fiveminsofme.loginSignup.ActLoginOrSignup
import com.raltafen.fiveminsofme.meditation.MeditationActivity
import com.raltafen.fiveminsofme.quotes.ActQUotes
import com.raltafen.fiveminsofme.referearn.ActReferEarn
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
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class HomeScreenActivityTest {
    /**
     * Custom getters, so the instance and the preferences are looked up again on every access
     * instead of being captured when the test class is built.
     */
    private val db get() = FirebaseFirestore.getInstance()
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("UserData", Context.MODE_PRIVATE)
    /**
     * One day in milliseconds (24 * 60 * 60 * 1000), used to place subscription dates relative to
     * now.
     */
    private val day = 86_400_000L

    private fun doc(coll: String, id: String) = db.collection(coll).document(id).get().result

    /**
     * Signs a user in, writes user document doc1 for that uid with an empty promo code, and stores
     * doc1 under documentId in UserData. Later assertions read doc1 for the FCM token and use
     * doc1, not the auth uid, as the reminder's uid.
     */
    private fun userWithDoc(): String {
        val uid = signedInUser()
        db.collection("user").document("doc1").set(mapOf("uid" to uid, "userPromoCode" to ""))
        prefs.edit().putString("documentId", "doc1").commit()
        return uid
    }

    /**
     * Writes a running, active subscription whose startDate lies 30 days before end. For example,
     * end = now + 5 days gives a start 25 days ago. The plan defaults to plan-m, which the first
     * test names Monthly Plan.
     */
    private fun sub(id: String, uid: String, end: Long, plan: String = "plan-m") = db.collection("userSubscriptions").document(id).set(mapOf(
        "uid" to uid, "status" to "running", "isActive" to true, "subscriptionPlanId" to plan,
        "startDate" to Date(end - 30 * day), "expectedEndDate" to Date(end)))

    @Test
    fun homeLoadsAccountStateAndOpensItsCards() {
        val uid = userWithDoc()
        val end = System.currentTimeMillis() + 5 * day
        db.collection("subscriptionPlans").document("plan-m").set(mapOf("planName" to "Monthly Plan"))
        sub("s1", uid, end)
        db.collection("userWallpaperSetting").add(mapOf("userId" to uid, "wallpaperId" to "w1"))
        db.collection("wallpaper").document("w1").set(mapOf("wallpaperFile" to "wallpapers/sea.jpg", "fontColor" to "#FFFFFF"))
        val home = Robolectric.buildActivity(HomeScreenActivity::class.java).setup().get()
        idle()
        assertEquals("logout", home.findViewById<TextView>(R.id.loginText).text.toString())
        assertEquals("No", prefs.getString("PromoAccessAll", null))
        // A plan named Monthly Plan is cached as monthly_subscription, while
        // planCacheRecordsALifetimePlan expects LifeTime for Lifetime Plan.
        assertEquals("monthly_subscription", prefs.getString("subs", null))
        // The end date is cached as the dd/MM/yyyy text of expectedEndDate, built here with the
        // same pattern so the two strings must match.
        assertEquals(SimpleDateFormat("dd/MM/yyyy").format(Date(end)), prefs.getString("date", null))
        assertEquals("wallpapers/sea.jpg", Prefs.getString("IMAGE_URL", ""))
        assertEquals(FirebaseInstanceId.getInstance().token, doc("user", "doc1").get("fcmToken"))
        // The reminder is filtered by the user document id doc1, and single() also demands that
        // exactly one such record was created.
        val reminder = db.collection("userReminderSettings").whereEqualTo("uid", "doc1").get().result.single()
        assertEquals("Audio Notification", reminder.get("notificationType"))
        assertEquals("9:00 AM", reminder.get("occurrenceTime"))
        assertEquals("Active", prefs.getString("audpushNotification", null))

        // nextStartedActivity removes the intent it returns, so each pass sees only the activity
        // started by its own card click.
        for ((card, screen) in listOf(R.id.audioLayout to AudiosActivity::class.java,
            R.id.quotesCV to ActQUotes::class.java, R.id.meditationCV to MeditationActivity::class.java)) {
            home.findViewById<View>(card).performClick()
            assertEquals(screen.name, shadowOf(home).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun planCacheRecordsALifetimePlan() {
        db.collection("subscriptionPlans").document("plan-l").set(mapOf("planName" to "Lifetime Plan"))
        sub("s1", userWithDoc(), System.currentTimeMillis() + 5 * day, "plan-l")
        Robolectric.buildActivity(HomeScreenActivity::class.java).setup()
        idle()
        assertEquals("LifeTime", prefs.getString("subs", null))
    }

    @Test
    fun upkeepClosesEndedSubscriptionAndKeepsRunningOne() {
        val uid = userWithDoc()
        val now = System.currentTimeMillis()
        // The ended subscription finished a day ago and the running one ends a day from now. Only
        // the ended one must flip to inactive and complete.
        sub("ended", uid, now - day)
        sub("running", uid, now + day)
        Robolectric.buildActivity(HomeScreenActivity::class.java).setup()
        idle()
        assertEquals(false, doc("userSubscriptions", "ended").get("isActive"))
        assertEquals("complete", doc("userSubscriptions", "ended").get("status"))
        assertEquals(true, doc("userSubscriptions", "running").get("isActive"))
        assertEquals("running", doc("userSubscriptions", "running").get("status"))
    }

    @Test
    @Config(qualifiers = "ja")
    fun japaneseDeviceStoresDefaultReminderAndCountsDays() {
        sub("s1", userWithDoc(), System.currentTimeMillis() + 5 * day)
        Robolectric.buildActivity(HomeScreenActivity::class.java).setup()
        idle()
        assertEquals("9:00 AM", db.collection("userReminderSettings").whereEqualTo("uid", "doc1").get().result.single().get("occurrenceTime"))
        assertEquals(30, prefs.getInt("days", 0))
    }

    @Test
    fun menuOpensScreensAndLogoutSignsOut() {
        userWithDoc()
        var home = Robolectric.buildActivity(HomeScreenActivity::class.java).setup().get()
        idle()
        val menu = home.findViewById<View>(R.id.menuCard)
        // Each entry is reached from a freshly opened menu: the profile button makes menuCard
        // visible, and the entry hides it again and starts its screen.
        for ((entry, screen) in listOf(R.id.profileMenuButton to ProfileActvity::class.java,
            R.id.subscriptionMenuButton to SubscriptionListing::class.java,
            R.id.referMenuButton to ActReferEarn::class.java, R.id.settingMenuButton to SettingActivity::class.java)) {
            home.findViewById<View>(R.id.HomeProfileButton).performClick()
            assertEquals(View.VISIBLE, menu.visibility)
            home.findViewById<View>(entry).performClick()
            assertEquals(View.GONE, menu.visibility)
            assertEquals(screen.name, shadowOf(home).nextStartedActivity.component!!.className)
        }
        home.findViewById<View>(R.id.logoutMenuButton).performClick()
        idle()
        assertEquals(AuthenticationActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertEquals("", doc("user", "doc1").get("fcmToken"))
        assertNull(FirebaseAuth.getInstance().currentUser)
        // After logout UserData holds only these two entries, with userId emptied and
        // subscriptionId set to xyz. documentId and every cached value must be gone.
        assertEquals(mapOf("userId" to "", "subscriptionId" to "xyz"), prefs.all)

        // A second home screen is built with nobody signed in. Its logout entry must open the
        // login-or-signup screen and finish home.
        home = Robolectric.buildActivity(HomeScreenActivity::class.java).setup().get()
        idle()
        home.findViewById<View>(R.id.logoutMenuButton).performClick()
        assertEquals(ActLoginOrSignup::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertTrue(home.isFinishing)
    }

    @Test
    fun backAsksBeforeExit() {
        val home = Robolectric.buildActivity(HomeScreenActivity::class.java).setup().get()
        idle()
        // Both the No and Cancel buttons must dismiss the exit dialog and keep the activity alive.
        // Only exitYesButton below finishes it.
        for (keep in listOf(R.id.ExitNoButton, R.id.exitCancelButton)) {
            home.onBackPressed()
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<View>(keep).performClick()
            assertFalse(dialog.isShowing)
            assertFalse(home.isFinishing)
        }
        home.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.exitYesButton).performClick()
        assertTrue(home.isFinishing)
    }
}
