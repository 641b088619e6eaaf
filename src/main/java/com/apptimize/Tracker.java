/*
 * Coordinates one process's part of cross-process state. Changes go to other processes through an
 * optional MessageSender hub, replicated targets are kept by key, and tasks are posted to the main
 * looper. Without a hub the tracker works alone, and only the primary runs a target's pending work
 * after a change.
 */
package com.apptimize;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/** Per-process coordinator of state shared between the app's processes (Environment.getTracker()). */
class Tracker {
    static final String TAG = Tracker.class.getSimpleName();
    /**
     * Random per instance, from 0 up to Integer.MAX_VALUE minus one.
     */
    private final int sessionId = new Random().nextInt(Integer.MAX_VALUE);
    private final MessageSender hub;
    private final boolean primary;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Both maps are concurrent, so register and the lookups need no outside lock.
     */
    private final Map<String, TracedInvoker> invokers = new ConcurrentHashMap<String, TracedInvoker>();
    private final Map<String, RequestQueue> queues = new ConcurrentHashMap<String, RequestQueue>();

    /** A process on its own: it keeps the state and shares it with no other. */
    Tracker() {
        this(null, true);
    }

    /** hub: where this process sends its changes; primary: this process keeps (saves) the shared state. */
    Tracker(MessageSender hub, boolean primary) {
        this.hub = hub;
        this.primary = primary;
    }

    /** Marks the log records of this process run. */
    int getSessionId() {
        return sessionId;
    }

    boolean isPrimary() {
        return primary;
    }

    /** Whether changes are shared with other processes. */
    boolean isActive() {
        return hub != null;
    }

    /** The SDK's thread: the app's main thread. */
    boolean isCurrentThread() {
        // True only on the main thread; checkThread only warns otherwise and carries on.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    void checkThread() {
        if (!isCurrentThread()) {
            ApptimizeLogger.warning(TAG, "Called off the SDK thread: " + Thread.currentThread().getName());
        }
    }

    /** Runs the task on the SDK's thread, after those posted before. */
    void post(BaseTask task) {
        // Wrapped in TaskRunnable so that a failing task is logged instead of reaching the main
        // looper.
        mainHandler.post(new TaskRunnable(task));
    }

    void register(String key, TracedInvoker invoker) {
        invokers.put(key, invoker);
    }

    TracedInvoker invokerFor(String key) {
        return invokers.get(key);
    }

    /** The main process's queue that runs the calls the other processes hand on under key. */
    void register(String key, RequestQueue queue) {
        queues.put(key, queue);
    }

    RequestQueue queueFor(String key) {
        return queues.get(key);
    }

    /** Sends a change (a call of a replicated method) to the other processes; the primary then saves it. */
    void recordEvent(String key, String method, long checksum, Object[] args) {
        if (hub != null) {
            Message message = Message.obtain();
            // The message carries the key, method name, checksum, arguments and this process's
            // pid, so receivers can tell which process it came from.
            message.what = 2;
            Bundle data = new Bundle();
            data.putString("key", key);
            data.putString("method", method);
            data.putLong("checksum", checksum);
            data.putSerializable("args", args);
            data.putInt("pid", android.os.Process.myPid());
            message.setData(data);
            hub.sendMessage(message);
        }
        TracedInvoker invoker = invokers.get(key);
        // This step runs even without a hub; a non-primary process or an unregistered key skips
        // it.
        if (primary && invoker != null) {
            invoker.getTarget().runPending();
        }
    }

    /** A change that the other processes then check against the checksum. */
    void recordStart(String key, String method, long checksum, Object[] args) {
        recordEvent(key, method, checksum, args);
        // The change is sent before the checksum it is compared against.
        startTrace(key, checksum);
    }

    /** Sends the checksum of this process's copy, for the others to compare with theirs. */
    void startTrace(String key, long checksum) {
        if (hub != null) {
            hub.reportChecksum(key, checksum);
        }
    }

    /** This process no longer applies the changes of the others. */
    void finish() {
        // Only the invokers are cleared; registered queues stay.
        invokers.clear();
    }
}
