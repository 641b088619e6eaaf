package com.apptimize;

public class DataSourceAdapter implements StateProvider {
	final ExperimentManager store;

	public DataSourceAdapter(ExperimentManager store) {
		this.store = store;
	}

	@Override
	public EvaluationContext getConfig() {
		return store.createSnapshot();
	}

}
