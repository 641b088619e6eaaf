/*
 * Declares the base class of a code-block test, whose subclass adds one method for each configured
 * variant.
 */
package com.apptimize;

/**
 * A code-block test: baseline() is the original code; each variant is a public no-argument method of the subclass,
 * named as the test's variant in the config, that throws no checked exception.
 */
public abstract class ApptimizeTest {
    public abstract void baseline();
}
