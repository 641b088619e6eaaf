/*
 * Decides whether the app is in the foreground or background from the activity start and stop
 * calls fed by the ActivityCallbacks registered in the constructor. A weak set holds the started
 * activities. The first one to arrive moves the state to STARTED and tells listeners; the last one
 * to leave moves it to STOPPING and schedules the constructor's task 600 ms ahead.
 * notifyBackground then completes the move to STOPPED and tells listeners. A start during STOPPING
 * returns silently to STARTED, so a quick activity switch reports neither background nor
 * foreground.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ForegroundTracker {
    /**
     * Two warning messages, produced at class load by decode().
     */
    private static final String[] STRINGS = {decode(""), decode("")};
    private static final String TAG = ForegroundTracker.class.getSimpleName();

    /**
     * Copy-on-write, so a listener can be added while another thread is iterating during a
     * notification.
     */
    private List<ListenerEntry> listeners = new CopyOnWriteArrayList<>();
    /**
     * Weak keys let an activity that is collected without reporting a stop drop out of the set;
     * the set is only touched under this object's lock.
     */
    private Set<Activity> resumedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private DelayScheduler handler;
    private final ApptimizeConfigCache killSwitch;
    /**
     * STOPPED becomes STARTED on the first start, and STARTED becomes STOPPING on the last stop.
     * STOPPING becomes STOPPED in notifyBackground, or goes back to STARTED on a new start. The
     * state is guarded by this object's lock.
     */
    private TrackingState state;

    public ForegroundTracker(SdkManager applicationHolder, Environment environment, ApptimizeConfigCache killSwitch) {
        this.handler = environment.getStore().createScheduler(new ReloadTask(this));
        this.state = TrackingState.STOPPED;
        this.killSwitch = killSwitch;
        // Without an application holder, no callbacks are registered, and the state changes only
        // if the track methods are called directly.
        if (applicationHolder != null) {
            applicationHolder.registerCallbacks(new ActivityCallbacks(this));
        }
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decode(String value) {
        // XORs each character with a key that repeats every five positions and interns the result;
        // applying it twice gives back the input.
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 27;
                    break;
                case 2:
                    key = 63;
                    break;
                case 3:
                    key = 16;
                    break;
                default:
                    key = 83;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public void addListener(ActivityCallback listener) {
        this.listeners.add(new ListenerEntry(killSwitch, listener));
    }

    public synchronized boolean isForeground() {
        // STOPPING still counts as foreground until notifyBackground runs.
        return this.state != TrackingState.STOPPED;
    }

    private synchronized void scheduleBackground() {
        switch (this.state) {
            case STOPPING:
            case STOPPED:
                // A further last stop while already leaving or gone only logs a warning and
                // schedules nothing.
                ApptimizeLogger.warningTagged(TAG, STRINGS[0]);
                return;
            default:
                this.state = TrackingState.STOPPING;
                // During this 600 ms window, a new activity start resets the state to STARTED
                // without notifying anyone.
                this.handler.schedule(600L);
        }
    }

    /**
     * Only a pending STOPPING becomes STOPPED; in any other state, such as after a start cancelled
     * the leave, nothing is reported.
     */
    final void notifyBackground() {
        boolean background = false;
        synchronized (this) {
            switch (this.state) {
                case STOPPING:
                    this.state = TrackingState.STOPPED;
                    background = true;
                default:
                    break;
            }
        }
        // Listeners are called outside the lock, so their code cannot block activity tracking or
        // deadlock with it.
        if (background) {
            Iterator iterator = this.listeners.iterator();
            while (iterator.hasNext()) {
                ((ActivityCallback) iterator.next()).onAppBackground();
            }
        }
    }

    private void notifyResumed(Activity activity) {
        boolean foreground = false;
        synchronized (this) {
            switch (this.state) {
                case STARTED:
                    // A foreground report while already STARTED is logged and not repeated.
                    ApptimizeLogger.warningTagged(TAG, STRINGS[1]);
                    break;
                case STOPPING:
                    // Return within the grace window: listeners are not told, because they never
                    // heard of a background.
                    this.state = TrackingState.STARTED;
                    break;
                case STOPPED:
                    this.state = TrackingState.STARTED;
                    foreground = true;
                    break;
                default:
                    break;
            }
        }
        if (foreground) {
            Iterator iterator = this.listeners.iterator();
            while (iterator.hasNext()) {
                ((ActivityCallback) iterator.next()).onActivityResumed(activity);
            }
        }
    }

    final void trackActivityStart(Activity activity) {
        boolean isFirstResumedActivity;
        synchronized (this) {
            // The check and the add happen in one locked step, so two concurrent starts cannot
            // both see themselves as first.
            isFirstResumedActivity = this.resumedActivities.isEmpty();
            this.resumedActivities.add(activity);
        }
        // Only the first started activity reports; for example, A starts and reports, then B
        // starts and stays silent.
        if (isFirstResumedActivity) {
            notifyResumed(activity);
        }
    }

    final void trackActivityStop(Activity activity) {
        synchronized (this) {
            // Stops of untracked activities are ignored, so a repeated stop cannot schedule the
            // background twice.
            if (!this.resumedActivities.contains(activity)) {
                // Activity is not in the set of resumed activities
                return;
            }
            this.resumedActivities.remove(activity);
            if (!this.resumedActivities.isEmpty()) {
                // Another activity is still started, ignore this stop.
                return;
            }
        }
        // All tracked activities have stopped.
        scheduleBackground();
    }

}
