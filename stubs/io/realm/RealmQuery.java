/* Stand-in for Realm (io.realm): a query over the stored objects of one class. See Realm. */
package io.realm;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class RealmQuery<E> {
    private final List<E> objects;
    private Predicate<E> before = object -> false; // what or() closed
    private Predicate<E> group = object -> true; // the conditions since

    RealmQuery(List<E> objects) {
        this.objects = objects;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return condition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return condition(fieldName, value);
    }

    public RealmQuery<E> or() {
        before = before.or(group);
        group = object -> true;
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(objects.stream().filter(before.or(group)).collect(Collectors.toList()));
    }

    public E findFirst() {
        RealmResults<E> found = findAll();
        return found.isEmpty() ? null : found.get(0);
    }

    private RealmQuery<E> condition(String fieldName, Object value) {
        // Looks up only fields declared on the class itself, unlike Realm, which also accepts
        // dotted paths through linked objects.
        group = group.and(object -> Objects.equals(RealmResults.value(object, fieldName), value));
        return this;
    }
}
