/*
 * A CollectorVisitor bound to an IdentityCollector, with no behavior of its own.
 */
package com.apptimize;

/** Walks a store through its filters to an IdentityCollector. */
class QueryEngine extends CollectorVisitor {
    QueryEngine(IdentityCollector collector) {
        super(collector);
    }
}
