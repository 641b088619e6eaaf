/*
 * One operation taking a Method, a view and a value.
 */
package com.apptimize;

import java.lang.reflect.Method;

interface MethodInvoker {
    Object invoke(Method method, Object view, Object value);
}
