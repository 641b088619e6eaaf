/*
 * Constants a caller uses to tag a diagnostic report with its kind.
 */
package com.apptimize;

/** Kinds of diagnostic report that carry a payload (WorkQueue.report/submit). */
public enum UpdateReason {
    DEBUG_CERTIFICATE, CHECKSUM_MISMATCH, PROCESS_MISMATCH, A
}
