// Stand-in for Google Play Billing (not served here): answers unpaid unless a test fills paidProducts.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    /** Test hook only: product ids the user owns. Main code never sets it. */
    public static final List<String> paidProducts = new ArrayList<>();

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static List<Purchase> owned() {
        List<Purchase> list = new ArrayList<>();
        for (String product : paidProducts) list.add(new Purchase(product));
        return list;
    }

    public void startConnection(BillingClientStateListener listener) {
        // Always answers OK, unlike Play Billing, which can fail to connect or later disconnect.
        handler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> list = owned();
        // params is ignored: every id in paidProducts comes back whatever product type was asked
        // for.
        handler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), list));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.getSkusList()) list.add(new SkuDetails(sku));
        handler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), list));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSkuDetails().getSku();
        // No purchase screen is shown: the flow ends OK only for a product already in
        // paidProducts.
        handler.post(() -> {
            if (paidProducts.contains(sku)) {
                List<Purchase> list = new ArrayList<>();
                list.add(new Purchase(sku));
                listener.onPurchasesUpdated(result(BillingResponseCode.OK), list);
            } else {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return result(BillingResponseCode.OK);
    }
}
