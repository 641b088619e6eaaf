/*
 * Answers every StateProvider getContext call by returning ExperimentManager.createSnapshot() from
 * the wrapped store.
 */
package com.apptimize;

public class DataSourceAdapter implements StateProvider {
	final ExperimentManager store;

	public DataSourceAdapter(ExperimentManager store) {
		this.store = store;
	}

	@Override
	public EvaluationContext getContext() {
		return store.createSnapshot();
	}

}
