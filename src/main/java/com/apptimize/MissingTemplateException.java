/*
 * Checked exception raised while building a condition value when a template or a value is absent.
 */
package com.apptimize;

/** A template a condition value is built from, or a value it needs, is missing. */
class MissingTemplateException extends Exception {
    MissingTemplateException(String message) {
        super(message);
    }
}
