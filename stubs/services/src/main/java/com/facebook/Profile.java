/** Stand-in for the Facebook Android SDK 4.x login (not served here; Facebook can't be asked): only the members this app calls. */
package com.facebook;

/** The signed-in user's cached profile, kept in memory for the process. */
public final class Profile {
    private static Profile currentProfile;

    public static synchronized void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }
}
