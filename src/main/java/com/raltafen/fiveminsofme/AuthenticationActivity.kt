/*
 * Hosts the authentication screens and, on creation, records in-app purchase state in the
 * "UserData" preferences. onCreate builds a billing client and starts connecting. Once setup
 * reports success, two asynchronous purchase queries each write "subscriptionId" as "LifeTime" or
 * "xyz". Separately, onCreate reads the "setFragment" intent extra to pick the first fragment,
 * which setFragment places in authenticationFrame. The activity is also the purchases-updated
 * listener, but onPurchasesUpdated only shows a toast.
 */
package com.raltafen.fiveminsofme

import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams

class AuthenticationActivity : AppCompatActivity(),PurchasesUpdatedListener {
    /**
     * Nullable; assigned at the start of onCreate and read with !! by the billing callbacks
     * afterwards.
     */
    private var billingClient: BillingClient? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authentication)
        try {
            // setListener(this) sends purchase updates to onPurchasesUpdated below.
            billingClient =
                BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build()
            billingClient!!.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    val queryPurchaseParams =
                        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP)
                    var isLifeTime = false
                    // Code 0 is BillingClient.BillingResponseCode.OK; any other result leaves the
                    // stored subscriptionId unchanged.
                    if (billingResult.responseCode == 0) {
                        // This callback runs later, not inline. It stores "LifeTime" for the first
                        // purchase whose first SKU is "lifetime_subscription" and stops there. A
                        // non-empty list with no such SKU writes nothing, and an empty list stores
                        // "xyz".
                        billingClient!!.queryPurchasesAsync(queryPurchaseParams.build(), PurchasesResponseListener{ billingResult, list ->
                            if (list.size > 0) {
                                for (purchase in list) {
                                    if (purchase.skus[0] == "lifetime_subscription") {
                                        val shared = getSharedPreferences("UserData", MODE_PRIVATE)
                                        val editor = shared.edit()
                                        editor.apply {
                                            putString("subscriptionId", "LifeTime")
                                        }.apply()
                                        isLifeTime = true
                                        break
                                    }
                                }
                            } else {
                                val shared = getSharedPreferences("UserData", MODE_PRIVATE)
                                val editor = shared.edit()
                                editor.apply {
                                    putString("subscriptionId", "xyz")
                                }.apply()
                            }
                        })
                        if (!isLifeTime) {
                            val queryPurchaseParams =
                                QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.INAPP)
                            // This query stores "LifeTime" for any non-empty list, whatever the
                            // SKU, after looking at only the first purchase, and stores "xyz" for
                            // an empty one. Both callbacks write the same key, so the one that
                            // completes last decides the value.
                            if (billingClient != null) billingClient!!.queryPurchasesAsync(
                                queryPurchaseParams.build(),
                                PurchasesResponseListener{ billingResult, list ->
                                    if (list.size > 0) {
                                        for (purchase in list) {
                                            val shared =
                                                getSharedPreferences("UserData", MODE_PRIVATE)
                                            val editor = shared.edit()
                                            editor.apply {
                                                putString("subscriptionId", "LifeTime")
                                            }.apply()
                                            isLifeTime = true
                                            break
                                        }
                                    } else {
                                        val shared =
                                            getSharedPreferences("UserData", MODE_PRIVATE)
                                        val editor = shared.edit()
                                        editor.apply {
                                            putString("subscriptionId", "xyz")
                                        }.apply()
                                    }
                                })
                        }
                    }
                }

                // Left empty, so a lost connection is not retried here.
                override fun onBillingServiceDisconnected() {}
            })
            // Fragment choice runs right after startConnection and does not wait for billing setup
            // or the purchase queries. A recreated activity keeps the screen its fragment manager
            // restored.
            val requestedFragment = intent.getStringExtra("setFragment")
            if (savedInstanceState == null) {
                // "Reset" opens ForgotPasswordFragment and "Register" opens RegisterFragment. Any
                // other value, including a missing or empty extra, opens LoginFragment.
                if (requestedFragment != null && requestedFragment != "") {
                    if (requestedFragment == "Reset") {
                        setFragment(ForgotPasswordFragment())
                    } else if (requestedFragment == "Register") {
                        setFragment(RegisterFragment())
                    } else {
                        setFragment(LoginFragment())
                    }
                } else {
                    setFragment(LoginFragment())
                }
            }
        }catch (e:Exception){
            // This catches only exceptions thrown directly inside onCreate; exceptions thrown
            // later in the billing callbacks are not caught here. If the exception happens before
            // setFragment runs, the frame stays empty.
            Log.e("error",e.message.toString())
        }
    }

    /**
     * Replaces whatever is in authenticationFrame without adding a back stack entry, unlike
     * ForgotPasswordFragment's own setFragment.
     */
    private fun setFragment(fragment: Fragment) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.authenticationFrame, fragment)
        fragmentTransaction.commit()
    }

    /**
     * The purchase list is neither stored nor acknowledged here; only a toast is shown.
     */
    override fun onPurchasesUpdated(p0: BillingResult, p1: MutableList<Purchase>?) {
        Toast.makeText(this,"updated",Toast.LENGTH_LONG).show()
    }
}
