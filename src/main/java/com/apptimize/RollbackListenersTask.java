/*
 * Chains listeners asynchronously: each gets the data and a continuation task that covers the
 * listeners after it.
 */
package com.apptimize;

/**
 * Runs prefetch on each listener of the group in turn, each continuing with the rest, then runs next.
 */
class RollbackListenersTask extends BaseTask {
    static final String TAG = RollbackListenersTask.class.getSimpleName();
    private final ListenerGroup<LifecycleListener> group;
    private final BaseTask next;
    private final ImageBatch data;

    RollbackListenersTask(ListenerGroup<LifecycleListener> group, BaseTask next, ImageBatch data) {
        this.group = group;
        this.next = next;
        this.data = data;
    }

    @Override
    public void run() {
        if (group.isEmpty()) {
            next.run();
        } else {
            // With listeners A and B, A gets a task over [B], which gives B a task over the empty
            // group, which runs next; a listener that never runs its continuation halts the chain.
            group.first().prefetch(data, new RollbackListenersTask(group.rest(), next, data));
        }
    }
}
