package com.apptimize;

import java.util.TimerTask;

class SessionTimerTask extends TimerTask
{
    final /* synthetic */ DashboardSession outer;

    SessionTimerTask(final DashboardSession session2) {
        super();
        this.outer = session2;
    }

    @Override
    public void run() {
        TaskScheduler.run(DashboardSession.TAG, new ScheduledTask(this));
    }
}
