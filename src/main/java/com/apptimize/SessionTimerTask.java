/*
 * On each timer tick, hands a ScheduledTask wrapping this task to TaskScheduler under
 * DashboardSession's tag, keeping the session reachable.
 */
package com.apptimize;

import java.util.TimerTask;

class SessionTimerTask extends TimerTask
{
    final /* synthetic */ DashboardSession session;

    SessionTimerTask(final DashboardSession session) {
        super();
        this.session = session;
    }

    @Override
    public void run() {
        TaskScheduler.run(DashboardSession.TAG, new ScheduledTask(this));
    }
}
