/*
 * Fills a shared AtomicReference with the customer user ID, after a kill-switch check and a
 * missing-SDK check. Its log messages come from a static string table that is decoded once, when
 * the class loads.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class ReadCustomerUserIdTask extends BaseTask {
    
    ReadCustomerUserIdTask(GetCustomerUserIdTask owner, AtomicReference returnValue) {
        this.owner = owner;
        this.returnValue = returnValue;
    }
    
    @Override
    public void run() {
        // When the kill switch reports, the result is set to an empty string and the SDK is not
        // consulted.
        if (Apptimize.killSwitch != null && Apptimize.killSwitch.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, strings[0])) {
            this.returnValue.set("");
            return;
        }
        if (Apptimize.sdk == null) {
            ApptimizeLogger.warning(Apptimize.TAG, strings[1]);
            // With no SDK, the reference is left as the caller set it.
            return;
        }
        this.returnValue.set(Apptimize.sdk.getCustomerUserId());
    }
    
    final AtomicReference returnValue;
    
    final GetCustomerUserIdTask owner;
    
    private static final String[] strings;
    
    static {
        // Each entry is decoded in place in its own char array.
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            // A zero-length entry skips the do-while loop, whose body would otherwise index
            // position 0 of an empty array.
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
                        key = 104;
                        break;
                    case 1:
                        key = 89;
                        break;
                    case 2:
                        key = 43;
                        break;
                    case 3:
                        key = 97;
                        break;
                    default:
                        key = 88;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            } while (position < chars.length);
            // Interning makes each decoded message a single shared instance.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
