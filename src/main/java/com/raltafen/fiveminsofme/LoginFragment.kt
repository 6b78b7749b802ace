/*
 * Signs a user in with email and password through Firebase Auth, after checking connectivity and
 * the form fields. It then finds the user's Firestore "user" document, saves the FCM token on it,
 * and records the user id, document id and promo access in the "UserData" shared preferences.
 * onCreateView starts an asynchronous token fetch that fills the token field, and the login
 * callback later writes whatever token holds at that moment. Routing to the home screen or the
 * subscription listing depends on values already stored in the same preferences. Two links replace
 * this fragment with the register or forgot-password screens.
 */
package com.raltafen.fiveminsofme

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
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
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.messaging.FirebaseMessaging
import com.raltafen.fiveminsofme.home.HomeScreenActivity

class LoginFragment : Fragment() {
    var auth= FirebaseAuth.getInstance()
    /**
     * Holds its initial value until the FCM token task completes successfully, so a login that
     * finishes first writes the initial value to Firestore.
     */
    var token = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The fetch is asynchronous and runs on each onCreateView; a failed task leaves token
        // unchanged.
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    return@OnCompleteListener
                }
                // Get new FCM registration token
                token = task.result.toString()

            })
        return inflater.inflate(R.layout.fragment_login, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val act=requireActivity()

        // The `!!` throws if the fragment is not attached, but the fragment is attached while
        // onViewCreated runs.
        val connectivityManager = getContext()!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        requireView().findViewById<Button>(R.id.LoginButton).setOnClickListener {
            // Connectivity is sampled on each click, so a connection gained or lost after the view
            // was created is seen.
            val activeNetwork = connectivityManager.activeNetworkInfo
            // activeNetworkInfo is null when there is no active network, and that counts as not
            // connected.
            val connected = activeNetwork != null && activeNetwork.isConnected
            if (connected) {
                // The checks run in this order: email empty, password empty, password length,
                // email format. Only the first failing check sets an error; for example, an empty
                // email with a 3-character password shows only "Email is compulsory field".
                if(!TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.LoginEmail).text)){
                    if(!TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.LoginPassword).text)){
                        // Counts characters of the raw text: "12345" fails and "123456" passes.
                        if(requireView().findViewById<EditText>(R.id.LoginPassword).text.toString().length>=6){
                            requireView().findViewById<Button>(R.id.LoginButton).setTextColor(resources.getColor(R.color.white))
                            requireView().findViewById<Button>(R.id.LoginButton).setBackgroundResource(R.drawable.button_background)
                            if(Patterns.EMAIL_ADDRESS.matcher(requireView().findViewById<EditText>(R.id.LoginEmail).text).matches()){
                                // The dialog is hidden again on the sign-in failure, query failure
                                // and success paths below.
                                val loadingDialog=openAndCloseDialog(act)
                                loadingDialog.showDialog()
                                auth.signInWithEmailAndPassword(
                                    requireView().findViewById<EditText>(R.id.LoginEmail).text.toString(),
                                    requireView().findViewById<EditText>(R.id.LoginPassword).text.toString()
                                )
                                    .addOnCompleteListener(act) { task ->
                                        if (task.isSuccessful) {
                                            // userId is put on the editor here but is only written
                                            // by the apply inside the loop, so it is not saved
                                            // when the user query finds nothing.
                                            val sharedPreference =  act.getSharedPreferences("UserData",Context.MODE_PRIVATE)
                                            var editor = sharedPreference.edit()
                                            editor.putString("userId",task.result!!.user!!.uid)
                                            // Finds every user document whose uid field matches;
                                            // if none match, the dialog is hidden and a toast
                                            // shown, as when the query fails.
                                            FirebaseFirestore.getInstance().collection("user").whereEqualTo("uid",task.result!!.user!!.uid).get()
                                                .addOnCompleteListener(object : OnCompleteListener<QuerySnapshot> {
                                                    override fun onComplete(task: Task<QuerySnapshot>) {
                                                        if(task.isSuccessful && !task.result!!.isEmpty){
                                                            // Routing and act.finish() run inside this loop, so
                                                            // they happen once for each matching document.
                                                            for(data in task.result!!){
                                                                FirebaseFirestore.getInstance().collection("user").document("${data.id}")
                                                                    .update(mapOf(
                                                                        "fcmToken" to token,"deviceType" to "android"
                                                                    ))
                                                                    .addOnSuccessListener(object :OnSuccessListener<Void>{
                                                                        override fun onSuccess(p0: Void?) {
                                                                            // The promo lookup uses this user's userPromoCode
                                                                            // field; if that field is absent, data.get returns
                                                                            // null and toString gives the text "null". Any
                                                                            // matching promo document sets the flag to "Yes".
                                                                            FirebaseFirestore.getInstance().collection("promo").whereEqualTo("promoCode",data.get(
                                                                                "userPromoCode").toString()).get().addOnSuccessListener { snapvalue->
                                                                                 if(snapvalue.isEmpty==false){
                                                                                     // These puts go through the same editor as userId,
                                                                                     // so each apply also writes any edits still pending
                                                                                     // on it.
                                                                                     editor.putString("PromoAccessAll","Yes")
                                                                                     editor.apply()
                                                                                 }else{
                                                                                     editor.putString("PromoAccessAll","No")
                                                                                     editor.apply()
                                                                                 }
                                                                             }


                                                                            // documentId is put after the earlier apply, so it
                                                                            // gets its own apply and is kept even if the promo
                                                                            // lookup fails.
                                                                            editor.putString("documentId",data.id.toString()).apply()
                                                                        }
                                                                    })
                                                                // This apply runs before the update callbacks,
                                                                // because those run later on the listener thread.
                                                                editor.apply()
                                                                loadingDialog.hideDialog()

                                                                // "xyz" stands for a missing key. Values read here
                                                                // are the ones already stored; the PromoAccessAll
                                                                // write from the promo lookup happens later, in its
                                                                // own callback.
                                                                var status=context?.getSharedPreferences("UserData",Context.MODE_PRIVATE).let {
                                                                    it?.getString("PromoAccessAll","xyz")
                                                                }
                                                                var ID =context?.getSharedPreferences("UserData",Context.MODE_PRIVATE).let {
                                                                    it?.getString("subscriptionId","xyz")
                                                                }
                                                                // Home is opened when status is "Yes" or a
                                                                // subscriptionId is stored. For example, status "No"
                                                                // with no subscriptionId passes the outer test,
                                                                // fails the inner one, and goes to
                                                                // SubscriptionListing.
                                                                if((status!="xyz") or (ID!="xyz")){
                                                                    if((status=="Yes") or (ID!="xyz")){
                                                                        var intent = HomeScreenActivity.startIntent(act)
                                                                        act.startActivity(intent)
                                                                    }else{
                                                                        startActivity(Intent(getContext(),SubscriptionListing::class.java))
                                                                    }
                                                                }
                                                                else{
                                                                    startActivity(Intent(getContext(),SubscriptionListing::class.java))
                                                                }

                                                                // Finishing the hosting activity means Back does not
                                                                // return to the login screen.
                                                                act.finish()
                                                            }
                                                        }else{
                                                            loadingDialog.hideDialog()
                                                            Toast.makeText(act, "Some problem has occured", Toast.LENGTH_SHORT).show()
                                                            // Logs the query exception, or "null" when the
                                                            // result was only empty.
                                                            Log.e("dataError1",task.exception?.message.toString())
                                                        }
                                                    }
                                                })
                                        } else {
                                            // Every sign-in failure shows this same message,
                                            // whether it was caused by wrong credentials or
                                            // something else.
                                            loadingDialog.hideDialog()
                                            Toast.makeText(act, "Invalid Email and Password", Toast.LENGTH_SHORT).show()
                                        }
                                    }
                            }else{
                                requireView()?.findViewById<EditText>(R.id.LoginEmail)?.setError("Email is not valid")?:null
                            }
                        }else{
                            requireView()?.findViewById<EditText>(R.id.LoginPassword)?.setError("Password must be atleast 6 characters")?:null
                        }
                    }else{
                        requireView()?.findViewById<EditText>(R.id.LoginPassword)?.setError("Password is compulsory field")?:null
                    }
                }else{
                    requireView()?.findViewById<EditText>(R.id.LoginEmail)?.setError("Email is compulsory field")?:null
                }
            }else{
                Toast.makeText(act, "No Internet,Please Check Your Connection.", Toast.LENGTH_SHORT).show()
            }
        }
        requireView().findViewById<TextView>(R.id.LoginDontHaveAccount).setOnClickListener {
            setFragment(RegisterFragment())
        }
        requireView().findViewById<TextView>(R.id.forgotpasswordbtn).setOnClickListener {
            setFragment(ForgotPasswordFragment())
        }
    }


    /**
     * Replaces the contents of authenticationFrame and adds the transaction to the back stack, so
     * Back returns to this login fragment.
     */
    private fun setFragment(fragment: Fragment) {
        var fragmentTransaction=requireActivity().supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.authenticationFrame, fragment).addToBackStack(null)
        fragmentTransaction.commit()
    }
}
