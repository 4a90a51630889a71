// A small stand-in for the Play Billing Library (1.x API), written for this project because the
// library is not served here. A billing service is not rebuilt: this one answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    /** Response codes passed to the listeners. */
    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int ITEM_UNAVAILABLE = 4;
        int ERROR = 6;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** Purchases that tests recorded; the app and this stand-in never add to it. */
    private static final List<Purchase> recordedPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored here; the library needs it to reach the Play service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        // Succeeds at once on the calling thread; the library first binds to the Play service and
        // can report failure.
        listener.onBillingSetupFinished(BillingResponse.OK);
    }

    public void endConnection() {
    }

    /** Answers every SKU asked, each with no price. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            // The library leaves out SKUs the store does not know.
            details.add(new SkuDetails(sku));
        }
        listener.onSkuDetailsResponse(BillingResponse.OK, details);
    }

    /** The flow ends at once with no purchase, as if the user had cancelled it. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Unlike the library, no purchase screen is shown.
        purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
        return BillingResponse.OK;
    }

    /** Answers the purchases that tests recorded, whatever the type asked. */
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        List<Purchase> purchases;
        synchronized (recordedPurchases) {
            purchases = new ArrayList<>(recordedPurchases);
        }
        listener.onPurchaseHistoryResponse(BillingResponse.OK, purchases);
    }

    /** Test hook, to be called only from tests: records a purchase of the given SKU. */
    public static void recordPurchaseForTest(String sku) {
        synchronized (recordedPurchases) {
            recordedPurchases.add(new Purchase(sku));
        }
    }

    /** Test hook, to be called only from tests: forgets every recorded purchase. */
    public static void clearPurchasesForTest() {
        synchronized (recordedPurchases) {
            recordedPurchases.clear();
        }
    }
}
