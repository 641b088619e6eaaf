/*
 * Value holder for a decided experiment: the experiment's name and the flags of its winning
 * variant, set once in the constructor.
 */
package com.apptimize;

import java.util.List;

/** A test whose winner was chosen: everyone gets the winning variant's flags. */
public class WinnerInfo {
    private final String experimentName;
    private final List<Flags> flags;

    WinnerInfo(String experimentName, List<Flags> flags) {
        this.experimentName = experimentName;
        // The list is kept as passed in, so the caller's list and this one are the same object.
        this.flags = flags;
    }

    public String getExperimentName() {
        return experimentName;
    }

    /** The winning flags; null when the winner sets none. */
    public List<Flags> getFlags() {
        return flags;
    }
}
