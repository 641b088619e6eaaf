/*
 * Pairs a variant with the details of the variable it came from; details is visible only within
 * the package.
 */
package com.apptimize;

/** The variant built from a config variable, with the variable's details. */
public class VariantResult {
    public final AbVariant variant;
    final Object details;

    VariantResult(AbVariant variant, Object details) {
        this.variant = variant;
        this.details = details;
    }
}
