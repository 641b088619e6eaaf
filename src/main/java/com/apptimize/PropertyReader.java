/*
 * Finds a view class's editable properties by reflection and caches one name-to-OverrideKey map
 * per class. keysOf builds the map the first time a class is asked for; readProperties reads every
 * key and findKey returns one. handlerFor supplies the ResponseHandler for each supported type.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds a view class's editable properties by reflection: a public getter (getX/isX) of a text, int, float or
 * boolean value with a setter setX of the same type.
 */
class PropertyReader {
    static final String TAG = PropertyReader.class.getSimpleName();
    /**
     * Cache keyed by the exact runtime class, so a subclass gets its own entry.
     */
    private final Map<Class<?>, Map<String, OverrideKey<?, ?, ?>>> keys = new HashMap<Class<?>, Map<String, OverrideKey<?, ?, ?>>>();

    /** Each editable property of the view with its current value. */
    JSONArray readProperties(View view) throws JSONException {
        JSONArray properties = new JSONArray();
        // A property that fails to read is logged and skipped, so one bad getter does not drop the
        // rest.
        for (Map.Entry<String, OverrideKey<?, ?, ?>> entry : keysOf(view.getClass()).entrySet()) {
            try {
                Object value = entry.getValue().read(view);
                properties.put(new JSONObject().put(ViewTarget.strings[3], entry.getKey())
                        .put(ViewTarget.strings[4], value == null ? JSONObject.NULL : value));
            } catch (FetchException e) {
                ApptimizeLogger.verbose(TAG, "Cannot read " + entry.getKey());
            }
        }
        return properties;
    }

    /** The key of the named property, or null if the view has no such editable property. */
    OverrideKey<?, ?, ?> findKey(View view, String name) {
        return keysOf(view.getClass()).get(name);
    }

    /**
     * Synchronized, so two threads asking for the same new class do not build and store its map at
     * the same time.
     */
    private synchronized Map<String, OverrideKey<?, ?, ?>> keysOf(Class<?> type) {
        Map<String, OverrideKey<?, ?, ?>> found = keys.get(type);
        if (found == null) {
            found = new HashMap<String, OverrideKey<?, ?, ?>>();
            for (Method getter : type.getMethods()) {
                String name = getter.getName();
                // getText gives rest "Text" and isEnabled gives "Enabled"; any other name gives an
                // empty rest and is skipped.
                String rest = name.startsWith("get") ? name.substring(3) : name.startsWith("is") ? name.substring(2) : "";
                ResponseHandler<?, ?> handler = handlerFor(getter.getReturnType());
                // Skips getters that take parameters and return types that handlerFor does not
                // support.
                if (rest.isEmpty() || getter.getParameterTypes().length > 0 || handler == null) {
                    continue;
                }
                try {
                    // The setter must take exactly the getter's return type: a CharSequence getter
                    // needs setX(CharSequence).
                    Method setter = type.getMethod("set" + rest, getter.getReturnType());
                    // Lower-cases the first letter, so "Text" becomes the property "text".
                    String property = Character.toLowerCase(rest.charAt(0)) + rest.substring(1);
                    found.put(property, newKey(property, type, getter, setter, handler));
                } catch (NoSuchMethodException e) {
                    // read-only
                }
            }
            // The map is cached even when empty, so a class with no editable properties is scanned
            // only once.
            keys.put(type, found);
        }
        return found;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static OverrideKey<?, ?, ?> newKey(String name, Class<?> type, Method getter, Method setter, ResponseHandler handler) {
        return new OverrideKey(name, type, getter, setter, handler);
    }

    private static ResponseHandler<?, ?> handlerFor(Class<?> type) {
        if (type == CharSequence.class || type == String.class) {
            // Text properties are read as a String via toString and written back as that same
            // object.
            return new Converter<String, CharSequence>(String.class, CharSequence.class);
        }
        if (type == int.class) {
            return new IntegerNumberConverter();
        }
        if (type == boolean.class) {
            return new Converter<Boolean, Boolean>(Boolean.class, Boolean.class);
        }
        // Any other return type, long and double included, has no handler.
        return type == float.class ? new Converter<Number, Float>(Number.class, Float.class) : null;
    }

    /** Text as a JSON string, a boolean as is, a float from any JSON number. */
    private static class Converter<N, I> implements ResponseHandler<N, I> {
        private final Class<N> numberType;
        private final Class<I> integerType;

        Converter(Class<N> numberType, Class<I> integerType) {
            this.numberType = numberType;
            this.integerType = integerType;
        }

        @Override
        public N toNumber(I value) {
            // Text becomes its String form; other values are cast unchanged.
            return numberType.cast(value instanceof CharSequence ? value.toString() : value);
        }

        @Override
        public I fromNumber(N value) {
            // For float properties any JSON number is narrowed, so an Integer 2 becomes 2.0f;
            // other types are cast as they are.
            return integerType.cast(value instanceof Number && integerType == Float.class ? ((Number) value).floatValue() : value);
        }

        @Override
        public Class<N> getNumberType() {
            return numberType;
        }

        @Override
        public Class<I> getIntegerType() {
            return integerType;
        }
    }
}
