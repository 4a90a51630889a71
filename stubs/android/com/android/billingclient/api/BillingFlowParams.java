// A small stand-in for the Play Billing Library (1.x API), written for this project because the
// library is not served here. A billing service is not rebuilt: this one answers unpaid.
package com.android.billingclient.api;

public class BillingFlowParams {

    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /** The flow here ends with no purchase whatever is asked, so the SKU and type are not kept. */
    public static class Builder {
        private Builder() {
        }

        public Builder setSku(String sku) {
            return this;
        }

        public Builder setType(String skuType) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
