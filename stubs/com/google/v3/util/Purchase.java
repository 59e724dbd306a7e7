// Stand-in for the in-app billing helper's Purchase (com.google.v3.util): an owned product.
package com.google.v3.util;

/**
 * Takes the sku and payload directly in this stub, where the helper's Purchase parses them from
 * the purchase JSON and also keeps its signature.
 */
public class Purchase {

    String mItemType;
    private final String sku;
    private final String developerPayload;

    Purchase(String itemType, String sku, String developerPayload) {
        mItemType = itemType;
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + mItemType + "): sku " + sku;
    }
}
