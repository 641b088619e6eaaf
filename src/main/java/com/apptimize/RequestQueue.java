package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a call of a bound method on the SDK's thread (Tracker.post), in the order the calls came.
 */
class RequestQueue {
    static final String TAG = RequestQueue.class.getSimpleName();
    private final Object owner;
    private final Tracker tracker;
    private final Map<String, List<Method>> methods;

    RequestQueue(Object owner, Tracker tracker, Map<String, List<Method>> methods) {
        this.owner = owner;
        this.tracker = tracker;
        this.methods = new HashMap<String, List<Method>>(methods);
    }

    void enqueue(String method, Object... args) {
        Method target = MethodBinder.select(methods.get(method), args);
        if (target == null) {
            ApptimizeLogger.error(TAG, "No method " + method + " for " + Arrays.toString(args));
            return;
        }
        tracker.post(new CallTask(owner, target, args));
    }

    private static class CallTask extends BaseTask {
        private final Object owner;
        private final Method method;
        private final Object[] args;

        CallTask(Object owner, Method method, Object[] args) {
            this.owner = owner;
            this.method = method;
            this.args = args;
        }

        @Override
        public void run() {
            try {
                method.invoke(owner, args);
            } catch (IllegalAccessException | InvocationTargetException e) {
                ApptimizeLogger.error(TAG, "Call of " + method.getName() + " failed", e);
            }
        }
    }
}
