package com.apptimize;

import android.content.Context;

import java.util.Properties;

final class sa extends BaseTask {
    
    sa(String appKey, Context context, Properties configurableProperties, ApptimizeOptions options, bg apiClient, String guid, g9 sdkParametersManager, mo developerModeChecker) {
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
        h5.d(new se(this));
    }
    
    final bg apiClient;
    
    final String appKey;
    
    final Properties configurableProperties;
    
    final Context context;
    
    final mo developerModeChecker;
    
    final String guid;
    
    final ApptimizeOptions options;
    
    final g9 sdkParametersManager;
}
