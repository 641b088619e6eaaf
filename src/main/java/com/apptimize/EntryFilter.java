/*
 * Single-method predicate over string-keyed map entries, returning true for accepted entries.
 */
package com.apptimize;

import java.util.Map;

public interface EntryFilter {

    public boolean matches(Map.Entry<String, Object> entry);

}
