/** Stand-in for Facebook Account Kit (shut down in 2020, not served here): only the members this app calls. */
package com.facebook.accountkit.ui;

/** The look of the Account Kit screens; the stand-in shows none. */
public class SkinManager {
    public enum Skin {
        CLASSIC
    }

    public SkinManager(Skin skin, int primaryColor) {
    }
}
