/*
 * Lets a signed-in user buy one of three plans through Google Play Billing and records the bought
 * product in the UserData preferences. With no signed-in user it opens ActLoginOrSignup and
 * finishes before any layout or billing client exists. Each plan button calls buy, which connects,
 * looks up that one product and launches the purchase flow. The outcome reaches
 * onPurchasesUpdated, which is registered as the client's listener. Any step that does not come
 * back OK with data shows the same toast.
 */
package com.raltafen.fiveminsofme

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.google.firebase.auth.FirebaseAuth
import com.raltafen.fiveminsofme.loginSignup.ActLoginOrSignup

class SubscriptionListing : AppCompatActivity(), PurchasesUpdatedListener {
    /**
     * Null until onCreate builds it; the !! uses in buy rely on the buttons only existing after
     * that point.
     */
    private var billingClient: BillingClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (FirebaseAuth.getInstance().currentUser == null) {
            startActivity(Intent(this, ActLoginOrSignup::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_subscription_listing)
        billingClient =
            BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build()

        findViewById<Button>(R.id.monthlyPlanButton).setOnClickListener {
            buy("monthly_subscription", BillingClient.SkuType.SUBS)
        }
        findViewById<Button>(R.id.annualPlanButton).setOnClickListener {
            buy("annual_subscription", BillingClient.SkuType.SUBS)
        }
        findViewById<Button>(R.id.lifetimePlanButton).setOnClickListener {
            // The lifetime plan is a one-time INAPP product, while the other two are SUBS.
            buy("lifetime_subscription", BillingClient.SkuType.INAPP)
        }
    }

    private fun buy(productId: String, type: String) {
        // A new connection is started on every tap, and the product lookup runs only once setup
        // reports OK.
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    nothingBought()
                    return
                }
                val params = SkuDetailsParams.newBuilder().setSkusList(listOf(productId)).setType(type)
                billingClient!!.querySkuDetailsAsync(params.build()) { result, skuDetailsList ->
                    if (result.responseCode == BillingClient.BillingResponseCode.OK && !skuDetailsList.isNullOrEmpty()) {
                        // The query asked for exactly one product id, so the first entry is that
                        // product.
                        val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList[0]).build()
                        // The flow is shown over this activity; its result does not come back here
                        // but through onPurchasesUpdated.
                        billingClient!!.launchBillingFlow(this@SubscriptionListing, flowParams)
                    } else {
                        nothingBought()
                    }
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    private fun nothingBought() {
        Toast.makeText(this, "No plan was bought", Toast.LENGTH_SHORT).show()
    }

    override fun onPurchasesUpdated(p0: BillingResult, p1: MutableList<Purchase>?) {
        if (p0.responseCode == BillingClient.BillingResponseCode.OK && !p1.isNullOrEmpty()) {
            // Only the first product of the first purchase is read. lifetime_subscription is
            // stored as LifeTime, and monthly_subscription or annual_subscription are stored
            // unchanged.
            val productId = p1[0].skus[0]
            val editor = getSharedPreferences("UserData", MODE_PRIVATE).edit()
            editor.putString("subscriptionId", if (productId == "lifetime_subscription") "LifeTime" else productId)
            editor.apply()
            startActivity(Intent(this, SubscriptionActivity::class.java))
            finish()
        } else {
            // A cancelled flow or an OK result with no purchases also ends up here.
            nothingBought()
        }
    }
}
