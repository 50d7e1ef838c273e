/** Stand-in for Google Play billing behind anjlab android-inapp-billing-v3 (Play can't be reached here): only the members this app calls. */
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * A billing service on which the user has paid for nothing: it owns no purchases, lists every
 * product at the price of the setting billing.price (System property, default "$19.99"; currency
 * from billing.currency, default "USD"), and a subscribe ends as if the user backed out of the
 * payment sheet (onBillingError with BILLING_RESPONSE_RESULT_USER_CANCELED). Handler calls run on
 * the main looper.
 */
public class BillingProcessor {
    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final IBillingHandler handler;
    private volatile boolean initialized;

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.handler = handler;
        initialize();
    }

    public static boolean isIabServiceAvailable(Context context) {
        return true;
    }

    public void initialize() {
        if (initialized) return;
        initialized = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (initialized && handler != null) handler.onBillingInitialized();
            }
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isSubscriptionUpdateSupported() {
        return true;
    }

    /** Starts a purchase that the user does not pay for. */
    public boolean subscribe(Activity activity, String productId) {
        if (!initialized) return false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (handler != null) handler.onBillingError(Constants.BILLING_RESPONSE_RESULT_USER_CANCELED, null);
            }
        });
        return true;
    }

    public boolean loadOwnedPurchasesFromGoogle() {
        return initialized;
    }

    public TransactionDetails getSubscriptionTransactionDetails(String productId) {
        return null;
    }

    public SkuDetails getSubscriptionListingDetails(String productId) {
        if (!initialized) return null;
        String priceText = System.getProperty("billing.price", "$19.99");
        String digits = priceText.replaceAll("[^0-9.]", "");
        Double priceValue = digits.isEmpty() ? 0.0 : Double.valueOf(digits);
        return new SkuDetails(productId, productId, System.getProperty("billing.currency", "USD"), priceValue, priceText);
    }

    /** No purchase screen is ever opened, so no result belongs to this processor. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void release() {
        initialized = false;
    }
}
