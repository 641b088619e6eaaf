/*
 * Checks that a payload flag on a variant becomes one of the store's visual changes. getPayloads
 * returns one SessionPayload whose attachments equal the ViewKey read from the flag's JSON array.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayloadFlagsTest {
    /** The visual changes of a config: its rules' and, collected by StyleCollector, its payload flags'. */
    @Test
    public void payloadFlagsOfTheConfigAreItsVisualChanges() throws Exception {
        // The same array literal is parsed again in the assertion, so the expected ViewKey is
        // built independently of the store.
        JSONObject flag = new JSONObject().put("type", "payload").put("payload", new JSONObject().put("", new JSONArray("[{\"id\": 7}]")));
        JSONObject variant = new JSONObject().put("node", "variant").put("id", 21).put("testId", 9).put("name", "exp")
                .put("label", "B").put("cycle", 1).put("flags", new JSONArray().put(flag));
        VariantStore store = VariantStore.fromJson(new JSONObject().put("version", 2)
                .put("children", new JSONArray().put(new JSONObject().put("node", "entry").put("children", new JSONArray().put(variant)))), null);
        List<SessionPayload> payloads = store.getPayloads();
        assertEquals(1, payloads.size());
        assertEquals(ViewKey.fromJson(new JSONArray("[{\"id\": 7}]")), payloads.get(0).attachments);
    }
}
