/*
 * Asks the persister to persist when run, but only in the primary process; in any other process
 * the run does nothing.
 */
package com.apptimize;

final class PersistTask extends BaseTask {
    final Environment env;
    final EntryPersister persister;

    PersistTask(Environment env, EntryPersister persister) {
        this.env = env;
        this.persister = persister;
    }

    @Override
    public void run() {
        if (env.getTracker().isPrimary()) persister.persist();
    }
}
