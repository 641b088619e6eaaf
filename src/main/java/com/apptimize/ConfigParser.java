/*
 * Turns config data into experiment objects. parse reads a JSON document into a Config of named
 * entries. convertValue maps one ConfigValue to a list of flags by its concrete type, and
 * buildExperiment wraps those flags in one AbVariant with default targeting and rules. buildResult
 * pairs that variant with the variable's details, storeResult and storeVariable put built results
 * into caller-owned maps, and extractVariables pulls variable flags for a chosen set of entry
 * names. The static string table is filled when the class is initialized, before any label or
 * error message is built.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigParser {
    static final String TAG = ConfigParser.class.getSimpleName();
    /**
     * Two strings decoded once at class initialization: slot 1 prefixes variant labels and slot 0
     * is the message for an unsupported config value.
     */
    private static final String[] strings;

    static {
        String[] table = new String[2];
        String[] target = table;
        int slot = 0;
        String encoded = "";
        int stage = -1;
        // Each pass decodes one entry into the current slot, and the switch on stage then picks
        // the next one: the stage -1 pass fills slot 0, and the stage 0 pass fills slot 1 and
        // publishes the table.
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
                                key = 42;
                                break;
                            case 1:
                                key = 95;
                                break;
                            case 2:
                                key = 120;
                                break;
                            case 3:
                                key = 62;
                                break;
                            default:
                                key = 116;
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

    /** Reads a Config document; a malformed one reads as empty. */
    public static Config parse(final JSONObject json) {
        List<ConfigEntry> entries = new ArrayList<ConfigEntry>();
        try {
            // optJSONArray gives null for a missing or non-array entries field, which leaves the
            // list empty and yields a Config with no entries and no warning.
            JSONArray array = json.optJSONArray("entries");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                // Each element needs a name string and a value object; getString and getJSONObject
                // throw on a missing or mistyped key, which ends the whole read.
                entries.add(new ConfigEntry(entry.getString("name"), ConfigValue.fromJson(entry.getJSONObject("value"))));
            }
        } catch (JSONException e) {
            ApptimizeLogger.warning(TAG, "Malformed config: " + e.getMessage());
            // Entries read before the failure are dropped, so a malformed document yields an empty
            // Config rather than a partial one.
            entries.clear();
        }
        return new Config(new ConfigEntryList(entries));
    }

    /**
     * Caches the variant built from one variable under its config id. A value that converts to
     * null leaves the map unchanged, and a later result with the same id replaces the earlier one.
     */
    public static void storeResult(final ConfigVariable result, final Map<Long, VariantResult> cache) {
        long id = result.value.getId();
        VariantResult variantResult = ConfigParser.buildResult(result);
        if(variantResult == null) {
            return;
        }

        cache.put(id, variantResult);
    }

    /**
     * Records the first flag of the built variant under its variable name, and the config id under
     * the same name, in two parallel maps. Results with no variant or no flags, or whose first
     * flag is not a VariableValue, change neither map.
     */
    public static void storeVariable(final ConfigVariable result, final Map<String, VariableValue> variableCache, final Map<String, Long> experimentIDCache) {
        String name = result.name;
        long id = result.value.getId();
        VariantResult variantResult = ConfigParser.buildResult(result);
        if(variantResult == null || variantResult.variant.getFlags().isEmpty()) {
            return;
        }

        // Only the first flag is examined, so for a payload list that converts to several flags
        // the rest are not stored.
        Flags flag = variantResult.variant.getFlags().get(0);
        if(flag instanceof VariableValue) {
            VariableValue variable = (VariableValue)flag;
            variableCache.put(variable.getName(), variable);
            experimentIDCache.put(variable.getName(), id);
        }
    }

    /**
     * Returns null when the value converts to null, which both store methods treat as nothing to
     * store.
     */
    public static VariantResult buildResult(final ConfigVariable result) {
        AbVariant variant = ConfigParser.buildExperiment(result.value, result.name);
        if(variant == null) {
            return null;
        }

        return new VariantResult(variant, result.details);
    }

    private static AbVariant buildExperiment(final ConfigValue config, final String name) {
        long id = config.getId();
        // The label is the decoded prefix followed by the id in decimal; for id 42 it is the
        // prefix with 42 appended.
        String label = strings[1] + String.valueOf(id);
        List values = ConfigParser.convertValue(config, name);
        if(values == null) {
            return null;
        }

        return new AbVariant(Targeting.DEFAULT, Rules.DEFAULT, id, null, name, null, label, values, null, 1, 1);
    }

    /**
     * Dispatches on the concrete ConfigValue type. Test-method, string, integer and double values
     * each become a single flag named after the entry, and a string, integer or double whose value
     * is null yields null. A payload list yields one PayloadFlag per payload, and any other type
     * throws IllegalArgumentException with decoded message 0.
     */
    public static List<Flags> convertValue(final ConfigValue config, final String name) {
        // When firstOnly is set, a payload list stops after the first payload of the first group.
        boolean firstOnly = ConfigValue.firstOnly;
        if(config instanceof TestMethodConfigValue) {
            return Collections.singletonList(new TestMethodSpec(name, ((TestMethodConfigValue)config).getValue(), false, Targeting.DEFAULT, Rules.DEFAULT));
        }
        if(config instanceof StringConfigValue) {
            String value = ((StringConfigValue)config).getValue();
            if(value == null) {
                return null;
            }

            return Collections.singletonList(new StringFlag(name, value, false, Targeting.DEFAULT, Rules.DEFAULT));
        }
        if(config instanceof IntegerConfigValue) {
            Integer value = ((IntegerConfigValue)config).getValue();
            if(value == null) {
                return null;
            }

            return Collections.singletonList(new IntegerFlag(name, value, false, Targeting.DEFAULT, Rules.DEFAULT));
        }
        if(config instanceof DoubleConfigValue) {
            Double value = ((DoubleConfigValue)config).getValue();
            if(value == null) {
                return null;
            }

            return Collections.singletonList(new DoubleFlag(name, value, false, Targeting.DEFAULT, Rules.DEFAULT));
        }
        if(config instanceof PayloadListConfigValue) {
            PayloadListConfigValue list = (PayloadListConfigValue)config;
            // Groups and payloads are walked in order; a list with no groups gives an empty list,
            // not null.
            List payloads = new ArrayList();
            for(PayloadGroup group: list.getGroups()) {
                for(SessionPayload payload: group.content.payloads) {
                    payloads.add(new PayloadFlag(payload, Targeting.DEFAULT, Rules.DEFAULT));
                    if(firstOnly) {
                        break;
                    }
                }
                // With firstOnly set this returns after the first group even if it added nothing,
                // so an empty first group yields an empty list.
                if(firstOnly) {
                    return payloads;
                }
            }

            return payloads;
        }

        throw new IllegalArgumentException(strings[0]);
    }

    /**
     * Maps variable names to VariableValue flags for entries whose names are in keys. Entries with
     * a null value, no flags or a first flag that is not a VariableValue are skipped, and a root
     * that is not a ConfigEntryList gives an empty map.
     */
    public static Map<String, VariableValue> extractVariables(final Config config, final Set<String> keys) {
        boolean firstOnly = ConfigValue.firstOnly;
        HashMap result = new HashMap();
        if(config.getRoot() instanceof ConfigEntryList) {
            Iterator entries = config.getRoot().getEntries().iterator();
            // The loop returns once the iterator is exhausted; with firstOnly set, the do-while
            // exits after the first entry, whether or not that entry was used.
            do {
                if(!entries.hasNext()) {
                    return result;
                }

                ConfigEntry entry = (ConfigEntry)entries.next();
                if(keys.contains(entry.getName())) {
                    ConfigValue value = entry.getValue();
                    if(value != null) {
                        // convertValue throws IllegalArgumentException for an unsupported value
                        // type, and it is not caught here.
                        List<Flags> values = ConfigParser.convertValue(value, entry.getName());
                        if(values == null || values.isEmpty()) {
                            continue;
                        }

                        Flags flag = values.get(0);
                        if(flag == null || !(flag instanceof VariableValue)) {
                            continue;
                        }

                        VariableValue variable = (VariableValue)flag;
                        // When two entries produce the same variable name, the later entry's value
                        // wins.
                        result.put(variable.getName(), variable);
                    }
                }
            } while(!firstOnly);
        }

        return ((Map<String, VariableValue>)result);
    }
}
