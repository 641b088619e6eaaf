/*
 * Collects reflected methods under call names, then hands them, with the target object and a class
 * name, to a new TracedInvoker that is registered with the Tracker. ReflectiveMethodBuilder shares
 * bind, and select picks the method under a name that a call's arguments fit. Run addMethod and
 * setClassName before createBinding, because the invoker is built from the state at that moment.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the TracedInvoker of a replicated object and registers it with the Tracker under its class name.
 * Methods bound under one name are all kept; a call picks the one its arguments fit, as Java overloads do.
 */
class MethodBinder {
    private final ImageSource target;
    private final Map<String, List<Method>> methods = new HashMap<String, List<Method>>();
    /**
     * Defaults to the target's runtime class name; setClassName replaces the name used for
     * registration.
     */
    private String className;

    MethodBinder(ImageSource target) {
        this.target = target;
        this.className = target.getClass().getName();
    }

    MethodBinder addMethod(String name, Method method) {
        bind(methods, name, method);
        return this;
    }

    MethodBinder setClassName(String className) {
        this.className = className;
        return this;
    }

    TracedInvoker createBinding(Tracker tracker) {
        TracedInvoker invoker = new TracedInvoker(target, tracker, className, methods);
        // Registration uses the current className, so a later setClassName does not move a binding
        // that already exists.
        tracker.register(className, invoker);
        return invoker;
    }

    static void bind(Map<String, List<Method>> methods, String name, Method method) {
        // Lets private or package methods be invoked reflectively later.
        method.setAccessible(true);
        // Methods that share a name are appended in bind order, which is the order select tries
        // them.
        if (!methods.containsKey(name)) {
            methods.put(name, new ArrayList<Method>());
        }
        methods.get(name).add(method);
    }

    /** The method whose parameters take these arguments; null if none. */
    static Method select(List<Method> candidates, Object[] args) {
        // A null argument array counts as a call with no arguments.
        int count = args == null ? 0 : args.length;
        for (Method method : candidates == null ? new ArrayList<Method>() : candidates) {
            Class<?>[] types = method.getParameterTypes();
            boolean fits = types.length == count;
            for (int i = 0; fits && i < count; i++) {
                // A null argument fits any reference parameter but no primitive one. Other
                // arguments are tested against the boxed parameter type, so f(int, String) fits
                // the arguments (5, null) because 5 is an Integer.
                fits = args[i] == null ? !types[i].isPrimitive() : box(types[i]).isInstance(args[i]);
            }
            if (fits) {
                // The first fitting method in list order is returned.
                return method;
            }
        }
        return null;
    }

    private static Class<?> box(Class<?> type) {
        // Maps each primitive type to its wrapper so that isInstance can test boxed arguments;
        // reference types pass through unchanged.
        return type == long.class ? Long.class : type == int.class ? Integer.class : type == boolean.class ? Boolean.class
                : type == double.class ? Double.class : type == float.class ? Float.class : type == short.class ? Short.class
                : type == byte.class ? Byte.class : type == char.class ? Character.class : type;
    }
}
