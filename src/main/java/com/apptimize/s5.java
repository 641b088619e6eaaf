package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Properties;

class s5 extends BaseTask {
    
    s5(sd owner) {
        this.owner = owner;
    }
    
    @Override
    public void run() {
        Apptimize.q = new HashMap();
        Apptimize.C = null;
        if (Apptimize.B != null) {
            Context context = Apptimize.B.h();
            String appKey = Apptimize.B.g();
            Apptimize.B.m();
            if (this.owner.setupAgain) {
                try {
                    Properties properties = Apptimize.B.k();
                    String guid = AppDeviceUtils.getStoredIdentifier(context, Apptimize.y);
                    mo developerModeChecker = new mo(Apptimize.B.c());
                    Apptimize.initLogging(context, guid, developerModeChecker.b());
                    ServerConfig config = Apptimize.serverConfig(properties);
                    DeviceInfo deviceInfo = new DeviceInfo(AppDeviceUtils.getDeviceDescription(), AppDeviceUtils.getSdkVersion());
                    ApiClient apiClient = new ApiClient(config, new SecureRandom(), deviceInfo, appKey, Apptimize.y, Apptimize.m);
                    SdkParametersManager sdkParametersManager = new SdkParametersManager(Apptimize.y, pj.a(properties));
                    Apptimize.a(context, appKey, guid, apiClient, developerModeChecker, Apptimize.B.l(), properties, sdkParametersManager);
                } catch (i_ e) {
                    Log.e(Apptimize.b, d, e);
                }
            }
        }
    }
    
    final sd owner;
    
    private static final String d;
    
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
        d = new String(chars).intern();
    }
}
