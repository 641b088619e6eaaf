/*
 * Builds a ViewKey that always holds the type's fully qualified class name under "class" and holds
 * the index under the caller's property name only when one is given.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** Builds the key that picks out a view (or an activity) among its siblings: its class and its index. */
final class ViewFinder {
    static ViewKey find(Class<?> type, String indexName, Integer index) {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("class", type.getName());
        // A null index leaves only the class in the key, so as a filter in matchScore it matches
        // that class at any index.
        if (index != null) {
            properties.put(indexName, index);
        }
        return new ViewKey(properties);
    }
}
