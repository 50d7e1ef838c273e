/** Stand-in for Realm Java (io.realm, runs only on Android devices): only the members this app calls. */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Live query results: every read re-runs the query when a transaction was committed since the
 * last run. Listeners are called on the main looper after a commit that changed the rows or the
 * values of a row.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final Map<String, Object> conditions;
    private final String sortField;
    private final Sort sortOrder;
    private final List<OrderedRealmCollectionChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();
    private List<E> rows;
    private long rowsVersion = -1;
    /** Rows and their values as the listeners last saw them. */
    private List<E> seenRows;
    private List<List<Object>> seenValues;

    RealmResults(Realm realm, Class<E> clazz, Map<String, Object> conditions, String sortField, Sort sortOrder) {
        this.realm = realm;
        this.clazz = clazz;
        this.conditions = conditions;
        this.sortField = sortField;
        this.sortOrder = sortOrder;
    }

    private synchronized List<E> rows() {
        long version = realm.store.version();
        if (version != rowsVersion) {
            rows = realm.store.query(clazz, conditions, sortField, sortOrder);
            rowsVersion = version;
        }
        return rows;
    }

    /**
     * Reads here work from any thread and after the Realm is closed, unlike Realm, which throws
     * IllegalStateException in both cases.
     */
    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    public E first() {
        return get(0);
    }

    public boolean isValid() {
        return !realm.isClosed();
    }

    @Override
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(realm, clazz, conditions, fieldName, sortOrder);
    }

    /**
     * Listeners can be added on any thread in this stub, unlike Realm, which throws
     * IllegalStateException on a thread without a Looper.
     */
    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        synchronized (this) {
            if (listeners.isEmpty()) snapshot();
        }
        if (!listeners.contains(listener)) listeners.add(listener);
        realm.store.watch(this, true);
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        listeners.remove(listener);
        if (listeners.isEmpty()) realm.store.watch(this, false);
    }

    /** Runs on the main looper after each commit. */
    void notifyIfChanged() {
        if (listeners.isEmpty() || realm.isClosed()) return;
        OrderedCollectionChangeSet changeSet;
        synchronized (this) {
            List<E> oldRows = seenRows;
            List<List<Object>> oldValues = seenValues;
            snapshot();
            changeSet = diff(oldRows, oldValues, seenRows, seenValues);
        }
        if (changeSet == null) return;
        for (OrderedRealmCollectionChangeListener<RealmResults<E>> l : listeners) l.onChange(this, changeSet);
    }

    private void snapshot() {
        seenRows = new ArrayList<>(rows());
        seenValues = new ArrayList<>();
        for (E row : seenRows) seenValues.add(RealmStore.values(row));
    }

    /** Null when nothing changed. */
    private static <E> OrderedCollectionChangeSet diff(List<E> oldRows, List<List<Object>> oldValues, List<E> newRows, List<List<Object>> newValues) {
        Map<E, Integer> oldIndex = new IdentityHashMap<>();
        for (int i = 0; i < oldRows.size(); i++) oldIndex.put(oldRows.get(i), i);
        Map<E, Integer> newIndex = new IdentityHashMap<>();
        for (int i = 0; i < newRows.size(); i++) newIndex.put(newRows.get(i), i);

        List<Integer> deletions = new ArrayList<>();
        List<E> keptOld = new ArrayList<>();
        for (int i = 0; i < oldRows.size(); i++) {
            if (newIndex.containsKey(oldRows.get(i))) keptOld.add(oldRows.get(i));
            else deletions.add(i);
        }
        List<Integer> insertions = new ArrayList<>();
        List<Integer> changes = new ArrayList<>();
        List<E> keptNew = new ArrayList<>();
        for (int i = 0; i < newRows.size(); i++) {
            Integer was = oldIndex.get(newRows.get(i));
            if (was == null) {
                insertions.add(i);
            } else {
                keptNew.add(newRows.get(i));
                if (!oldValues.get(was).equals(newValues.get(i))) changes.add(i);
            }
        }
        boolean reordered = false;
        for (int i = 0; i < keptOld.size(); i++) {
            if (keptOld.get(i) != keptNew.get(i)) reordered = true;
        }
        if (reordered) {
            deletions.clear();
            for (int i = 0; i < oldRows.size(); i++) deletions.add(i);
            insertions.clear();
            for (int i = 0; i < newRows.size(); i++) insertions.add(i);
            changes.clear();
        }
        if (deletions.isEmpty() && insertions.isEmpty() && changes.isEmpty()) return null;
        return new OrderedCollectionChangeSet(toArray(deletions), toArray(insertions), toArray(changes));
    }

    private static int[] toArray(List<Integer> list) {
        int[] a = new int[list.size()];
        for (int i = 0; i < a.length; i++) a[i] = list.get(i);
        return a;
    }
}
