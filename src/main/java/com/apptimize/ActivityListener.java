package com.apptimize;

/** Work to run against the current activity; its tag names it in traces. */
abstract class ActivityListener implements ActivityListener2 {
    String getTag() {
        return getClass().getSimpleName();
    }
}
