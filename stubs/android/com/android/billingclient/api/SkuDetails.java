// A small stand-in for the Play Billing Library (1.x API), written for this project because the
// library is not served here. A billing service is not rebuilt: this one answers unpaid.
package com.android.billingclient.api;

public class SkuDetails {

    /** The price text of every SKU: none can be bought here. */
    static final String NO_PRICE = "unavailable";

    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        // The library gives the store's formatted price.
        return NO_PRICE;
    }
}
