package com.apptimize;

/** A Rules2 seed part of unknown kind. */
public class ConditionException extends Exception {
    ConditionException(String message) {
        super(message);
    }
}
