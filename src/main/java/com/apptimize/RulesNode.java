/*
 * Holds one parsed node: its seed parts, targeting and rule conditions, and child actions, and can
 * write them back to JSON. computeHash feeds each seed part's own hash, in list order, into an
 * outer digest and reduces the result to a non-negative 30-bit number. Text parts hash their
 * value; key parts hash either the given prefix or the key read as hex. Every hashing failure ends
 * in null rather than an exception. fromJson builds fresh lists that the node then keeps
 * read-only.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RulesNode implements Node, ViewMatcher {
    private static final String[] strings;
    private static final String TAG;

    private final List<SeedPart> conditions;
    private final Targeting targeting;
    private final Rules rules;
    private final List<Action> actions;

    private RulesNode(final List<SeedPart> conditions, final Targeting targeting, final Rules rules, List<Action> actions) {
        this.conditions = Collections.unmodifiableList(conditions);
        this.targeting = targeting;
        this.rules = rules;
        this.actions = Collections.unmodifiableList(actions);
    }

    public static RulesNode fromJson(JSONObject rules, Environment dispatcher) throws JSONException {
        int flag = Strings.flag;
        List<SeedPart> conditions = new ArrayList<SeedPart>();
        // A missing array leaves the list empty instead of failing; each entry must be a JSON
        // object or getJSONObject throws.
        JSONArray conds = rules.optJSONArray(strings[5]);
        if (conds != null) {
            int i = 0;
            while (i != conds.length()) {
                conditions.add(SeedPart.fromJson(conds.getJSONObject(i)));
                i++;
                if (flag != 0) {
                    break;
                }
            }
        }
        Targeting targeting = Targeting.fromJson(rules, dispatcher);
        Rules rules1 = Rules.fromJson(rules, dispatcher);
        List<Action> actions = new ArrayList<Action>();
        JSONArray array = rules.optJSONArray(strings[6]);
        if (array != null) {
            int i2 = 0;
            while (i2 != array.length()) {
                actions.add(Action.fromJson(array.getJSONObject(i2), dispatcher));
                i2++;
                if (flag != 0) {
                    break;
                }
            }
        }
        return new RulesNode(conditions, targeting, rules1, actions);
    }

    public org.json.JSONObject toJson() throws JSONException {
        int i = Strings.flag;
        JSONObject jObject = new JSONObject();
        // Empty condition and action lists are left out rather than written as empty arrays.
        if (!this.conditions.isEmpty()) {
            final JSONArray condArray = new JSONArray();
            for (SeedPart condition : this.conditions) {
                condArray.put(condition.toJson());
                if (i != 0) {
                    break;
                }
            }
            jObject.put(strings[8], condArray);
        }
        // Targeting and rules add their own keys to the same object.
        this.targeting.addToJson(jObject);
        this.rules.addToJson(jObject);
        if (!this.actions.isEmpty()) {
            final JSONArray actions = new JSONArray();
            for (Action action : this.actions) {
                actions.put(action.toJson());
                if (i != 0) {
                    break;
                }
            }
            jObject.put(strings[7], actions);
        }
        return jObject;
    }

    @Override
    public List<Condition> getPrimaryItems() {
        // Targeting conditions count as primary items, rule conditions as secondary ones.
        return targeting.getConditions();
    }

    @Override
    public List<Condition> getSecondaryItems() {
        return rules.getConditions();
    }

    @Override
    public boolean matches(EventFilter ef) {
        // Double dispatch: the filter picks its own overload for RulesNode.
        return ef.matches(this);
    }

    @Override
    public List<ViewMatcher> getChildren() {
        // A read-only snapshot typed as ViewMatcher; actions is already read-only, so the copy
        // only changes the element type.
        return Collections.unmodifiableList(new ArrayList<Action>(actions));
    }

    /**
     * Returns a number from 0 to 2^30 - 1 built from the seed parts, or null when there are none
     * or hashing fails. With a prefix, key parts hash the prefix's encoded bytes; without one they
     * hash key read as hex, so key must then be an even-length hex string.
     */
    public Integer computeHash(final String key, final String prefix) {
        // Nothing to seed the hash with: logged, and null returned.
        if (conditions.isEmpty()) {
            ApptimizeLogger.debugTagged(TAG, strings[15]);
            return null;
        }

        String prechecked;
        byte[] value;
        try {
            // The outer digest collects one inner hash per seed part in list order, so reordering
            // the parts changes the result.
            MessageDigest digest = MessageDigest.getInstance(strings[19]);

            if (prefix != null) {
                prechecked = strings[14];
                value = prefix.getBytes(strings[17]);
                prechecked = digestParts(prechecked, value, digest);
                if (Strings.flag != 0) {
                    prechecked = digestParts(key, hexToBytes(key), digest);
                }
            } else {
                prechecked = digestParts(key, hexToBytes(key), digest);
            }
            value = digest.digest();
            // Builds an int from the last four digest bytes and keeps its low 30 bits
            int offset = value.length - 4;
            int result = (value[offset + 0] & 0xff) << 24 |
                    (value[offset + 1] & 0xff) << 16 |
                    (value[offset + 2] & 0xff) << 8 |
                    (value[offset + 3] & 0xff) << 0;

            // Example: last bytes 0x12 0x34 0x56 0x78 give 0x12345678 = 305419896, kept whole;
            // bytes 0xC0 0x00 0x00 0x01 give 1, as the mask drops the top two bits, so the result
            // is never negative.
            result = result & 0x3fffffff;
            ApptimizeLogger.debugTagged(TAG, strings[20] + prechecked + strings[13] + result);

            return result;
        } catch (NoSuchAlgorithmException e) {
            // Every failure here is logged and ends in null, so callers must handle a missing hash
            // rather than an exception.
            ApptimizeLogger.error(TAG, strings[12], e);
        } catch (UnsupportedEncodingException e) {
            ApptimizeLogger.error(TAG, strings[18], e);
        } catch (final IllegalArgumentException e) {
            // Thrown by hexToBytes for a key of odd length or with a non-hex character.
            ApptimizeLogger.debugTagged(TAG, strings[16] + e.getMessage());
        } catch (final ConditionException e) {
            // Thrown by digestParts for a seed part that is neither text nor key.
            ApptimizeLogger.debugTagged(TAG, strings[11] + e.getMessage());
        }
        return null;
    }

    /**
     * Feeds the outer digest one inner hash per seed part and returns a readable trace of the
     * parts used; key is written into the trace for each key part, and prefixBytes is what every
     * key part hashes.
     */
    private String digestParts(final String key, final byte[] prefixBytes, final MessageDigest digest)
            throws NoSuchAlgorithmException, UnsupportedEncodingException, ConditionException {
        int i = Strings.flag;
        String hashedConditions = "";
        // One inner digest serves every part; digest() returns its hash and resets it, so each
        // part is hashed on its own.
        MessageDigest partDigest = MessageDigest.getInstance(strings[2]);

        for (SeedPart cond : conditions) {
            if (cond instanceof TextSeedPart) {
                final String colon = ((TextSeedPart) cond).getValue();
                // The value is encoded with the charset named in the table; an unknown charset
                // raises UnsupportedEncodingException.
                partDigest.update(colon.getBytes(strings[0]));
                digest.update(partDigest.digest());
                hashedConditions = hashedConditions + colon + strings[1];
                if (i == 0) continue;
            }

            if (cond instanceof KeySeedPart) {
                // Every key part hashes the same bytes, so two key parts add the same inner hash
                // twice.
                partDigest.update(prefixBytes);
                digest.update(partDigest.digest());
                hashedConditions = hashedConditions + key + strings[4];
                if (i == 0) continue;
            }
            // A part of any other type aborts the whole hash.
            throw new ConditionException(strings[3] + cond);
        }

        return hashedConditions;
    }

    /**
     * Reads pairs of hex digits into bytes; an odd length or a non-hex character throws
     * IllegalArgumentException, which computeHash turns into null.
     */
    private static byte[] hexToBytes(final String s) {
        int i = Strings.flag;
        final String cleanHex = s.replace("", "");

        final int len = cleanHex.length();
        if (len % 2 != 0) {
            throw new IllegalArgumentException(strings[10] + cleanHex);
        }
        final byte[] data = new byte[len / 2];
        int i2 = 0;
        while (i2 < len) {
            final int d1 = hexDigit(cleanHex.charAt(i2)), d2 = hexDigit(cleanHex.charAt(i2 + 1));
            if (d1 == -1 || d2 == -1) {
                throw new IllegalArgumentException(strings[9] + cleanHex);
            }
            // Example: the pair "ff" gives 15 * 16 + 15 = 255, stored as byte -1; "0a" gives 10.
            data[i2 / 2] = (byte) (d1 * 16 + d2);
            i2 += 2;
            if (i != 0) {
                break;
            }
        }
        return data;
    }

    private static int hexDigit(final char c) {
        // Accepts 0-9, a-f and A-F; any other character gives -1.
        return Character.digit(c, 16);
    }

    // XOR-decodes a string constant; the key cycles over five values
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 0) return "";
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 5;
                    break;
                case 1:
                    key = 123;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 110;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        // Interned, so equal constants share one String instance.
        return new String(chars).intern();
    }

    static {
        // Filled when the class loads, before any method can read it; the indices used in strings
        // follow this order.
        String[] encoded = new String[]{
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        strings = decoded;
        TAG = RulesNode.class.getSimpleName();
    }
}
