/*
 * Erases the user's attributes and customer id, clears the running SDK's data and, when the owner
 * asks, sets the SDK up again from scratch. The new setup rebuilds logging, the server config, the
 * API client and the SDK parameters from the old SDK's properties before queueing setup, and a
 * settings failure is only logged.
 */
package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Properties;

class ClearDataTask extends BaseTask {
    
    ClearDataTask(QueueClearDataTask owner) {
        this.owner = owner;
    }
    
    @Override
    public void run() {
        // Reset before the sdk check, so even with no SDK running the next setup starts with no
        // attributes and no user id.
        Apptimize.userAttributes = new HashMap();
        Apptimize.customerUserId = null;
        if (Apptimize.sdk != null) {
            // The context and app key are read before clearData and reused below for the new
            // setup.
            Context context = Apptimize.sdk.getContext();
            String appKey = Apptimize.sdk.getAppKey();
            Apptimize.sdk.clearData();
            if (this.owner.setupAgain) {
                try {
                    Properties properties = Apptimize.sdk.getProperties();
                    String guid = AppDeviceUtils.getStoredIdentifier(context, Apptimize.env);
                    // Developer mode carries over from the old SDK, and logging is started again
                    // with that setting.
                    DeveloperModeChecker developerModeChecker = new DeveloperModeChecker(Apptimize.sdk.isDeveloperMode());
                    Apptimize.initLogging(context, guid, developerModeChecker.isDeveloperMode());
                    ServerConfig config = Apptimize.serverConfig(properties);
                    DeviceInfo deviceInfo = new DeviceInfo(AppDeviceUtils.getDeviceDescription(), AppDeviceUtils.getSdkVersion());
                    ApiClient apiClient = new ApiClient(config, new SecureRandom(), deviceInfo, appKey, Apptimize.env, Apptimize.trustManagers);
                    SdkParametersManager sdkParametersManager = new SdkParametersManager(Apptimize.env, SdkInstance.getSdkParameters(properties));
                    // Setup is queued rather than run here, using the old SDK's options and
                    // properties.
                    Apptimize.queueSetup(context, appKey, guid, apiClient, developerModeChecker, Apptimize.sdk.getOptions(), properties, sdkParametersManager);
                } catch (InvalidSettingsException e) {
                    Log.e(Apptimize.TAG, message, e);
                }
            }
        }
    }
    
    final QueueClearDataTask owner;
    
    private static final String message;
    
    static {
        char[] chars = "".toCharArray();
        int position = 0;
        // XOR every character with a key that repeats every five positions
        while (position < chars.length) {
            int key;
            switch (position % 5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 47;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
            position++;
        }
        message = new String(chars).intern();
    }
}
