/*
 * Binds one user's identity to a collecting visitor, so a store walk can work out the user's
 * bucket in each rules node. The key and the customer id stay fixed for the whole traversal, and
 * bucketOf hands both to the node, which does the hashing.
 */
package com.apptimize;

/** Walks a store through its filters to the visitor, for one user: the keys that place the user in a bucket. */
class TraversalEngine extends CollectorVisitor {
    private final String key;
    private final String userId;

    /** key: the user's hex id; userId: the customer's id for the user, hashed in its place when set. */
    TraversalEngine(String key, String userId, Visitor visitor) {
        super(visitor);
        this.key = key;
        this.userId = userId;
    }

    /** The user's bucket in a RulesNode (null when it has no seeds or the key does not fit). */
    Integer bucketOf(RulesNode rules) {
        return rules.computeHash(key, userId);
    }
}
