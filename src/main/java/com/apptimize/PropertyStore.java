/*
 * Read-only view of named properties: a single lookup, a presence test, the whole map and boolean
 * flags.
 */
package com.apptimize;

import java.util.Map;

public interface PropertyStore
{
    Object getValue(final String propertyKey);

    boolean hasKey(final String propertyKey);

    Map<String, Object> getValues();

    boolean isFlagSet(final String name);
}
