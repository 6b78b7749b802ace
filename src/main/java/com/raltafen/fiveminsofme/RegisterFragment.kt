/*
 * Runs the sign-up form. The fields are checked in a fixed order, and an optional referral code
 * must match an existing user. The Firebase account is then created, a verification mail is sent
 * and a user document is written under the new uid. createUser reads the FCM token requested in
 * onCreateView, so a registration that finishes before that request stores an empty fcmToken. The
 * loading dialog opened before any network call is hidden on every path that ends the attempt.
 * setFragment swaps screens inside the host activity's authenticationFrame.
 */
package com.raltafen.fiveminsofme

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging

class RegisterFragment : Fragment() {
    /**
     * Shared by createUser, which uses it both to create the account and to read the newly
     * signed-in user.
     */
    var auth = FirebaseAuth.getInstance()
    /**
     * Stays empty until the messaging task succeeds, and stays empty for good if that task fails.
     */
    var token = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Same token request as LoginFragment: token stays empty until it completes.
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    return@OnCompleteListener
                }
                token = task.result.toString()
            })
        return inflater.inflate(R.layout.fragment_register, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Captured once and used as the toast context and as the lifecycle scope for createUser's
        // completion listener.
        val act = requireActivity()

        val connectivityManager = getContext()!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        // Connectivity is sampled once when the view is created; every later click uses this same
        // value.
        val connected = activeNetwork != null && activeNetwork.isConnected

        // The field views are looked up on each click, so the checks below see the text as it is
        // at that moment.
        requireView().findViewById<Button>(R.id.RegisterButton).setOnClickListener {
            val firstName = requireView().findViewById<EditText>(R.id.RegisterFirstName)
            val lastName = requireView().findViewById<EditText>(R.id.RegisterLastName)
            val email = requireView().findViewById<EditText>(R.id.RegisterEmail)
            val password = requireView().findViewById<EditText>(R.id.RegisterPassword)
            // Checks run in the order of LoginFragment, after the two name fields; only the
            // first failing check shows its error.
            if (!connected) {
                Toast.makeText(act, "No Internet,Please Check Your Connection.", Toast.LENGTH_SHORT).show()
            } else if (TextUtils.isEmpty(firstName.text)) {
                firstName.setError("First name is compulsory field")
            } else if (TextUtils.isEmpty(lastName.text)) {
                lastName.setError("Last name is compulsory field")
            } else if (TextUtils.isEmpty(email.text)) {
                email.setError("Email is compulsory field")
            } else if (TextUtils.isEmpty(password.text)) {
                password.setError("Password is compulsory field")
            } else if (password.text.toString().length < 6) {
                password.setError("Password must be atleast 6 characters")
            } else if (!Patterns.EMAIL_ADDRESS.matcher(email.text).matches()) {
                email.setError("Email is not valid")
            } else {
                // The dialog is opened before the branch so that both the referral lookup and the
                // direct creation run under it.
                val loadingDialog = openAndCloseDialog(act)
                loadingDialog.showDialog()
                val referral = requireView().findViewById<EditText>(R.id.RegisterReferral).text.toString()
                if (referral.isNotEmpty()) {
                    // The typed code must be some user's own referral code.
                    FirebaseFirestore.getInstance().collection("user").whereEqualTo("userReferralCode", referral).get()
                        .addOnCompleteListener { task ->
                            if (task.isSuccessful && !task.result!!.isEmpty) {
                                createUser(act, loadingDialog, referral)
                            } else {
                                loadingDialog.hideDialog()
                                requireView().findViewById<EditText>(R.id.RegisterReferral).setError("Referral code is not valid")
                            }
                        }
                } else {
                    // With no code the empty string goes through, and it is stored as userReferral
                    // "".
                    createUser(act, loadingDialog, referral)
                }
            }
        }
        requireView().findViewById<TextView>(R.id.RegisterHaveAccount).setOnClickListener {
            setFragment(LoginFragment())
        }
        requireView().findViewById<TextView>(R.id.RegisterResendMail).setOnClickListener {
            startActivity(Intent(getContext(), Activity_resendmail::class.java))
        }
    }

    /**
     * Email and password are read from the view when this runs, which after a referral lookup is
     * when that lookup completes, not at the click.
     */
    private fun createUser(act: Activity, loadingDialog: openAndCloseDialog, referral: String) {
        auth.createUserWithEmailAndPassword(
            requireView().findViewById<EditText>(R.id.RegisterEmail).text.toString(),
            requireView().findViewById<EditText>(R.id.RegisterPassword).text.toString()
        )
            .addOnCompleteListener(act) { task ->
                if (task.isSuccessful) {
                    // A successful creation leaves the new account signed in, which is what makes
                    // currentUser non-null here.
                    val user = auth.currentUser!!
                    // The verification mail is not awaited; the document write starts at once.
                    user.sendEmailVerification()
                    // The uid is both the document id and a field, because ProfileActvity finds
                    // this document by querying the uid field. userAvatar starts empty, which is
                    // the case ProfileActvity's try around child() covers.
                    val data = hashMapOf(
                        "uid" to user.uid,
                        "userFirstName" to requireView().findViewById<EditText>(R.id.RegisterFirstName).text.toString(),
                        "userLastName" to requireView().findViewById<EditText>(R.id.RegisterLastName).text.toString(),
                        "userAvatar" to "",
                        "userReferral" to referral,
                        "userPromoCode" to requireView().findViewById<EditText>(R.id.RegisterPromoCode).text.toString(),
                        "fcmToken" to token,
                        "deviceType" to "android"
                    )
                    // set replaces any existing document with this id, and the listener below runs
                    // whether the write succeeds or fails.
                    FirebaseFirestore.getInstance().collection("user").document(user.uid).set(data)
                        .addOnCompleteListener {
                            loadingDialog.hideDialog()
                            Toast.makeText(act, "Please check your email to verify your account.", Toast.LENGTH_LONG).show()
                            // With a referral code the dialog grants the referral flag and goes to
                            // login itself.
                            if (referral.isNotEmpty()) {
                                openAndCloseDialoga(act).showDialog()
                            } else {
                                setFragment(LoginFragment())
                            }
                        }
                } else {
                    loadingDialog.hideDialog()
                    // Shows Firebase's own message when there is one, and the generic text only
                    // when the exception or its message is null.
                    Toast.makeText(act, task.exception?.message ?: "Some problem has occured", Toast.LENGTH_SHORT).show()
                }
            }
    }

    /**
     * addToBackStack(null) lets back return to the fragment that was replaced.
     */
    private fun setFragment(fragment: Fragment) {
        var fragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.authenticationFrame, fragment).addToBackStack(null)
        fragmentTransaction.commit()
    }
}
