/*
 * Checked exception holding only a message; callers must catch or declare it.
 */
package com.apptimize;

/** A RulesNode seed part of unknown kind. */
public class ConditionException extends Exception {
    ConditionException(String message) {
        super(message);
    }
}
