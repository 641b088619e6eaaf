/*
 * A checked exception carrying a message and the underlying cause.
 */
package com.apptimize;

/** A view property or a payload value could not be read or converted. */
class FetchException extends Exception {
    FetchException(String message, Throwable cause) {
        super(message, cause);
    }
}
