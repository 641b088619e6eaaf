/*
 * Tracks foreground state for a DataDispatcher: any activity resume marks it foreground and an
 * app-background event marks it background.
 */
package com.apptimize;

import android.app.Activity;

class ActivityLifecycleForwarder implements ActivityCallback {
	final DataDispatcher dispatcher;

	ActivityLifecycleForwarder(DataDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		dispatcher.setInBackground(false);
	}

	@Override
	public void onAppBackground() {
		dispatcher.setInBackground(true);
	}
}
