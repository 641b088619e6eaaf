/*
 * Builds a HashMap that starts with two entries, an error code and its details, stored under keys
 * from a static table. It also keeps both values and the WorkQueue it was built for as final
 * fields. Extra entries can still be added later through the ordinary map methods.
 */
package com.apptimize;

import java.util.HashMap;

class ErrorMap extends HashMap<String, Object> {
    final String errorCode;
    final String details;
    final WorkQueue outer;
    /**
     * Entry 1 keys the error code and entry 0 keys the details in the constructor.
     */
    private static final String[] keys;
    
    // Decodes the XOR-obfuscated key table.
    static {
        final String[] encoded = { "", "" };
        keys = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            final char[] charArray = encoded[index].toCharArray();
            for (int i = 0; i < charArray.length; i++) {
                final int key;
                switch (i % 5) {
                    case 0: {
                        key = 78;
                        break;
                    }
                    case 1: {
                        key = 50;
                        break;
                    }
                    case 2: {
                        key = 64;
                        break;
                    }
                    case 3: {
                        key = 15;
                        break;
                    }
                    default: {
                        key = 52;
                        break;
                    }
                }
                charArray[i] = (char)(charArray[i] ^ key);
            }
            keys[index] = new String(charArray).intern();
        }
    }
    
    /**
     * Fields are assigned before the puts, so the map values always equal the error code and
     * details fields.
     */
    ErrorMap(final WorkQueue outer, final String errorCode, final String details) {
        super();
        final boolean enabled = ApptimizeLogger.enabled;
        this.outer = outer;
        this.errorCode = errorCode;
        this.details = details;
        this.put(ErrorMap.keys[1], this.errorCode);
        this.put(ErrorMap.keys[0], this.details);
        if (BaseTask.flowFlag) {
            ApptimizeLogger.enabled = !enabled;
        }
    }
}
