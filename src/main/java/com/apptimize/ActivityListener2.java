package com.apptimize;

import android.app.Activity;

public interface ActivityListener2 {

	void onActivityChanged(Activity activity);
}
