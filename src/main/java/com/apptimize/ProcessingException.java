/*
 * Checked exception that wraps the cause when a dashboard envelope cannot be processed.
 */
package com.apptimize;

/** A malformed dashboard envelope. */
public class ProcessingException extends Exception {
    ProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
