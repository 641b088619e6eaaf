package com.apptimize;

import java.util.TimerTask;

class SessionTimerTask extends TimerTask
{
    final /* synthetic */ Session2 outer;

    SessionTimerTask(final Session2 session2) {
        super();
        this.outer = session2;
    }

    @Override
    public void run() {
        TaskScheduler.run(Session2.TAG, new ScheduledTask(this));
    }
}
