/*
 * Config value whose value is an unmodifiable list of PayloadGroups. It is tagged with the payload
 * flag type and written as a JSON array of group objects in list order.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/** A config value of visual payload groups. */
public class PayloadListConfigValue extends ConfigValue {
    PayloadListConfigValue(long id, List<PayloadGroup> groups) {
        super(id, PayloadFlag.TYPE, Collections.unmodifiableList(groups));
    }

    public List<PayloadGroup> getGroups() {
        // Unchecked cast that relies on the constructor storing a List<PayloadGroup> as the value.
        return (List<PayloadGroup>) value;
    }

    @Override
    Object valueToJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (PayloadGroup group : getGroups()) {
            array.put(group.toJson());
        }
        return array;
    }
}
