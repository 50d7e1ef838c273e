/** Stand-in for the Facebook Android SDK 4.x login (not served here; Facebook can't be asked): only the members this app calls. */
package com.facebook;

/** Why a graph request failed. */
public final class FacebookRequestError {
    private final FacebookException exception;

    FacebookRequestError(String message) {
        this.exception = new FacebookException(message);
    }

    public FacebookException getException() {
        return exception;
    }
}
