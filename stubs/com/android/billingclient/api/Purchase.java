// Stand-in for Google Play Billing: a purchase of one product.
package com.android.billingclient.api;

import java.util.ArrayList;

public class Purchase {
    private final ArrayList<String> skus = new ArrayList<>();

    Purchase(String sku) {
        skus.add(sku);
    }

    public ArrayList<String> getSkus() {
        return skus;
    }
}
