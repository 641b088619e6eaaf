/*
 * Starts an upload of stored results when run, unless a kill switch is active or no SDK instance
 * exists yet. The log messages it uses are kept encoded in a table and turned into text once, when
 * the class loads, before any run can happen. The task also keeps a reference to the send task
 * that owns it.
 */
package com.apptimize;

class UploadResultsTask extends BaseTask {
    
    UploadResultsTask(SendResultsTask owner) {
        this.owner = owner;
    }
    
    @Override
    public void run() {
        // The kill switch is checked first: when it exists and its log call returns true, the task
        // stops before it reaches the SDK check.
        if (Apptimize.killSwitch != null && Apptimize.killSwitch.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, strings[1])) {
            return;
        }
        // Without an SDK instance there is no experiment manager to call, so the task only logs a
        // warning and returns.
        if (Apptimize.sdk == null) {
            ApptimizeLogger.warning(Apptimize.TAG, strings[0]);
            return;
        }
        // The upload itself is done by the experiment manager; this task only routes the request
        // to it.
        Apptimize.sdk.getExperimentManager().uploadResults();
    }
    
    final SendResultsTask owner;
    
    private static final String[] strings;
    
    static {
        // Each entry is decoded into a separate array, and strings is assigned only after every
        // entry is done.
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            // The do-while below always touches chars[0], so an empty entry has to be handled
            // before the loop is entered.
            if (chars.length == 0) {
                decoded[index] = "";
                continue;
            }
            int position = 0;
            // XOR every character with a key that repeats every five positions
            do {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 105;
                        break;
                    case 1:
                        key = 23;
                        break;
                    case 2:
                        key = 35;
                        break;
                    case 3:
                        key = 3;
                        break;
                    default:
                        key = 1;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            } while (position < chars.length);
            // Interned so that equal decoded texts share one String instance.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
