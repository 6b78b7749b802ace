/*
 * Tests AuthenticationActivity and its fragments: registration, sign-in routing, password reset,
 * leaving mid-request, recreation, the purchase check on opening, and the order of field checks.
 * open starts the activity with a setFragment extra naming the screen (Register, Reset, or empty
 * for login) and then idles. The Activity extensions type into fields, press a view and read text.
 * Firestore, FirebaseAuth, FirebaseMessaging and BillingClient state is seeded and read directly,
 * and the UserData preferences are checked for what the screens store.
 */
package com.raltafen.fiveminsofme

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import com.raltafen.fiveminsofme.home.HomeScreenActivity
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AuthenticationActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Both getters fetch anew on each use rather than holding one instance.
     */
    private val db get() = FirebaseFirestore.getInstance()
    private val userData get() = app.getSharedPreferences("UserData", Context.MODE_PRIVATE)

    private fun open(setFragment: String) = Robolectric.buildActivity(
        AuthenticationActivity::class.java,
        Intent(app, AuthenticationActivity::class.java).putExtra("setFragment", setFragment)
    ).setup().get().also { idle() }

    /**
     * The error is cleared after setText so that an error read later can only come from the next
     * click.
     */
    private fun Activity.fill(vararg fields: Pair<Int, String>) =
        fields.forEach { (id, text) -> findViewById<EditText>(id).apply { setText(text); error = null } }

    private fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Returns whichever fragment currently occupies authenticationFrame.
     */
    private fun AuthenticationActivity.shown() = supportFragmentManager.findFragmentById(R.id.authenticationFrame)

    /** Fills the fields, presses the button and gives the one field error shown: (field index, message). */
    private fun Activity.errorAfter(button: Int, fields: List<Int>, texts: List<String>): Pair<Int, String> {
        fill(*fields.zip(texts).toTypedArray())
        click(button)
        // single() fails when no field, or more than one field, shows an error, so each call also
        // proves that only the first failing check reports.
        return fields.mapIndexedNotNull { i, id -> findViewById<EditText>(id).error?.let { i to it.toString() } }.single()
    }

    /**
     * Signs out after creating the account so that the screens under test start with nobody signed
     * in.
     */
    private fun account(email: String): FirebaseUser {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1")
        idle()
        FirebaseAuth.getInstance().signOut()
        return FirebaseAuth.lookUpAccount(email)
    }

    private fun userDoc(id: String) = db.collection("user").document(id).get().also { idle() }.result!!

    /**
     * Reads the private count verificationMailsSent by reflection, because nothing public exposes
     * it.
     */
    private fun verificationMails(user: FirebaseUser) =
        FirebaseUser::class.java.getDeclaredField("verificationMailsSent").apply { isAccessible = true }.getInt(user)

    @Test
    fun registerCreatesTheAccountAndUserDocument() {
        // Seeds the only user whose referral code is FRIEND1, so NOPE matches nobody.
        db.collection("user").document("inviter").set(mapOf("uid" to "inviter", "userReferralCode" to "FRIEND1"))
        val register = open("Register")
        register.fill(R.id.RegisterFirstName to "Ann", R.id.RegisterLastName to "Lee",
            R.id.RegisterEmail to "ann@example.com", R.id.RegisterPassword to "secret1", R.id.RegisterReferral to "NOPE")
        register.click(R.id.RegisterButton)
        assertEquals("Referral code is not valid", register.findViewById<EditText>(R.id.RegisterReferral).error)
        // A rejected referral must stop the attempt before any account exists.
        assertNull(FirebaseAuth.lookUpAccount("ann@example.com"))

        // Only the referral and promo fields are refilled; the name, email and password keep their
        // earlier text.
        register.fill(R.id.RegisterReferral to "FRIEND1", R.id.RegisterPromoCode to "PROMO5")
        register.click(R.id.RegisterButton)
        val ann = FirebaseAuth.lookUpAccount("ann@example.com")
        assertEquals(1, verificationMails(ann))
        val fields = listOf("uid", "userFirstName", "userLastName", "userAvatar", "userReferral", "userPromoCode", "fcmToken", "deviceType")
        val token = FirebaseMessaging.getInstance().token.result
        // The document's fields are compared in order: an empty avatar, the typed referral and
        // promo, the same messaging token, and deviceType android.
        assertEquals(listOf(ann.uid, "Ann", "Lee", "", "FRIEND1", "PROMO5", token, "android"),
            fields.map { userDoc(ann.uid).get(it) })
        val referred = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(referred.isShowing && referred.findViewById<View>(R.id.startbtn) != null)
        // The referral dialog is showing, and Refcode has been set to Yes.
        assertEquals("Yes", userData.getString("Refcode", null))

        val plain = open("Register")
        plain.fill(R.id.RegisterFirstName to "Bob", R.id.RegisterLastName to "Ray",
            R.id.RegisterEmail to "bob@example.com", R.id.RegisterPassword to "secret1")
        plain.click(R.id.RegisterButton)
        // Without a referral the field is stored as an empty string and the login screen replaces
        // the form.
        assertEquals("", userDoc(FirebaseAuth.lookUpAccount("bob@example.com").uid).get("userReferral"))
        assertTrue(plain.shown() is LoginFragment)
    }

    @Test
    fun signInStoresTheUserAndOpensTheNextScreen() {
        // This account has no user document yet, which drives the first sign-in attempt below.
        val uid = account("sam@example.com").uid
        // An account with no user document yet is told so, and the loading dialog goes.
        val noDocument = open("")
        noDocument.fill(R.id.LoginEmail to "sam@example.com", R.id.LoginPassword to "secret1")
        noDocument.click(R.id.LoginButton)
        assertEquals("Some problem has occured", ShadowToast.getTextOfLatestToast())
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        // The document id differs from the uid, so sign-in has to find it through the uid field.
        db.collection("user").document("sam").set(mapOf("uid" to uid, "userPromoCode" to "PROMO5"))
        db.collection("promo").add(mapOf("promoCode" to "PROMO5"))
        // Each call opens a fresh login screen, requires it to finish, and returns the intent it
        // started.
        fun signIn(): Intent {
            val login = open("")
            login.fill(R.id.LoginEmail to "sam@example.com", R.id.LoginPassword to "secret1")
            login.click(R.id.LoginButton)
            assertTrue(login.isFinishing)
            return shadowOf(login).nextStartedActivity
        }
        // A first sign-in has no plan and no promo on record yet; it records the promo for the next one.
        assertEquals(SubscriptionListing::class.java.name, signIn().component!!.className)
        assertEquals(uid, userData.getString("userId", null))
        assertEquals("android", userDoc("sam").get("deviceType"))
        assertEquals("Yes", userData.getString("PromoAccessAll", null))
        // The second sign-in finds the promo recorded by the first and goes straight to the home
        // screen.
        assertEquals(HomeScreenActivity::class.java.name, signIn().component!!.className)
    }

    @Test
    fun resetPasswordMailsOnlyAKnownEmail() {
        val reset = open("Reset")
        val before = reset.text(R.id.forgetmsg_textview)
        reset.fill(R.id.ForgetEmail to "nobody@example.com")
        reset.click(R.id.ForgotButton)
        assertEquals("Some problem has occured", ShadowToast.getTextOfLatestToast())
        // An unknown email leaves the message text exactly as it was before.
        assertEquals(before, reset.text(R.id.forgetmsg_textview))

        account("ann@example.com")
        reset.fill(R.id.ForgetEmail to "ann@example.com")
        reset.click(R.id.ForgotButton)
        assertEquals("Reset Password link sent to your Email.", reset.text(R.id.forgetmsg_textview))
        // After a successful send the button is disabled, so a second mail cannot be requested
        // right away.
        assertFalse(reset.findViewById<Button>(R.id.ForgotButton).isEnabled)
    }

    @Test
    fun leavingTheResetScreenWhileItsLinkIsSentOrCountsDownKeepsTheAppRunning() {
        account("ann@example.com")
        val reset = open("Reset")
        reset.fill(R.id.ForgetEmail to "ann@example.com")
        // Back before the reset mail's answer comes, then back during the countdown.
        reset.findViewById<View>(R.id.ForgotButton).performClick()
        // Back is pressed before idle(), so the reset mail's answer arrives after the fragment has
        // left.
        reset.findViewById<View>(R.id.podcastListBack).performClick()
        // Runs the pending back transaction now, so it completes before the queued callbacks.
        reset.supportFragmentManager.executePendingTransactions()
        idle()
        reset.onBackPressed()
        idle()
        reset.fill(R.id.ForgetEmail to "ann@example.com")
        reset.click(R.id.ForgotButton)
        reset.click(R.id.podcastListBack)
        // Advances the main looper 3 seconds so the countdown runs out with the screen gone;
        // reaching the assertion means nothing crashed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(reset.shown() is LoginFragment)
    }

    @Test
    fun turningTheDeviceKeepsTheScreenTheUserOpened() {
        // With no setFragment extra the login screen opens, and its forgot-password link leads to
        // ForgotPasswordFragment.
        val auth = Robolectric.buildActivity(AuthenticationActivity::class.java).setup()
        auth.get().findViewById<View>(R.id.forgotpasswordbtn).performClick()
        idle()
        assertTrue(auth.recreate().get().also { idle() }.shown() is ForgotPasswordFragment)
    }

    @Test
    fun purchaseCheckMarksAnUnpaidUserAndLetsALifetimeBuyerIn() {
        open("")
        // With nobody signed in and nothing bought, opening the screen writes the subscriptionId
        // value checked here.
        assertEquals("xyz", userData.getString("subscriptionId", null))

        // Cleared so the lifetime check below starts from empty preferences.
        userData.edit().clear().commit()
        val uid = account("sam@example.com").uid
        db.collection("user").document("sam").set(mapOf("uid" to uid))
        BillingClient.paidProducts.add("lifetime_subscription")
        val login = try {
            open("")
        } finally {
            // Cleared in finally so the paid product cannot leak into other tests, even when open
            // throws.
            BillingClient.paidProducts.clear()
        }
        // The same LifeTime label that SubscriptionListing writes for a lifetime purchase.
        assertEquals("LifeTime", userData.getString("subscriptionId", null))
        login.fill(R.id.LoginEmail to "sam@example.com", R.id.LoginPassword to "secret1")
        login.click(R.id.LoginButton)
        // A stored lifetime purchase skips SubscriptionListing and leads straight to the home
        // screen.
        assertEquals(HomeScreenActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun loginAndRegisterCheckFieldsInTheSameOrder() {
        // email, password -> (0 email | 1 password, message); the first failing check wins
        val checks = listOf(
            Triple("", "x", 0 to "Email is compulsory field"),
            Triple("bad", "", 1 to "Password is compulsory field"),
            Triple("bad", "12345", 1 to "Password must be atleast 6 characters"),
            Triple("bad", "secret1", 0 to "Email is not valid"),
        )
        val login = open("")
        val loginFields = listOf(R.id.LoginEmail, R.id.LoginPassword)
        for ((email, password, error) in checks) {
            assertEquals(error, login.errorAfter(R.id.LoginButton, loginFields, listOf(email, password)))
        }
        val register = open("Register")
        val registerFields = listOf(R.id.RegisterFirstName, R.id.RegisterLastName, R.id.RegisterEmail, R.id.RegisterPassword)
        // All-empty fields report the first name, and a filled first name moves the error to the
        // last name.
        assertEquals(0 to "First name is compulsory field", register.errorAfter(R.id.RegisterButton, registerFields, listOf("", "", "", "")))
        assertEquals(1 to "Last name is compulsory field", register.errorAfter(R.id.RegisterButton, registerFields, listOf("Ann", "", "", "")))
        for ((email, password, error) in checks) {
            // The index is shifted by 2 because email and password are the third and fourth of
            // registerFields.
            assertEquals(error.first + 2 to error.second,
                register.errorAfter(R.id.RegisterButton, registerFields, listOf("Ann", "Lee", email, password)))
        }
        // None of the failed checks may have created or signed in an account.
        assertNull(FirebaseAuth.getInstance().currentUser)
    }
}
