package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** Small collection helpers. */
final class Utils {

    /** The entries whose values are of the given type. */
    static <T> Map<String, T> castValues(Map<String, Object> values, Class<T> type) {
        Map<String, T> result = new HashMap<String, T>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (type.isInstance(entry.getValue())) {
                result.put(entry.getKey(), type.cast(entry.getValue()));
            }
        }
        return result;
    }

    static int countNonNull(Object... values) {
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }
}
