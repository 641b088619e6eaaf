/*
 * Stateless static helpers for filtering a map by value type, counting non-null values and reading
 * a whole stream into a string.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Small collection and stream helpers. */
final class Utils {

    /** The entries whose values are of the given type. */
    static <T> Map<String, T> castValues(Map<String, Object> values, Class<T> type) {
        Map<String, T> result = new HashMap<String, T>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // isInstance is false for null, so null values are dropped as well; for example,
            // {"a"→1, "b"→"x", "c"→null} with Integer.class gives {"a"→1}.
            if (type.isInstance(entry.getValue())) {
                result.put(entry.getKey(), type.cast(entry.getValue()));
            }
        }
        return result;
    }

    /**
     * Called with no arguments, this returns 0.
     */
    static int countNonNull(Object... values) {
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }

    /** The whole stream as UTF-8 text; the stream is closed. */
    static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until read returns -1; each pass copies only the n bytes that were actually
            // filled.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Decoding all the bytes at once, rather than buffer by buffer, keeps intact a
            // multi-byte character that was split across two reads.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Closing in finally means the stream is closed even when a read throws.
            in.close();
        }
    }
}
