/*
 * A checked exception that carries only a message, for state that cannot be read.
 */
package com.apptimize;

/** Malformed persisted or replicated state. */
public class InvalidStateException extends Exception {
    InvalidStateException(String message) {
        super(message);
    }
}
