// Stand-in for the billing library (3.x form) with no store behind it: see BillingClient.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {

    List<String> skusList;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams mParams = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList) {
            mParams.skusList = skusList;
            return this;
        }

        /** Only INAPP products exist in this store. */
        public Builder setType(String skuType) {
            return this;
        }

        public SkuDetailsParams build() {
            return mParams;
        }
    }
}
