/*
 * Chains the group's listeners so each listener's fetch gets control before the next listener's,
 * and then runs a final task. Each step wraps the rest of the group in a new task and passes it as
 * the listener's continuation. For example, with listeners A and B, A gets a task that calls B,
 * and B gets a task that runs next. A listener that never runs its continuation ends the chain
 * there.
 */
package com.apptimize;

/**
 * Runs fetch on each listener of the group in turn, each continuing with the rest, then runs next.
 */
class UpdateListenersTask extends BaseTask {
    static final String TAG = UpdateListenersTask.class.getSimpleName();
    private final ListenerGroup<LifecycleListener> group;
    private final BaseTask next;
    private final ImageBatch data;

    UpdateListenersTask(ListenerGroup<LifecycleListener> group, BaseTask next, ImageBatch data) {
        this.group = group;
        this.next = next;
        this.data = data;
    }

    @Override
    public void run() {
        // An empty group goes straight to next, whether it was empty from the start or the last
        // listener has been reached.
        if (group.isEmpty()) {
            next.run();
        } else {
            group.first().fetch(data, new UpdateListenersTask(group.rest(), next, data));
        }
    }
}
