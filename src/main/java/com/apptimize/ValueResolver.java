/*
 * One operation that maps a name to an Object.
 */
package com.apptimize;

public interface ValueResolver {
    Object resolve(String name);
}
