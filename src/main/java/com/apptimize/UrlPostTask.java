/*
 * Posts an empty body to the URLs in a list, logging each URL behind a fixed prefix before its
 * post. Responses go to a ResponseCallback built around this task, so the callback can read
 * urlsHash and the API client. The list is raw-typed and each element is cast to String.
 */
package com.apptimize;

import java.util.List;

final class UrlPostTask extends BaseTask {
    final List urls;
    final ApiClient apiClient;
    final String urlsHash;

    UrlPostTask(List urls, ApiClient apiClient, String urlsHash) {
        this.urls = urls;
        this.apiClient = apiClient;
        this.urlsHash = urlsHash;
    }

    @Override
    public void run() {
        int safety = Strings.safety;
        for (Object url : urls) {
            ApptimizeLogger.verboseTagged(ConfigManager.TAG, prefix + ((String) url));
            // Each post gets its own callback instance.
            apiClient.post((String) url, "", new ResponseCallback(this));
            // With a nonzero Strings.safety, only the first URL is posted.
            if (safety != 0) break;
        }
    }
    /**
     * Built once at class load: each character is XOR-ed with one of five masks, chosen by its
     * index modulo 5.
     */
    private static final String prefix;
    static {
        String key = "";

        char[] chars = key.toCharArray();

        for (int i = 0, l = chars.length; i < l; i++)
        {
            switch (i % 5) {
                case 0:
                    chars[i] = (char) (chars[i] ^ 0x79);
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ 0x36);
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ 0x5);
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ 0x44);
                    break;
                default:
                    chars[i] = (char) (chars[i] ^ 0x2a);
                    break;
            }

        }
        prefix = new String(chars).intern();
    }
}
