/** Stand-in for Facebook Account Kit (shut down in 2020, not served here): only the members this app calls. */
package com.facebook.accountkit;

public interface AccountKitCallback<RESULT> {
    void onSuccess(RESULT result);

    void onError(AccountKitError error);
}
