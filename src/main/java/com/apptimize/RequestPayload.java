/*
 * Builds a JSON object from a RequestContext at construction, putting the owner's provider result,
 * value and label under three decoded keys. Because it extends JSONObject, the instance itself
 * carries these fields.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class RequestPayload extends JSONObject {
    /**
     * Three decoded key names: slot 2 is the key for the provider result, slot 0 for the value and
     * slot 1 for the label.
     */
    private static final String[] strings;
    final RequestContext owner;

    static {
        String[] table = new String[3];
        String[] target = table;
        int slot = 0;
        String encoded = "";
        int stage = -1;
        // Passes run in stage order -1, 0 and 1, filling slots 0, 1 and 2; the last pass publishes
        // the table.
        decode: while (true) {
            int current = stage;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            if (length <= 1) {
                state = 0;
            } else {
                state = 1;
            }
            // A zero-length input goes straight to the length check, because the XOR step would
            // otherwise read past the end of the buffer.
            if (length == 0) state = 1;
            // The loop alternates one XOR step per character with a check of position against
            // length, and stores the interned result once every character is done.
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int offset = position;
                    while (true) {
                        char ch = work[offset];
                        int key;
                        // Each character is XORed with one of five keys chosen by its index modulo
                        // 5, so the key sequence repeats every five characters.
                        switch (position % 5) {
                            case 0:
                                key = 4;
                                break;
                            case 1:
                                key = 26;
                                break;
                            case 2:
                                key = 50;
                                break;
                            case 3:
                                key = 12;
                                break;
                            default:
                                key = 40;
                                break;
                        }
                        work[offset] = (char) (ch ^ key);
                        position++;
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        offset = limit;
                    }
                    state = 1;
                    continue;
                }
                if ((limit = limit) <= position) {
                    String value = new String(buffer).intern();
                    int end = limit;
                    switch (current) {
                        case 0:
                            target[slot] = value;
                            target = table;
                            slot = 2;
                            encoded = "";
                            stage = 1;
                            continue decode;
                        case 1:
                            target[slot] = value;
                            strings = table;
                            break decode;
                        default:
                            target[slot] = value;
                            target = table;
                            slot = 1;
                            encoded = "";
                            stage = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }
    }

    /**
     * Puts the provider result, then the value, then the label. provider.get is called once, here,
     * so later changes behind the provider are not reflected. A JSONException from put, such as
     * for a non-finite number, escapes the constructor.
     */
    RequestPayload(RequestContext owner) throws JSONException {
        super();
        this.owner = owner;
        int mode = BuildFlags.mode;
        this.put(RequestPayload.strings[2], this.owner.provider.get());
        this.put(RequestPayload.strings[0], this.owner.value);
        this.put(RequestPayload.strings[1], this.owner.label);
        if(mode == 0) {
            return;
        }

        boolean state = !BaseTask.state ? true : false;
        BaseTask.state = state;
    }
}
