/*
 * Lists the categories under which identity attributes are grouped.
 */
package com.apptimize;

/**
 * Category of an attribute kept by SessionIdentity; changes to VARIANT_COUNTS do not refresh the experiments.
 */
public enum Namespace {
    USER, USER_PROFILE, USER_SEGMENTS, USER_TARGETING, USER_HISTORY, SESSION, PROPERTIES, VARIANT_COUNTS
}
