/** Stand-in for the Facebook Android SDK 4.x login (not served here; Facebook can't be asked): only the members this app calls. */
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

/** Hands activity results on to the SDK callbacks registered with it. */
public interface CallbackManager {
    /** True when the result belonged to a registered callback. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
