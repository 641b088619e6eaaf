/*
 * One link in a chain of tasks. run passes the stored batch, results, state, previous set and
 * evaluation context to ExperimentStateManager.maybeApply, which decides whether to apply them,
 * and then runs next. If maybeApply throws, next does not run.
 */
package com.apptimize;

import java.util.Set;

/**
 * After the listeners are ready, applies the stored config to the user unless a newer one was applied, then runs next.
 */
class ApplySnapshotTask extends BaseTask {
    static final String TAG = ApplySnapshotTask.class.getSimpleName();
    private final ExperimentStateManager manager;
    private final ImageBatch data;
    private final ExperimentResults results;
    private final StoredState state;
    private final Set<Long> previous;
    private final EvaluationContext context;
    private final BaseTask next;

    ApplySnapshotTask(ExperimentStateManager manager, ImageBatch data, ExperimentResults results, StoredState state,
                      Set<Long> previous, EvaluationContext context, BaseTask next) {
        this.manager = manager;
        this.data = data;
        this.results = results;
        this.state = state;
        this.previous = previous;
        this.context = context;
        this.next = next;
    }

    @Override
    public void run() {
        manager.maybeApply(data, results, state, previous, context);
        next.run();
    }
}
