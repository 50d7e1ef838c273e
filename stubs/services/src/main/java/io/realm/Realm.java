/** Stand-in for Realm Java (io.realm, runs only on Android devices): only the members this app calls. */
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * An in-memory Realm: each configuration name has one store shared by all its instances for the
 * life of the process. Writes happen in executeTransaction; results and listeners see them after
 * the commit.
 */
public class Realm implements Closeable {
    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static RealmConfiguration defaultConfiguration;

    final RealmStore store;
    private volatile boolean closed;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmStore store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        if (defaultConfiguration == null) defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        RealmStore store = STORES.get(defaultConfiguration.name);
        if (store == null) {
            store = new RealmStore();
            STORES.put(defaultConfiguration.name, store);
        }
        return new Realm(store);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /** Runs the transaction and commits it; if it throws, every change it made is rolled back. */
    public void executeTransaction(Transaction transaction) {
        store.begin();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            store.cancel();
            throw e;
        }
        store.commit();
    }

    /** Stores a copy of the object, replacing the row with the same primary key. */
    public void insertOrUpdate(RealmObject object) {
        store.upsert(object);
    }

    public void insertOrUpdate(Collection<? extends RealmObject> objects) {
        for (RealmObject o : objects) store.upsert(o);
    }

    boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
