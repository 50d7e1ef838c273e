/** Stand-in for Realm Java (io.realm, runs only on Android devices): the in-memory data behind one configuration. */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Rows are the model objects themselves, kept per class in insertion order and read by reflection
 * on their fields. One writer at a time holds the lock; every commit raises the version, which
 * live results compare to re-run their query, and wakes their listeners on the main looper.
 */
final class RealmStore {
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();

    final ReentrantLock lock = new ReentrantLock();
    /**
     * Rows are held only in this map and are lost when the process ends, unlike a default Realm
     * configuration, which keeps its data in a file on the device.
     */
    private final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    private final Set<RealmResults<?>> watched = Collections.newSetFromMap(new IdentityHashMap<RealmResults<?>, Boolean>());
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile long version;
    private boolean inTransaction;
    /** Rows and field values as they were when the transaction began, to roll back to. */
    private Map<Class<?>, List<RealmObject>> savedTables;
    private Map<RealmObject, List<Object>> savedValues;

    long version() {
        return version;
    }

    void begin() {
        lock.lock();
        if (inTransaction) {
            lock.unlock();
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        inTransaction = true;
        savedTables = new HashMap<>();
        savedValues = new IdentityHashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> e : tables.entrySet()) {
            savedTables.put(e.getKey(), new ArrayList<>(e.getValue()));
            for (RealmObject o : e.getValue()) savedValues.put(o, values(o));
        }
    }

    void commit() {
        inTransaction = false;
        savedTables = null;
        savedValues = null;
        version++;
        lock.unlock();
        // Listeners are always woken on the main looper here, whereas Realm delivers change
        // notifications on the looper thread where each listener was registered.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<RealmResults<?>> list;
                synchronized (watched) {
                    list = new ArrayList<>(watched);
                }
                for (RealmResults<?> results : list) results.notifyIfChanged();
            }
        });
    }

    void cancel() {
        for (List<RealmObject> rows : tables.values()) {
            for (RealmObject o : rows) o.store = null;
        }
        tables.clear();
        tables.putAll(savedTables);
        for (Map.Entry<RealmObject, List<Object>> e : savedValues.entrySet()) {
            setValues(e.getKey(), e.getValue());
            e.getKey().store = this;
        }
        inTransaction = false;
        savedTables = null;
        savedValues = null;
        lock.unlock();
    }

    /** Copies the object's values into the stored row with the same primary key, or into a new row. */
    void upsert(RealmObject object) {
        checkInTransaction();
        Class<?> clazz = object.getClass();
        List<RealmObject> rows = table(clazz);
        Field key = primaryKey(clazz);
        RealmObject row = null;
        if (key != null) {
            Object id = read(key, object);
            for (RealmObject r : rows) {
                if (Objects.equals(id, read(key, r))) {
                    row = r;
                    break;
                }
            }
        }
        if (row == object) return;
        if (row == null) {
            try {
                row = (RealmObject) clazz.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(clazz + " needs a public no-argument constructor", e);
            }
            row.store = this;
            rows.add(row);
        }
        setValues(row, values(object));
    }

    void delete(RealmObject object) {
        checkInTransaction();
        List<RealmObject> rows = table(object.getClass());
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) == object) {
                rows.remove(i);
                break;
            }
        }
        object.store = null;
    }

    /** Rows of the class that match every condition, in insertion order or sorted by one field. */
    <E extends RealmObject> List<E> query(Class<E> clazz, Map<String, Object> conditions, final String sortField, final Sort sortOrder) {
        lock.lock();
        try {
            List<E> result = new ArrayList<>();
            for (RealmObject row : table(clazz)) {
                boolean matches = true;
                for (Map.Entry<String, Object> c : conditions.entrySet()) {
                    Object value = read(field(clazz, c.getKey()), row);
                    if (value == null ? c.getValue() != null : !value.equals(c.getValue())) {
                        matches = false;
                        break;
                    }
                }
                // The stored row object itself goes into the result, so a caller can set its
                // fields outside a transaction unchecked, while Realm hands out managed objects
                // whose setters throw outside a write transaction.
                if (matches) result.add(clazz.cast(row));
            }
            if (sortField != null) {
                final Field f = field(clazz, sortField);
                Collections.sort(result, (a, b) -> {
                    @SuppressWarnings("unchecked") Comparable<Object> va = (Comparable<Object>) read(f, a);
                    Object vb = read(f, b);
                    int c = va == null ? (vb == null ? 0 : -1) : vb == null ? 1 : va.compareTo(vb);
                    return sortOrder == Sort.DESCENDING ? -c : c;
                });
            }
            return result;
        } finally {
            lock.unlock();
        }
    }

    void watch(RealmResults<?> results, boolean on) {
        synchronized (watched) {
            if (on) watched.add(results);
            else watched.remove(results);
        }
    }

    /** The values of all the model's own fields, in declaration order. */
    static List<Object> values(RealmObject object) {
        List<Object> values = new ArrayList<>();
        for (Field f : fields(object.getClass())) values.add(read(f, object));
        return values;
    }

    private static void setValues(RealmObject object, List<Object> values) {
        List<Field> fields = fields(object.getClass());
        try {
            for (int i = 0; i < fields.size(); i++) fields.get(i).set(object, values.get(i));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private void checkInTransaction() {
        if (!inTransaction || !lock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> rows = tables.get(clazz);
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(clazz, rows);
        }
        return rows;
    }

    private static synchronized List<Field> fields(Class<?> clazz) {
        List<Field> fields = FIELDS.get(clazz);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = clazz; c != RealmObject.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())) continue;
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
            FIELDS.put(clazz, fields);
        }
        return fields;
    }

    private static Field field(Class<?> clazz, String name) {
        for (Field f : fields(clazz)) {
            if (f.getName().equals(name)) return f;
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getSimpleName());
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field f : fields(clazz)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        }
        return null;
    }

    private static Object read(Field f, Object object) {
        try {
            return f.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
