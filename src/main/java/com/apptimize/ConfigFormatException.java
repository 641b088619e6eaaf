package com.apptimize;

/** A malformed persisted config. */
public class ConfigFormatException extends Exception {
}
