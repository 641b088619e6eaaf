/*
 * Drives a DashboardSession's state from sync callbacks: a reset starts the first load or reloads
 * a loaded session, and a refresh schedules the session's timer.
 */
package com.apptimize;

class StateListener implements SyncCallbacks {

    final DashboardSession session;

    StateListener(DashboardSession session) {
        this.session = session;
    }

    @Override
    public void onReset() {
        // Locking the session keeps the state check and change atomic with other code that also
        // locks it.
        synchronized (session) {
            if (this.session.state == State.PENDING) {
                this.session.state = State.LOADING;
                session.load();
                // Outside debug mode a fresh load ends here; debug builds fall through to the
                // LOADED check.
                if (!BuildFlags.debugMode) {
                    return;
                }
            }
            if (this.session.state == State.LOADED) {
                session.reload();
            }
        }
    }

    @Override
    public void onRefresh() {
        session.timer.schedule(5L);
    }

}
