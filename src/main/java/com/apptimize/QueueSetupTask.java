/*
 * Holds everything setup needs (app key, context, properties, options, API client, guid, SDK
 * parameters and developer-mode checker). When run, it enqueues a SetupTask built from itself on
 * Apptimize.tasks. The fields are final and package-visible so that SetupTask can read them after
 * the handoff.
 */
package com.apptimize;

import android.content.Context;

import java.util.Properties;

final class QueueSetupTask extends BaseTask {
    
    QueueSetupTask(String appKey, Context context, Properties configurableProperties, ApptimizeOptions options, ApiClient apiClient, String guid, SdkParametersManager sdkParametersManager, DeveloperModeChecker developerModeChecker) {
        this.appKey = appKey;
        this.context = context;
        this.configurableProperties = configurableProperties;
        this.options = options;
        this.apiClient = apiClient;
        this.guid = guid;
        this.sdkParametersManager = sdkParametersManager;
        this.developerModeChecker = developerModeChecker;
    }
    
    @Override
    public void run() {
        Apptimize.tasks.enqueue(new SetupTask(this));
    }
    
    final ApiClient apiClient;
    
    final String appKey;
    
    final Properties configurableProperties;
    
    final Context context;
    
    final DeveloperModeChecker developerModeChecker;
    
    final String guid;
    
    final ApptimizeOptions options;
    
    final SdkParametersManager sdkParametersManager;
}
