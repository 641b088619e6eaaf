/*
 * Calls named methods reflectively on an ImageSource while holding its lock and returns the
 * checksum the target reports afterwards, and forwards start, event and trace records to a Tracker
 * under traceName. The method is chosen by name and then among overloads by MethodBinder.select
 * with the call's arguments. While invoke runs, a thread-local CallInfo holds its name and
 * arguments, so that recordEvent and recordStart skip a record that repeats the invoked call while
 * the tracker is active.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TracedInvoker
{
    private static final String TAG = TracedInvoker.class.getSimpleName();
    private final ImageSource target;
    private final Tracker tracker;
    private final String traceName;
    private final Map<String, List<Method>> methods;
    /**
     * Per thread, so an invoke on one thread never makes records on another thread be skipped.
     */
    private ThreadLocal<CallInfo> currentCall = new ThreadLocal<>();
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode("")
    };

    // XOR-decodes an obfuscated string constant
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 28;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 34;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    TracedInvoker(ImageSource target, Tracker tracker, String traceName, Map<String, List<Method>> methods) {
        this.target = target;
        this.tracker = tracker;
        this.traceName = traceName;

        // The copy means later changes to the caller's map do not change which methods can be
        // looked up.
        this.methods = Collections.unmodifiableMap(new HashMap<>(methods));
    }

    public ImageSource getTarget() {
        return target;
    }

    public Method getMethod(String name, Object[] args) { return MethodBinder.select(methods.get(name), args); }

    public long invoke(String name, Object... args) {
        // For the name in STRINGS[2] with no matching method, the current checksum is returned
        // without invoking anything.
        if (STRINGS[2].equals(name) && getMethod(name, args) == null) {
            synchronized (target) { return target.getChecksum();  }
        }

        Method imp = getMethod(name, args); // need method to call
        // Set before the reflective call so that records made during it can recognize the call in
        // progress.
        currentCall.set(new CallInfo(name, args));

        try {
            // Holding the target's lock across both the call and getChecksum keeps another invoke
            // from changing the target between them.
            synchronized (target) {
                imp.invoke(target, args);
                return target.getChecksum();
            }
        } catch (IllegalAccessException e)
        {
            ApptimizeLogger.error(TAG, STRINGS[1], e);
        } catch (InvocationTargetException e)
        {
            ApptimizeLogger.error(TAG, STRINGS[0], e);
        } finally {
            // Cleared in finally, even when the call throws, so later records on this thread are
            // not skipped.
            currentCall.set(null);
        }

        // Reached only after a reflection failure was logged; a successful call returns from
        // inside the try.
        return 0;
    }

    public void recordEvent(String spanTitle, long durationMillis, Object... args) {
        // Skip a call that invoke is making on this thread with the same name and arguments.
        if (tracker.isActive()) {
            CallInfo currentCall = this.currentCall.get();
            if (currentCall != null && CallInfo.methodNameOf(currentCall).equals(spanTitle)) {
                // Arrays.equals compares element by element with equals, so equal but distinct
                // argument arrays still count as the same call.
                if (Arrays.equals(CallInfo.argsOf(currentCall), args)) {
                    return;
                }
            }
        }
        // Otherwise, record the call to be written to the trace:
        tracker.recordEvent(traceName, spanTitle, durationMillis, args);
    }


    public void endTrace(long durationMillis)
    {
        tracker.finish();
        // Finishes the tracker first, then records a closing event named STRINGS[3] with no
        // arguments.
        recordEvent(STRINGS[3], durationMillis);
    }


    public void recordStart(String spanTitle, long durationMillis, Object... args) {
        // Skip a call that invoke is making on this thread with the same name and arguments.
        if (tracker.isActive()) {
            CallInfo currentCall = this.currentCall.get();
            if (currentCall != null && CallInfo.methodNameOf(currentCall).equals(spanTitle)) {
                if (Arrays.equals(CallInfo.argsOf(currentCall), args)) {
                    return;
                }
            }
        }
        // Otherwise, record the call to be written to the trace:
        tracker.recordStart(traceName, spanTitle, durationMillis, args);
    }


    public void startTrace(long durationMillis) {
        tracker.startTrace(traceName, durationMillis);
    }

}
