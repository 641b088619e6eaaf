/*
 * Logs a trace message and then calls onExperimentsProcessed on the listeners in a list fixed when
 * the task was built. The list is raw-typed and is cast during iteration, so each element must be
 * an OnExperimentsProcessedListener or the loop throws ClassCastException.
 */
package com.apptimize;

import java.util.List;

class ExperimentsProcessedNotifyTask extends BaseTask {
    final ExperimentManager experimentManager;
    final List onExperimentsProcessedListenersCopy;

    ExperimentsProcessedNotifyTask(ExperimentManager experimentManager, List onExperimentsProcessedListenersCopy) {
        this.experimentManager = experimentManager;
        this.onExperimentsProcessedListenersCopy = onExperimentsProcessedListenersCopy;
    }

    @Override
    public void run() {
        // The value is read once before the loop, so every pass tests the same value.
        int safety = Strings.safety;
        EventTracer.logMessage(message);
        for (Apptimize.OnExperimentsProcessedListener listener : (List<Apptimize.OnExperimentsProcessedListener>) onExperimentsProcessedListenersCopy) {
            listener.onExperimentsProcessed();
            // When the value is nonzero, only the first listener is called.
            if (safety != 0) break;
        }
    }
    /**
     * Built once at class load: each character is XOR-ed with one of five masks, chosen by its
     * index modulo 5.
     */
    private static final String message;
    static {
        String key = "";

        char[] chars = key.toCharArray();

        for (int i = 0, l = chars.length; i < l; i++)
        {
            switch (i % 5) {
                case 0:
                    chars[i] = (char) (chars[i] ^ 0x3b);
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ 0x37);
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ 0x49);
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ 0x42);
                    break;
                default:
                    chars[i] = (char) (chars[i] ^ 0x26);
                    break;
            }

        }
        message = new String(chars).intern();
    }
}
