/*
 * A one-method source of the EvaluationContext that targeting is checked against.
 */
package com.apptimize;

/**
 * Supplies the current evaluation context (the attributes and state the targeting rules read).
 */
interface StateProvider {
    EvaluationContext getContext();
}
