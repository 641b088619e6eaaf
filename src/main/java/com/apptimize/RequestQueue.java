/*
 * Routes calls to an owner object's bound methods by name. enqueue first picks the overload that
 * fits the arguments, then either forwards the call through the tracker's hub under this queue's
 * key or wraps it in a CallTask posted to the tracker, which invokes it by reflection. Only the
 * primary process registers the queue under that key, so forwarded calls land in the primary's
 * queue for the same owner class.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a call of a bound method on the SDK's thread (Tracker.post), in the order the calls came. In a process other
 * than the main one, the call goes through the hub to the main process's queue of the same class, which runs it.
 */
class RequestQueue {
    static final String TAG = RequestQueue.class.getSimpleName();
    private final Object owner;
    private final Tracker tracker;
    private final Map<String, List<Method>> methods;
    // The queue's name in the hub, apart from the one the owner's replicated copy (MethodBinder) may have.
    private final String key;

    RequestQueue(Object owner, Tracker tracker, Map<String, List<Method>> methods) {
        this.owner = owner;
        this.tracker = tracker;
        // A shallow copy: later changes to the caller's map don't reach this queue, though the
        // method lists themselves are shared.
        this.methods = new HashMap<String, List<Method>>(methods);
        this.key = TAG + ":" + owner.getClass().getName();
        if (tracker.isPrimary()) {
            tracker.register(key, this);
        }
    }

    void enqueue(String method, Object... args) {
        Method target = MethodBinder.select(methods.get(method), args);
        // No overload fits the arguments, so the call is logged and dropped, in either process.
        if (target == null) {
            ApptimizeLogger.error(TAG, "No method " + method + " for " + Arrays.toString(args));
            return;
        }
        if (!tracker.isPrimary()) {
            tracker.recordEvent(key, method, 0L, args);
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
                // Only access and invocation failures are caught and logged; an exception raised
                // by invoke itself, such as IllegalArgumentException for arguments of the wrong
                // type, is not caught here.
                method.invoke(owner, args);
            } catch (IllegalAccessException | InvocationTargetException e) {
                ApptimizeLogger.error(TAG, "Call of " + method.getName() + " failed", e);
            }
        }
    }
}
