package com.apptimize;

/**
 * Internal class for state needed to trace a single call that is otherwise released after the call ends.
 * Stored in thread-local storage.
 */
class CallInfo {
    private String methodName;
    private Object[] args;

    public CallInfo(String name, Object[] args) {
        this.methodName = name;
        this.args = args;
    }

    static String methodNameOf(CallInfo call) {
        return call.methodName;
    }

    static Object[] argsOf(CallInfo call) {
        return call.args;
    }
}
