/** Stand-in for the Facebook Android SDK 4.x login (not served here; Facebook can't be asked): only the members this app calls. */
package com.facebook;

/** The token of the signed-in Facebook user, kept in memory for the process. */
public final class AccessToken {
    private static AccessToken currentAccessToken;

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }
}
