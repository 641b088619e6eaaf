package com.apptimize;

final class PersistTask extends BaseTask {
    final TaskDispatcher2 env;
    final EntryPersister persister;

    PersistTask(TaskDispatcher2 env, EntryPersister persister) {
        this.env = env;
        this.persister = persister;
    }

    @Override
    public void run() {
        if (env.getClock().isEnabled()) persister.persist();
    }
}
