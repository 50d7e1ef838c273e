/** Stand-in for Google Play billing behind anjlab android-inapp-billing-v3 (Play can't be reached here): only the members this app calls. */
package com.anjlab.android.iab.v3;

import java.util.Date;

/** A purchase the user owns. The stand-in processor never has one; a test may make one. */
public class TransactionDetails {
    public final String productId;
    public final String orderId;
    public final String purchaseToken;
    public final Date purchaseTime;

    public TransactionDetails(String productId, String orderId, String purchaseToken, Date purchaseTime) {
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
    }
}
