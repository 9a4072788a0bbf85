/* Stand-in for Realm (io.realm): the order that RealmResults.sort takes. See Realm. */
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
