/*
 * Reduces nested values to Adler-32 sums tagged by kind: sets and maps add up their parts' sums,
 * so order is ignored, while lists feed their items in turn, so order counts.
 */
package com.apptimize;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

/**
 * Checksums of values that do not depend on the order of sets and maps, so that processes compare state.
 */
final class CodecUtil {

    static void updateWithLong(Adler32 adler, long value) {
        // Feeds the 8 bytes low byte first, so 1 goes in as 01 followed by seven 00 bytes.
        for (int i = 0; i < 64; i += 8) {
            adler.update((int) (value >>> i) & 0xff);
        }
    }

    /** Unordered: equal sets give equal sums. */
    static long adler32Of(Collection<?> values) {
        long sum = 0;
        for (Object value : values) {
            sum += of(value);
        }
        // A sum of many parts can exceed 32 bits, so only the low 32 are kept; addition ignores
        // order, so {a,b} and {b,a} give the same result.
        return sum & 0xffffffffL;
    }

    static long adler32Of(Map<?, ?> map) {
        long sum = 0;
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Each entry's key and value are hashed together, so moving a key to a different value
            // changes the sum.
            Adler32 adler = new Adler32();
            updateWithLong(adler, of(entry.getKey()));
            updateWithLong(adler, of(entry.getValue()));
            sum += adler.getValue();
        }
        return sum & 0xffffffffL;
    }

    // Whole numbers count alike whatever their type, as JSON does not keep it.
    private static long of(Object value) {
        Adler32 adler = new Adler32();
        if (value instanceof Map) {
            adler.update('m');
            updateWithLong(adler, adler32Of((Map<?, ?>) value));
        } else if (value instanceof List) {
            adler.update('l');
            for (Object item : (List<?>) value) {
                updateWithLong(adler, of(item));
            }
        } else if (value instanceof Collection) {
            adler.update('s');
            updateWithLong(adler, adler32Of((Collection<?>) value));
        } else if (value instanceof Number && ((Number) value).doubleValue() == Math.rint(((Number) value).doubleValue())
                && !Double.isInfinite(((Number) value).doubleValue())) {
            adler.update('n');
            updateWithLong(adler, ((Number) value).longValue());
        } else if (value != null) {
            adler.update(value instanceof Number ? 'd' : 'v');
            adler.update(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
        }
        return adler.getValue();
    }
}
