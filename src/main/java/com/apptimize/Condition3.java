package com.apptimize;

/** A test on a config-tree node through the filters it holds. */
public abstract class Condition3 {
    public abstract boolean matches(ViewMatcher node);
}
