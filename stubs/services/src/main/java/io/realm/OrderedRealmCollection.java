/** Stand-in for Realm Java (io.realm, runs only on Android devices): only the members this app calls. */
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E extends RealmObject> extends List<E> {
    /** A new live result of the same query, sorted by the field. */
    RealmResults<E> sort(String fieldName, Sort sortOrder);
}
