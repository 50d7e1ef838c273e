/** Stand-in for Google Play billing behind anjlab android-inapp-billing-v3 (Play can't be reached here): only the members this app calls. */
package com.anjlab.android.iab.v3;

public class Constants {
    /** Billing response code for a purchase the user did not complete. */
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
}
