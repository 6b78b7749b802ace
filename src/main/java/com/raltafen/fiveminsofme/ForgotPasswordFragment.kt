/*
 * Sends a Firebase password-reset email to the address the user typed and then limits resending
 * with a two-minute countdown. A tap on ForgotButton checks that the field is not empty and
 * matches Patterns.EMAIL_ADDRESS before calling sendPasswordResetEmail. On success the button is
 * disabled and the timer shows the time left in forgotlinkText. When the timer finishes, the
 * button is enabled again and the label is hidden a second later. The timer is created in
 * onViewCreated, started only after a successful send, and cancelled in onDestroyView or on the
 * register link. Navigation replaces the activity's authenticationFrame and adds a back stack
 * entry.
 */
package com.raltafen.fiveminsofme

import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.firebase.auth.FirebaseAuth

class ForgotPasswordFragment : Fragment() {
    /**
     * A new timer is built each time the view is created; it is nullable so the cancel paths can
     * check it first.
     */
    var timer: CountDownTimer? = null
    private val emailPattern = Regex("[a-zA-Z0-9._-]+@[a-z]+.[a-z]+")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_forgot_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Counts down 120000 ms in total and calls onTick about once per 1000 ms.
        timer = object : CountDownTimer((1000 * 60 * 2).toLong(), 1000) {
            override fun onTick(l: Long) {
                // Worked example: l = 95000 gives totalSeconds 95, seconds 95 % 3600 % 60 = 35 and
                // minutes 95 % 3600 / 60 = 1, so the label reads "01:35". The % 3600 only drops
                // whole hours, and a two-minute timer never reaches one.
                val totalSeconds = (l / 1000).toInt()
                val seconds = totalSeconds % 3600 % 60
                val minutes = totalSeconds % 3600 / 60
                val time = String.format("%02d:%02d", minutes, seconds)
                // requireView() throws once the view is destroyed, which is why onDestroyView
                // cancels the timer.
                requireView().findViewById<TextView>(R.id.forgotlinkText)
                    .setText("Resend Link:-$time")
            }

            // Re-enables the button that the success branch disabled, so another email can be
            // sent.
            override fun onFinish() {
                requireView().findViewById<TextView>(R.id.forgotlinkText).text = "Resend Link Now!"
                requireView().findViewById<Button>(R.id.ForgotButton).isEnabled = true
                // The delayed hide posts to this thread's looper; it skips the hide if the view is
                // gone within that second.
                Handler().postDelayed(
                    {
                        getView()?.findViewById<TextView>(R.id.forgotlinkText)?.visibility =
                            View.GONE
                    },
                    1000
                )
            }
        }
        // Going back to login destroys this view, and onDestroyView then cancels any running
        // countdown.
        requireView().findViewById<ImageView>(R.id.podcastListBack).setOnClickListener {
            setFragment(LoginFragment())
        }
        requireView().findViewById<View>(R.id.ForgotButton).setOnClickListener {
            // Checks run in order: empty first, then address format. Each failure sets an error on
            // the field and sends nothing.
            if (!TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.ForgetEmail).text.toString())) {
                if (Patterns.EMAIL_ADDRESS.matcher(requireView().findViewById<EditText>(R.id.ForgetEmail).text)
                        .matches()
                ) {
                    // Styles the button and shows the progress bar before the request; the button
                    // itself stays enabled until the send succeeds.
                    requireView().findViewById<Button>(R.id.ForgotButton)
                        .setTextColor(resources.getColor(R.color.white))
                    requireView().findViewById<Button>(R.id.ForgotButton)
                        .setBackgroundResource(R.drawable.button_background)
                    requireView().findViewById<ProgressBar>(R.id.ForgotprogressBar).visibility =
                        View.VISIBLE

                    // The address is read again from the field and sent exactly as typed.
                    FirebaseAuth.getInstance().sendPasswordResetEmail(
                        requireView().findViewById<EditText>(R.id.ForgetEmail).getText().toString()
                    )
                        .addOnCompleteListener { task ->
                            // The user may have left the screen before the request completed.
                            if (getView() == null) return@addOnCompleteListener
                            // The label is made visible before timer.start so the first tick
                            // updates a visible view. The button then stays disabled until
                            // onFinish.
                            if (task.isSuccessful) {
                                requireView().findViewById<ProgressBar>(R.id.ForgotprogressBar).visibility =
                                    View.GONE
                                requireView().findViewById<TextView>(R.id.forgotlinkText).visibility =
                                    View.VISIBLE
                                timer!!.start()
                                requireView().findViewById<TextView>(R.id.forgetmsg_textview).text =
                                    "Reset Password link sent to your Email."
                                requireView().findViewById<TextView>(R.id.forgetmsg_textview)
                                    .setTextColor(resources.getColor(R.color.black))
                                requireView().findViewById<Button>(R.id.ForgotButton).isEnabled =
                                    false
                            } else {
                                requireView().findViewById<TextView>(R.id.forgotlinkText).visibility =
                                    View.GONE
                                requireView().findViewById<ProgressBar>(R.id.ForgotprogressBar).visibility =
                                    View.GONE
                                Toast.makeText(
                                    activity,
                                    "Some problem has occured",
                                    Toast.LENGTH_SHORT
                                ).show()
                                // When the task has no exception, this logs the text "null".
                                Log.d("reset password error", task.exception?.message.toString())
                            }
                        }
                        .addOnFailureListener { e ->
                            if (getView() == null) return@addOnFailureListener
                            requireView().findViewById<TextView>(R.id.forgotlinkText).visibility =
                                View.GONE
                            requireView().findViewById<ProgressBar>(R.id.ForgotprogressBar).visibility =
                                View.GONE
                            Toast.makeText(activity, "Some problem has occured", Toast.LENGTH_SHORT)
                                .show()
                            Log.d("reset password error", e.message.toString())
                        }
                } else {
                    requireView().findViewById<EditText>(R.id.ForgetEmail).error =
                        "Email is not valid"
                }
            } else {
                requireView().findViewById<EditText>(R.id.ForgetEmail).error =
                    "Email field can not be empty"
            }
        }

        requireView().findViewById<TextView>(R.id.ResetDontHaveAccount).setOnClickListener {
            setFragment(RegisterFragment())
            // Also cancels the timer directly, in addition to the cancel in onDestroyView.
            if (timer != null) timer!!.cancel()
        }
    }

    /**
     * activity!! throws if the fragment is no longer attached. Because of addToBackStack, pressing
     * back restores this screen with a fresh view and a new, unstarted timer from onViewCreated.
     */
    private fun setFragment(fragment: Fragment) {
        val fragmentTransaction = activity!!.supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.authenticationFrame, fragment).addToBackStack(null)
        fragmentTransaction.commit()
    }

    override fun onDestroyView() {
        // Cancelling here keeps onTick and onFinish from running after the view is gone, also when
        // the fragment only moves to the back stack.
        if (timer != null) timer!!.cancel()
        super.onDestroyView()
    }
}
