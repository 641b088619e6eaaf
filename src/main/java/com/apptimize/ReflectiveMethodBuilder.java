/*
 * Collects methods by name with MethodBinder.bind and builds a RequestQueue over the owner and
 * that map. Unlike MethodBinder, it registers nothing with the tracker itself.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the RequestQueue that hands calls of an object's bound methods over to the SDK's thread.
 */
class ReflectiveMethodBuilder {
    private final Object owner;
    private final Map<String, List<Method>> methods = new HashMap<String, List<Method>>();

    ReflectiveMethodBuilder(Object owner) {
        this.owner = owner;
    }

    ReflectiveMethodBuilder withMethod(String name, Method method) {
        // Follows MethodBinder's rules: methods are made accessible, and methods with the same
        // name are kept in bind order.
        MethodBinder.bind(methods, name, method);
        return this;
    }

    RequestQueue build(Tracker tracker) {
        return new RequestQueue(owner, tracker, methods);
    }
}
