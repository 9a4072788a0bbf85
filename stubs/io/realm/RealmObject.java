/* Stand-in for Realm (io.realm): the base class of the stored models. See Realm. */
package io.realm;

/**
 * Empty here, unlike Realm's, which has methods like isValid.
 */
public abstract class RealmObject {
}
