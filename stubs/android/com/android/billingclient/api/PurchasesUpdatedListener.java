// A small stand-in for the Play Billing Library (1.x API), written for this project because the
// library is not served here. A billing service is not rebuilt: this one answers unpaid.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
