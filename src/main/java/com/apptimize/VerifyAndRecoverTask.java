/*
 * Checks the config manager's validity, in the primary process only. When no check passes, it logs
 * a warning and calls recover, then calls finish in both cases. In other processes it returns
 * without touching the config manager.
 */
package com.apptimize;

class VerifyAndRecoverTask extends BaseTask {
    final Environment env;
    final ConfigManager configManager;

    VerifyAndRecoverTask(ConfigManager configManager, Environment env) {
        this.configManager = configManager;
        this.env = env;
    }

    @Override
    public void run() {
        int safety = Strings.safety;
        if (!env.getTracker().isPrimary()) return;
        boolean verified = false;
        // At most two checks are made. With Strings.safety at 0, a passing check breaks at once
        // and a failing one tries again. With any nonzero value the loop stops after one check.
        for (int i = 0; i < 2; i++) {
            if (configManager.isValid()) {
                verified = true;
                if (safety == 0) break;
            }
            if (safety != 0) break;
        }
        if (!verified) {
            ApptimizeLogger.warning(ConfigManager.TAG, message);
            configManager.recover();
        }
        // finish runs whether or not recovery happened.
        configManager.finish();
    }
    /**
     * Built once at class load: each character is XOR-ed with one of five masks, chosen by its
     * index modulo 5.
     */
    private static final String message;
    static {
        String key = "";

        char[] chars = key.toCharArray();

        for (int i = 0, l = chars.length; i < l; i++)
        {
            switch (i % 5) {
                case 0:
                    chars[i] = (char) (chars[i] ^ 0x72);
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ 0x56);
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ 0x6c);
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ 0x4);
                    break;
                default:
                    chars[i] = (char) (chars[i] ^ 0x67);
                    break;
            }

        }
        message = new String(chars).intern();
    }
}
