/*
 * Pairs a view property's reflected getter and setter with a ResponseHandler that converts between
 * the Java value and its JSON form. read runs getter, cast, then handler.toNumber; write runs
 * handler.fromNumber, cast, then setter. Keys are compared by view type and setter alone.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

import org.json.JSONException;

/**
 * A view property that a change can override, read and written through its getter and setter: S the view type,
 * T the property's Java type, V its JSON form (converted by the handler).
 */
class OverrideKey<S, T, V> {
    static final String TAG = OverrideKey.class.getSimpleName();
    private final String name;
    private final Class<S> viewType;
    private final Method getter;
    private final Method setter;
    private final ResponseHandler<V, T> handler;

    OverrideKey(String name, Class<S> viewType, Method getter, Method setter, ResponseHandler<V, T> handler) {
        this.name = name;
        this.viewType = viewType;
        this.getter = getter;
        this.setter = setter;
        this.handler = handler;
    }

    String getName() {
        return name;
    }

    /** The property's current value, in its JSON form. */
    Object read(View view) throws FetchException, JSONException {
        try {
            // The view is cast to S and the getter's result to the handler's Java type, so a wrong
            // view type surfaces as a ClassCastException, which is wrapped here with the property
            // name.
            return handler.toNumber(handler.getIntegerType().cast(getter.invoke(viewType.cast(view))));
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new FetchException(name, e);
        }
    }

    /** Sets the property to a value given in its JSON form. */
    void write(View view, Object value) {
        try {
            setter.invoke(viewType.cast(view), handler.fromNumber(handler.getNumberType().cast(value)));
        } catch (ReflectiveOperationException | RuntimeException | JSONException | FetchException e) {
            ApptimizeLogger.warning(TAG, "Cannot set " + name + " to " + value, e);
        }
    }

    @Override
    public boolean equals(Object o) {
        // The name and getter are ignored, so two keys with the same view class and setter are
        // equal.
        return o instanceof OverrideKey && viewType == ((OverrideKey<?, ?, ?>) o).viewType
                && setter.equals(((OverrideKey<?, ?, ?>) o).setter);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: equal keys share a setter and therefore a hash.
        return setter.hashCode();
    }
}
