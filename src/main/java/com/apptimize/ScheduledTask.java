/*
 * A task that forwards one tick to the session of the timer task it was built with.
 */
package com.apptimize;

/** The dashboard session's timer tick (SessionTimerTask): reconnects a dropped session. */
class ScheduledTask extends BaseTask {
    private final SessionTimerTask timerTask;

    ScheduledTask(SessionTimerTask timerTask) {
        this.timerTask = timerTask;
    }

    @Override
    public void run() {
        timerTask.session.tick();
    }
}
