/** Stand-in for Realm Java (io.realm, runs only on Android devices): only the members this app calls. */
package io.realm;

/** Base of the app's model classes. An object read from a Realm is the stored row itself. */
public abstract class RealmObject {
    /** The store holding this object, or null while it is unmanaged or after it was deleted. */
    transient RealmStore store;

    /** Removes this row from its Realm; must run inside a transaction. */
    public final void deleteFromRealm() {
        if (store == null) throw new IllegalStateException("Object is not managed by Realm or was deleted.");
        store.delete(this);
    }
}
