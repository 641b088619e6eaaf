package com.apptimize;

public class DataSourceAdapter implements StateProvider {
	final DataStore store;

	public DataSourceAdapter(DataStore store) {
		this.store = store;
	}

	@Override
	public DataSnapshot getConfig() {
		return store.createSnapshot();
	}

}
