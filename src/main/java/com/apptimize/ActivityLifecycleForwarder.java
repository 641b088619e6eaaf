package com.apptimize;

import android.app.Activity;

class ActivityLifecycleForwarder implements AppLifecycleListener {
	final DataDispatcher dispatcher;

	private ActivityLifecycleForwarder(DataDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	@Override
	public void onAppForeground() {
		dispatcher.setActive(true);
	}

	@Override
	public void onAppBackground(Activity lastActivityPaused) {
		dispatcher.setActive(false);
	}

	@Override
	public void onActivityStopped(Activity activity) {
		onAppBackground(activity);
	}
}
