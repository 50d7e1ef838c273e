/** Stand-in for the Facebook Android SDK 4.x login (not served here; Facebook can't be asked): only the members this app calls. */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
