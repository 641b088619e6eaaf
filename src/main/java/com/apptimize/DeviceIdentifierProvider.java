/*
 * Reads the device's ANDROID_ID from Settings.Secure through the context's content resolver.
 */
package com.apptimize;

import android.content.Context;
import android.provider.Settings;

class DeviceIdentifierProvider {
    static String getIdentifier(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
