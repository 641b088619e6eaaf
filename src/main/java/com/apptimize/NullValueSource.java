/*
 * A ValueResolver that resolves every name to null.
 */
package com.apptimize;

public class NullValueSource implements ValueResolver {
    @Override
    public Object resolve(String name) {
        return null;
    }
}
