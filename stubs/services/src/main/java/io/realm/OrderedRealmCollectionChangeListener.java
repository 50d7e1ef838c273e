/** Stand-in for Realm Java (io.realm, runs only on Android devices): only the members this app calls. */
package io.realm;

/** Called on the main looper after a committed transaction changed the collection. */
public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T t, OrderedCollectionChangeSet changeSet);
}
