/*
 * Two app-level lifecycle signals: an activity resumed, and the app gone to background.
 */
package com.apptimize;

import android.app.Activity;

/** App-level lifecycle: the first activity after background, and background. */
interface ActivityCallback {
    void onActivityResumed(Activity activity);

    void onAppBackground();
}
