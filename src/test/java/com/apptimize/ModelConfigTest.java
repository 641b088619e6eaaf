/*
 * Checks how ConfigParser reads a config: each entry names a typed value, string, integer, double
 * or method, that has a numeric id. extractVariables returns the VariableValue for each requested
 * name. storeVariable turns one ConfigVariable into a by-name value and id. buildResult turns it
 * into an AbVariant whose experiment id is the value's id and whose experiment name is the
 * variable's name. Other tests round-trip a VariantStore whose variant carries typed flags, and
 * show that one entry of unknown type empties the whole config.
 */
package com.apptimize;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Configs read into variants whose typed variable values are looked up by name. */
@RunWith(RobolectricTestRunner.class)
public class ModelConfigTest {
    /**
     * A value object holds its id, a type tag that decides how the raw value is read, and the raw
     * value.
     */
    private static JSONObject value(long id, String type, Object value) throws JSONException {
        return new JSONObject().put("id", id).put("type", type).put("value", value);
    }

    private static JSONObject entry(String name, JSONObject value) throws JSONException {
        return new JSONObject().put("name", name).put("value", value);
    }

    /**
     * Ids run 1 to 4 for title, count, ratio and checkout, so entry index 2 below is ratio with id
     * 3.
     */
    private static Config config() throws JSONException {
        return ConfigParser.parse(new JSONObject().put("entries", new JSONArray()
                .put(entry("title", value(1, "string", "Hello")))
                .put(entry("count", value(2, "integer", 3)))
                .put(entry("ratio", value(3, "double", 0.5)))
                .put(entry("checkout", value(4, "method", "fastCheckout")))));
    }

    @Test
    public void configValuesAreLookedUpByName() throws JSONException {
        // Parsing the output of toJson checks that serialization keeps every entry and type.
        Config config = ConfigParser.parse(config().toJson());
        Map<String, VariableValue> values = ConfigParser.extractVariables(config,
                new HashSet<String>(Arrays.asList("title", "count", "ratio", "checkout")));
        assertEquals("Hello", values.get("title").getValue());
        // Integer values stay Integer 3 and doubles stay Double 0.5, while a method value becomes
        // a TestMethodSpec holding the method name.
        assertEquals(3, values.get("count").getValue());
        assertEquals(0.5, values.get("ratio").getValue());
        assertEquals("fastCheckout", ((TestMethodSpec) values.get("checkout")).getMethodName());
        assertEquals("integer", values.get("count").getType());
        // Only requested names come back, so asking for count alone leaves title out.
        assertFalse(ConfigParser.extractVariables(config, new HashSet<String>(Arrays.asList("count"))).containsKey("title"));

        Map<String, VariableValue> byName = new HashMap<String, VariableValue>();
        Map<String, Long> ids = new HashMap<String, Long>();
        // storeVariable fills both maps under the variable's name: the value itself and the
        // value's id, here 3.
        ConfigParser.storeVariable(new ConfigVariable("ratio", config.getRoot().getEntries().get(2).getValue(), null), byName, ids);
        assertEquals(0.5, byName.get("ratio").getValue());
        assertEquals(Long.valueOf(3), ids.get("ratio"));
        // The experiment id 3 comes from the value's id, and the experiment name comes from the
        // variable's name.
        AbVariant variant = ConfigParser.buildResult(new ConfigVariable("ratio", config.getRoot().getEntries().get(2).getValue(), null)).variant;
        assertEquals(3, variant.getExperimentId());
        assertEquals("ratio", variant.getExperimentName());
    }

    @Test
    public void metadataVariantsCarryTypedFlags() throws JSONException {
        JSONArray flags = new JSONArray()
                .put(new JSONObject().put("type", "string").put("name", "title").put("value", "Hi"))
                .put(new JSONObject().put("type", "integer").put("name", "count").put("value", 4))
                .put(new JSONObject().put("type", "double").put("name", "ratio").put("value", 1.5))
                .put(new JSONObject().put("type", "method").put("name", "checkout").put("value", "slowCheckout"));
        JSONObject variant = new JSONObject().put("node", "variant").put("id", 21).put("testId", 9).put("name", "exp")
                .put("label", "B").put("cycle", 2).put("flags", flags);
        JSONObject json = new JSONObject().put("version", 5)
                .put("children", new JSONArray().put(new JSONObject().put("node", "entry").put("children", new JSONArray().put(variant))));
        // Reading, writing and reading again makes every assertion below run against the store
        // rebuilt from its own JSON.
        VariantStore store = VariantStore.fromJson(VariantStore.fromJson(json, null).toJson(), null);

        AbVariant found = store.findVariant(21);
        assertEquals("B", found.getVariantName());
        assertEquals(Long.valueOf(9), found.getTestId());
        assertEquals(2, found.getCycle());
        Map<String, Object> byName = new HashMap<String, Object>();
        // Flags are collected by name, so the check does not depend on the order getFlags returns
        // them in.
        for (Flags flag : found.getFlags()) {
            byName.put(((VariableValue) flag).getName(), ((VariableValue) flag).getValue());
        }
        assertEquals(Arrays.asList("Hi", 4, 1.5, "slowCheckout"),
                Arrays.asList(byName.get("title"), byName.get("count"), byName.get("ratio"), byName.get("checkout")));
        // An unknown variant id finds null, and getIds lists the single variant's id as a Long.
        assertNull(store.findVariant(99));
        assertEquals(Arrays.asList(21L), store.getIds());
    }

    @Test
    public void malformedConfigReadsEmpty() throws JSONException {
        // The second entry's type colour is none of the known ones, and the result has no entries
        // at all, not merely the bad one dropped.
        Config config = ConfigParser.parse(new JSONObject().put("entries", new JSONArray()
                .put(entry("title", value(1, "string", "Hello")))
                .put(entry("bad", value(2, "colour", "red")))));
        assertTrue(config.getRoot().getEntries().isEmpty());
    }
}
