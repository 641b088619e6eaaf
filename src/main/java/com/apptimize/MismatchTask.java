/*
 * Builds a PROCESS_MISMATCH report from the current process name, the key, the method with its
 * arguments and both checksums; run sends it through the hub's config.
 */
package com.apptimize;

import java.util.Arrays;

/** Reports that a change another process sent left the main process's copy with another checksum than the sender's. */
class MismatchTask extends BaseTask {
    private final ProcessMessageHub hub;
    private final String key;
    private final String method;
    private final Object[] args;
    private final long expected;
    private final long actual;

    MismatchTask(ProcessMessageHub hub, String key, String method, Object[] args, long expected, long actual) {
        this.hub = hub;
        this.key = key;
        this.method = method;
        this.args = args;
        this.expected = expected;
        this.actual = actual;
    }

    @Override
    public void run() {
        // The message reads like "proc: key method[1, 2] 10 != 12"; Arrays.toString gives "null"
        // for a null argument array.
        hub.config.report(UpdateReason.PROCESS_MISMATCH, AppDeviceUtils.getCurrentProcessName(hub.context) + ": " + key
                + " " + method + Arrays.toString(args) + " " + expected + " != " + actual);
    }
}
