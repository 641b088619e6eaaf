/*
 * Logs a debug message behind a fixed prefix. It then gathers test info for the enrolled test ids
 * and sends the ids, together with that info, to the manager's event sink.
 */
package com.apptimize;

import java.util.LinkedList;
import java.util.List;

class LogAndForwardTask extends BaseTask {
    final ExperimentManager experimentManager;
    final String debugMessage;

    LogAndForwardTask(ExperimentManager experimentManager, String debugMessage) {
        this.experimentManager = experimentManager;
        this.debugMessage = debugMessage;
    }

    @Override
    public void run() {
        int safety = Strings.safety;
        // The loop body runs exactly once; it ends with an unconditional break.
        while (true) {
            ApptimizeLogger.debug(ExperimentManager.TAG, prefix + debugMessage);
            // Entries are added in the order that getEnrolledIds returns the ids.
            List<EventRecord> testInfoList = new LinkedList();
            for (long apptimizeTestId : experimentManager.getEnrolledIds()) {
                testInfoList.add(experimentManager.getTestInfo(apptimizeTestId));
                // With a nonzero Strings.safety, only the first id's info is added.
                if (safety != 0) break;
            }
            // getEnrolledIds is called a second time here, so the ids sent come from a fresh read
            // and not from the ids iterated above.
            experimentManager.eventSink.sendRecords(experimentManager.getEnrolledIds(), testInfoList);
            break;
        }
    }
    /**
     * Built once at class load: each character is XOR-ed with one of five masks, chosen by its
     * index modulo 5.
     */
    private static final String prefix;
    static {
        String key = "";

        char[] chars = key.toCharArray();

        for (int i = 0, l = chars.length; i < l; i++)
        {
            switch (i % 5) {
                case 0:
                    chars[i] = (char) (chars[i] ^ 0x11);
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ 0x9);
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ 0x4f);
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ 0x56);
                    break;
                default:
                    chars[i] = (char) (chars[i] ^ 0x5);
                    break;
            }

        }
        prefix = new String(chars).intern();
    }
}
