/*
 * Visitor that looks for the AbVariant whose id equals variantId and places it in the shared
 * AtomicReference.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class VariantVisitor extends Visitor
{
    final VariantStore store;
    final long variantId;
    /**
     * Shared with the caller, which reads the match from it after the visit.
     */
    final AtomicReference found;

    VariantVisitor(VariantStore store, long variantId, AtomicReference found)
    {
        this.store = store;
        this.variantId = variantId;
        this.found = found;
    }

    @Override
    public boolean visit(AbVariant variant)
    {
        // Ids are primitive longs, so == compares their values. On a match the variant is stored
        // and true is returned, and any other variant returns false and leaves found as it was.
        if (variant.getId() == variantId)
        {
            found.set(variant);
            return true;
        }

        return false;
    }
}
