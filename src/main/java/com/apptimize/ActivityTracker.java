/*
 * Tracks the resumed Activity and runs tasks and listeners against it on the thread that owns it.
 * Resume and pause update an ActivityQueue that holds the current activity and the
 * ActivityListeners waiting for it. A dispatch posts to that activity's UI thread, where
 * runForActivity takes queued listeners for the activity. runSafely and runForActivity record the
 * running thread and a running flag and restore the earlier values on exit. runWithActivity and
 * the check methods read that state to decide whether to run inline or throw, while callbacks
 * meant for later go to a SettingsStore on Workers.queueExecutor.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

public class ActivityTracker {
    /**
     * Holds the current activity and the listeners waiting for it; both the inline and the posted
     * dispatch paths read it.
     */
    private final ActivityQueue stack;
    private final SettingsStore callbackQueue;
    /**
     * Thread currently inside runSafely or runForActivity, or null; checkThread compares the
     * caller against it.
     */
    Thread runningThread;
    /**
     * True only while inside runSafely or runForActivity; it is saved and restored around each so
     * a nested call leaves the outer value intact.
     */
    private boolean running;
    /**
     * Activity being served by runForActivity, restored to the previous value when it returns.
     */
    private Activity currentActivity;
    static final String TAG;
    /**
     * Read by index, 0 to 7, as log and exception text for the dispatch and check methods.
     */
    private static final String[] messages;
    
    // Decodes the XOR-obfuscated message table.
    static {
        final String[] encoded = { "", "", "", "", "", "", "", "" };
        messages = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            final char[] charArray = encoded[index].toCharArray();
            for (int i = 0; i < charArray.length; i++) {
                final int key;
                switch (i % 5) {
                    case 0: {
                        key = 43;
                        break;
                    }
                    case 1: {
                        key = 47;
                        break;
                    }
                    case 2: {
                        key = 34;
                        break;
                    }
                    case 3: {
                        key = 46;
                        break;
                    }
                    default: {
                        key = 108;
                        break;
                    }
                }
                charArray[i] = (char)(charArray[i] ^ key);
            }
            messages[index] = new String(charArray).intern();
        }
        TAG = ActivityTracker.class.getSimpleName();
    }
    
    public ActivityTracker() {
        this.runningThread = null;
        this.stack = new ActivityQueue();
        this.callbackQueue = new SettingsStore(Workers.queueExecutor);
        this.running = false;
        this.currentActivity = null;
    }
    
    /**
     * Records the resumed activity, then dispatches so listeners queued while no activity was
     * current get run.
     */
    public void onActivityResumed(final Activity activity) {
        this.stack.setActivity(activity);
        this.dispatchToActivity();
    }
    
    public void onActivityPaused(final Activity activity) {
        this.stack.clearActivity(activity);
    }
    
    /**
     * On the main thread the task runs at once through runSafely and is also posted only when
     * Dispatcher.flowFlag is set; off the main thread it is always posted to the view.
     */
    public void runOnViewThread(final View view, final BaseTask baseTask) {
        if (AppDeviceUtils.isMainThread()) {
            this.runSafely(baseTask);
            if (!Dispatcher.flowFlag) {
                return;
            }
        }
        view.post(this.wrapCallback(baseTask));
    }
    
    private BaseTask wrapCallback(final BaseTask baseTask) {
        return new ViewPostTask(this, baseTask);
    }
    
    /**
     * Synchronized, so one task per tracker at a time; saving and restoring the thread and flag
     * lets calls nest, e.g. a task calling runSafely again still sees running true after the inner
     * call returns.
     */
    public synchronized void runSafely(final BaseTask baseTask) {
        final Thread runningThread = this.runningThread;
        this.runningThread = Thread.currentThread();
        final boolean running = this.running;
        this.running = true;
        try {
            TaskScheduler.run(ActivityTracker.TAG, baseTask);
        }
        finally {
            this.runningThread = runningThread;
            this.running = running;
        }
    }
    
    public void postCallback(final BaseTask baseTask) {
        this.queueCallback(new QueuedCallbackTask(this, baseTask));
    }
    
    /**
     * The wrapped task executes under runSafely, so checkRunning passes while it runs.
     */
    public void runWhenActive(final BaseTask baseTask) {
        this.runSafely(new ActiveActivityTask(this, baseTask));
    }
    
    /**
     * Runs the listener inline only when called from inside runSafely or runForActivity on that
     * same thread with an activity present; the tracer end call sits in finally, so it fires even
     * if the listener throws. Otherwise the listener is queued and a dispatch requested.
     */
    public void runWithActivity(final ActivityListener activityListener) {
        final Activity activity = this.stack.getActivity();
        if (this.running && this.runningThread == Thread.currentThread() && activity != null) {
            try {
                if (EventTracer.current != null) {
                    EventTracer.current.traceAction(activityListener);
                }
                activityListener.onActivityChanged(activity);
            }
            finally {
                if (EventTracer.current != null) {
                    EventTracer.current.traceEnd();
                }
            }
            if (!Dispatcher.flowFlag) {
                return;
            }
        }
        this.stack.enqueue(activityListener);
        this.dispatchToActivity();
    }
    
    /**
     * Work goes to the activity's UI thread rather than running here; with no activity it only
     * logs, leaving listeners queued until the next resume.
     */
    private void dispatchToActivity() {
        final Activity activity = this.stack.getActivity();
        if (activity == null) {
            ApptimizeLogger.warning(ActivityTracker.TAG, ActivityTracker.messages[2]);
            return;
        }
        activity.runOnUiThread(new ActivityDispatchRunnable(this, activity));
    }
    
    /**
     * Returns early if the posted activity is no longer current, e.g. it was replaced between
     * posting and this run.
     */
    synchronized void runForActivity(final Activity activity) {
        final boolean flowFlag = Dispatcher.flowFlag;
        if (this.stack.getActivity() != activity) {
            ApptimizeLogger.debug(ActivityTracker.TAG, ActivityTracker.messages[5]);
            return;
        }
        final Thread runningThread = this.runningThread;
        this.runningThread = Thread.currentThread();
        final boolean running = this.running;
        this.running = true;
        final Activity currentActivity = this.currentActivity;
        this.currentActivity = activity;
        try {
            ActivityListener listener = this.stack.poll(activity);
            // With the flag false the loop polls until the queue returns null, draining every
            // listener for this activity; with it true at most one runs per call.
            do {
                if (listener == null) {
                    return;
                }
                TaskScheduler.run(ActivityTracker.TAG, new ActivityListenerTask(this, listener, activity));
                listener = this.stack.poll(activity);
            } while (!flowFlag);
        }
        finally {
            this.runningThread = runningThread;
            this.running = running;
            this.currentActivity = currentActivity;
        }
    }
    
    /**
     * Only queues the task on the executor-backed store; nothing runs on the calling thread here.
     */
    public void queueCallback(final BaseTask baseTask) {
        this.callbackQueue.enqueue(baseTask);
    }
    
    /**
     * A no-op unless BuildConfig.checksEnabled; otherwise any caller that is not the thread inside
     * runSafely or runForActivity gets an IllegalStateException.
     */
    public void checkThread() {
        if (!BuildConfig.checksEnabled) {
            return;
        }
        if (this.runningThread == Thread.currentThread()) {
            return;
        }
        ApptimizeLogger.errorTagged(ActivityTracker.TAG, ActivityTracker.messages[7]);
        throw new IllegalStateException(ActivityTracker.messages[6]);
    }
    
    /**
     * Unlike checkThread, this check is not gated by BuildConfig.checksEnabled.
     */
    public void checkActivity(final Activity activity) {
        if (this.stack.getActivity() != activity) {
            ApptimizeLogger.errorTagged(ActivityTracker.TAG, ActivityTracker.messages[1]);
            throw new IllegalStateException(ActivityTracker.messages[0]);
        }
    }
    
    /**
     * The thread test comes first, so with checks enabled a wrong thread fails before the running
     * flag is examined.
     */
    public void checkRunning() {
        this.checkThread();
        if (!this.running) {
            ApptimizeLogger.errorTagged(ActivityTracker.TAG, ActivityTracker.messages[3]);
            throw new IllegalStateException(ActivityTracker.messages[4]);
        }
    }
}
