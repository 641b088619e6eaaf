/*
 * Base for dynamic-proxy handlers that routes every call, whatever the method, to
 * setAttributeValue.
 */
package com.apptimize;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Invocation handler of a proxy whose calls set an attribute value.
 */
abstract class ProxyHandler implements InvocationHandler {

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        setAttributeValue(method, proxy, args);
        // Always returns null, so a proxied method with a primitive return type would fail while
        // unboxing.
        return null;
    }

    public abstract void setAttributeValue(Method method, Object proxy, Object[] args);
}
