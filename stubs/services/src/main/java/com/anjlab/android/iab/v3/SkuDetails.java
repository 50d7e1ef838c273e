/** Stand-in for Google Play billing behind anjlab android-inapp-billing-v3 (Play can't be reached here): only the members this app calls. */
package com.anjlab.android.iab.v3;

/** A product's store listing. */
public class SkuDetails {
    public final String productId;
    public final String title;
    public final String currency;
    public final Double priceValue;
    public final String priceText;

    public SkuDetails(String productId, String title, String currency, Double priceValue, String priceText) {
        this.productId = productId;
        this.title = title;
        this.currency = currency;
        this.priceValue = priceValue;
        this.priceText = priceText;
    }
}
