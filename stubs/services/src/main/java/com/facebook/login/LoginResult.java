/** Stand-in for the Facebook Android SDK 4.x login (not served here; Facebook can't be asked): only the members this app calls. */
package com.facebook.login;

/** The outcome of a successful login; the app reads the token from AccessToken.getCurrentAccessToken(). */
public class LoginResult {
    LoginResult() {
    }
}
