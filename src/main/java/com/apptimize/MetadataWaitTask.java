/*
 * Bounds how long the primary process waits for metadata to be applied, then logs the outcome.
 * Only the primary process waits: it reads the timeout from the owner's options, clamps it, and
 * waits on Apptimize.metadataApplied for at most that long. Other processes go straight to the
 * final check. controlFlag, read once at the start, decides whether some log lines and the later
 * checks run. All log texts come from the table the static block builds.
 */
package com.apptimize;

import java.util.concurrent.TimeUnit;

class MetadataWaitTask extends BaseTask {
    
    MetadataWaitTask(WaitForMetadataTask owner) {
        this.owner = owner;
    }
    
    @Override
    public void run() {
        // Read once, so the whole run follows one value even if Apptimize.controlFlag changes
        // meanwhile.
        int controlFlag = Apptimize.controlFlag;

        if (Apptimize.env.getTracker().isPrimary()) {
            waitForMetadata:
            try {
                Long timeout = this.owner.options.getUpdateMetaDataTimeout();
                if (timeout != null) {
                    // Values outside 1 to 5000 ms become 5000: for example, 0 or 7000 gives 5000,
                    // while 200 stays 200. A null timeout skips the wait entirely.
                    if (timeout <= 0L || timeout > 5000L) {
                        ApptimizeLogger.debug(Apptimize.TAG, strings[4] + timeout + strings[6] + 5000L + "");
                        timeout = 5000L;
                    }

                    ApptimizeLogger.info(Apptimize.TAG, strings[0] + timeout + strings[2] + System.currentTimeMillis());
                    // Blocks this thread for up to timeout milliseconds.
                    Apptimize.metadataApplied.await(timeout, TimeUnit.MILLISECONDS);
                    ApptimizeLogger.info(Apptimize.TAG, strings[5] + System.currentTimeMillis());
                    if (controlFlag == 0) {
                        // With controlFlag 0 the labelled break leaves the try block and skips the
                        // info log below it; with a null timeout that log is always reached.
                        break waitForMetadata;
                    }
                }

                ApptimizeLogger.info(Apptimize.TAG, strings[7]);
            } catch (InterruptedException e) {
                // Sets the interrupt flag again, since the wait cleared it when it threw, so later
                // code on this thread still sees the interrupt.
                Thread.currentThread().interrupt();
                ApptimizeLogger.error(Apptimize.TAG, strings[1], e);
            }

            // A count of zero or less means the metadata arrived in time: the task returns without
            // a warning.
            if (Apptimize.metadataApplied.getCount() <= 0L) {
                return;
            }

            // Warns with the message of the owner's reason, since the metadata is still not
            // applied.
            ApptimizeLogger.warning(Apptimize.TAG, this.owner.reason.getMessage());
            if (controlFlag == 0) {
                return;
            }
        }

        // Reads the timeout again, unclamped; only its null check matters here.
        if (this.owner.options.getUpdateMetaDataTimeout() == null || Apptimize.metadataApplied.getCount() <= 0L) {
            return;
        }

        // Reached only when a timeout is set, the metadata is still not applied, and either this
        // is not the primary process or controlFlag is nonzero.
        ApptimizeLogger.verbose(Apptimize.TAG, strings[3]);
    }
    
    final WaitForMetadataTask owner;
    
    private static final String[] strings;
    
    static {
        String[] encoded = {"", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            // do-while runs its body at least once, so without this check an entry with no
            // characters would index position 0 of an empty array.
            if (chars.length == 0) {
                decoded[index] = "";
                continue;
            }
            int position = 0;
            // XOR every character with a key that repeats every five positions
            do {
                int key;
                // The key is chosen by position modulo 5, so positions 0, 5 and 10 share one key
                // and, for example, position 8 uses the case 3 key.
                switch (position % 5) {
                    case 0:
                        key = 104;
                        break;
                    case 1:
                        key = 5;
                        break;
                    case 2:
                        key = 17;
                        break;
                    case 3:
                        key = 112;
                        break;
                    default:
                        key = 20;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            } while (position < chars.length);
            // intern returns the shared pooled instance of equal text.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
