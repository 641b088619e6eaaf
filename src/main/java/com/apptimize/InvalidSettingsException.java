/*
 * A checked exception that carries only a message, for settings that fail at setup.
 */
package com.apptimize;

/** Invalid SDK settings (Properties) found at setup. */
class InvalidSettingsException extends Exception {
    InvalidSettingsException(String message) {
        super(message);
    }
}
