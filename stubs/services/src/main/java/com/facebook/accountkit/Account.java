/** Stand-in for Facebook Account Kit (shut down in 2020, not served here): only the members this app calls. */
package com.facebook.accountkit;

/** The signed-in Account Kit user. */
public final class Account {
    private final String id;
    private final PhoneNumber phoneNumber;

    Account(String id, PhoneNumber phoneNumber) {
        this.id = id;
        this.phoneNumber = phoneNumber;
    }

    public String getId() {
        return id;
    }

    public PhoneNumber getPhoneNumber() {
        return phoneNumber;
    }
}
