package com.apptimize;

import android.content.Context;

import java.util.Properties;

final class sa extends BaseTask {
    
    sa(String appKey, Context context, Properties configurableProperties, ApptimizeOptions options, ApiClient apiClient, String guid, SdkParametersManager sdkParametersManager, mo developerModeChecker) {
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
        Apptimize.tasks.enqueue(new se(this));
    }
    
    final ApiClient apiClient;
    
    final String appKey;
    
    final Properties configurableProperties;
    
    final Context context;
    
    final mo developerModeChecker;
    
    final String guid;
    
    final ApptimizeOptions options;
    
    final SdkParametersManager sdkParametersManager;
}
