/*
 * Wraps the Play Billing client for one-time in-app products on behalf of an Activity. The
 * constructor opens the billing connection at once, and the result arrives through
 * ConnectionInterface.connectionChange. After that the caller may query product details, launch a
 * purchase or restore purchase history. Purchase results come back through onPurchasesUpdated,
 * which this class receives as the client's listener and forwards to the same interface.
 * closeConnection ends the client for good.
 */
package com.alnovel.omgsys.util;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.alnovel.omgsys.model.CategoryItem;

import java.util.List;

public class PurchaseOperationHandler implements PurchasesUpdatedListener {

    Activity activity;
    private BillingClient mBillingClient;

    /**
     * Becomes true only when setup succeeds, and nothing here sets it back to false, so
     * connectionChange is what reports disconnects.
     */
    public Boolean isConnected = false;
    public ConnectionInterface connectionInterface;

    /**
     * The connection starts immediately, so callers should wait for connectionChange(true) before
     * calling the query or purchase methods.
     */
    public PurchaseOperationHandler(Activity activity, ConnectionInterface connectionInterface) {
        this.activity = activity;
        this.connectionInterface = connectionInterface;


        init();
    }
    public interface ConnectionInterface {
        void connectionChange(boolean isConnected);

        void purchasedSuccess(Purchase purchase);

        void onPurchaseUpdated(int responseCode, List<Purchase> purchases);

        void skuDetailRecieved(int responseCode, List<SkuDetails> skuDetailsList);

    }

    /**
     * Registers this object as the purchases listener and connects asynchronously. If building or
     * connecting throws, the stack trace is printed and mBillingClient may stay null.
     */
    private void init() {
        try {
            mBillingClient = BillingClient.newBuilder(activity).setListener(this).build();
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(int billingResponseCode) {

                    if (billingResponseCode == BillingClient.BillingResponse.OK) {
                        isConnected = true;
                        connectionInterface.connectionChange(true);
                    } else {
                        connectionInterface.connectionChange(false);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    connectionInterface.connectionChange(false);

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries INAPP details for the given product IDs and passes the raw response code and list to
     * skuDetailRecieved.
     */
    public void getSkuItemDetails(List<String> skulist) {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skulist).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                            for (SkuDetails skuDetails : skuDetailsList) {

                                String sku = skuDetails.getSku();
                                String price = skuDetails.getPrice();
                                if ("premium_upgrade".equals(sku)) {

                                }
                            }
                        }

                        // Forwarded whatever the response code, so the listener may receive an
                        // error code with a null list.
                        connectionInterface.skuDetailRecieved(responseCode, skuDetailsList);

                    }
                });
    }

    /**
     * A null ID is ignored. The outcome of the purchase flow arrives later in onPurchasesUpdated,
     * not through this method.
     */
    public void startPurchase(String skuItem) {
        if (skuItem == null) return;
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSku(skuItem)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        int responseCode = mBillingClient.launchBillingFlow(activity, flowParams);


    }

    /**
     * On OK, each purchase is handled and reported alone, and then the whole batch is reported
     * once. For example, two purchases give two purchasedSuccess calls followed by one
     * onPurchaseUpdated(OK, list). Errors skip the loop and still reach onPurchaseUpdated.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode == BillingClient.BillingResponse.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {

                handlePurchase(purchase);
                connectionInterface.purchasedSuccess(purchase);
            }
        }
        connectionInterface.onPurchaseUpdated(responseCode,purchases);

    }


    public void handlePurchase(Purchase purchase) {


    }

    /**
     * Nulls the client after ending it, so any later call on this handler dereferences null, and a
     * new handler is needed to reconnect.
     */
    public void closeConnection() {

        mBillingClient.endConnection();
        mBillingClient = null;
    }

    /**
     * Replays the INAPP purchase history and marks each owned product ID through
     * CategoryItem.Companion.setItemPurchased. A non-OK response or a null list marks nothing and
     * sends no callback, and null entries or IDs are skipped.
     */
    public void getPurchasedDetails(Context mContext) {
        mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList) {
                if (responseCode == BillingClient.BillingResponse.OK
                        && purchasesList != null) {

                    for (Purchase purchase : purchasesList) {
                        if (purchase != null && purchase.getSku() != null) {
                            CategoryItem.Companion.setItemPurchased(mContext, purchase.getSku());
                        }
                    }


                }
            }
        });
    }
}
