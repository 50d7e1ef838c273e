/** Stand-in for Realm Java (io.realm, runs only on Android devices): only the members this app calls. */
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
