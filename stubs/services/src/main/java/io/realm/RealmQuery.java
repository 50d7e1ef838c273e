/** Stand-in for Realm Java (io.realm, runs only on Android devices): only the members this app calls. */
package io.realm;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Equality conditions on fields, combined with AND, and an optional sort on one field. */
public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final Map<String, Object> conditions = new LinkedHashMap<>();
    private String sortField;
    private Sort sortOrder = Sort.ASCENDING;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        conditions.put(fieldName, value);
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        conditions.put(fieldName, value);
        return this;
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        this.sortField = fieldName;
        this.sortOrder = sortOrder;
        return this;
    }

    /** Live results: they follow every committed change of the data. */
    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, clazz, new LinkedHashMap<>(conditions), sortField, sortOrder);
    }

    public E findFirst() {
        List<E> rows = realm.store.query(clazz, conditions, sortField, sortOrder);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
