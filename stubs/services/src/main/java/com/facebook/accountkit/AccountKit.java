/** Stand-in for Facebook Account Kit (shut down in 2020, not served here): only the members this app calls. */
package com.facebook.accountkit;

import android.os.Handler;
import android.os.Looper;

/**
 * The account verified by phone comes from settings: System properties accountkit.phone (the raw
 * phone number) and accountkit.id (defaults to "ak" + the phone's digits). Without a phone number
 * no account is logged in. Callbacks run on the main looper.
 */
public final class AccountKit {
    private AccountKit() {
    }

    public static void getCurrentAccount(final AccountKitCallback<Account> callback) {
        final String phone = System.getProperty("accountkit.phone");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (phone == null || phone.isEmpty()) {
                    callback.onError(new AccountKitError(AccountKitError.Type.LOGIN_INVALIDATED,
                            "No phone number has been verified"));
                } else {
                    String id = System.getProperty("accountkit.id", "ak" + phone.replaceAll("\\D", ""));
                    callback.onSuccess(new Account(id, new PhoneNumber(phone)));
                }
            }
        });
    }
}
