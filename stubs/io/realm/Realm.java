/*
 * Stand-in for Realm (io.realm), whose native engine the JVM cannot load: the objects stay in memory for as
 * long as the app process (from Realm.init). Only the members that the project calls, used as with Realm.
 */
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    private static Map<Class<?>, List<RealmObject>> store;

    public interface Transaction {
        void execute(Realm realm);
    }

    public static void init(Context context) {
        store = new HashMap<>();
    }

    public static Realm getDefaultInstance() {
        if (store == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm();
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(new ArrayList<>((List<E>) store.getOrDefault(clazz, new ArrayList<>())));
    }

    public void executeTransaction(Transaction transaction) {
        transaction.execute(this);
    }

    /**
     * Stores the object itself without checking for a transaction, unlike Realm, which requires
     * one and returns a managed copy.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        store.computeIfAbsent(object.getClass(), c -> new ArrayList<>()).add(object);
        return object;
    }

    public <E extends RealmObject> E copyFromRealm(E object) {
        return object;
    }

    public void close() {
    }
}
