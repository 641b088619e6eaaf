/*
 * Bridges a RequestCallback of string sets to the fetcher's task callback. A success with data
 * forwards the task URL and the strings. An empty success, a failure and a cancellation all become
 * onFailure with the task URL. Each path first logs a line using the decoded messages table.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.Set;

class UrlCallbackAdapter implements RequestCallback<Set<String>>
{
    final UrlFetcher fetcher;

    private static final String[] messages;

    static {
        String[] encoded = {"", "", "", "", "", ""};
        messages = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++)
            messages[index] = decode(encoded[index]);
    }

    //xor the characters with a shifting number as the key
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 89;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 34;
                    break;
                default:
                    key = 30;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    UrlCallbackAdapter(UrlFetcher fetcher)
    {
        this.fetcher = fetcher;
    }

    @Override
    public void onSuccess(Set<String> strings, HttpURLConnection conn)
    {
        ApptimizeLogger.infoTagged(ApiClient.TAG, messages[4]);
        // Building this line calls strings.toString(), so a null set throws here before the task
        // callback runs.
        ApptimizeLogger.debugTagged(ApiClient.TAG, messages[3] + fetcher.task.url + messages[5] + strings.toString());
        fetcher.task.callback.onSuccess(fetcher.task.url, strings);
    }

    @Override
    public void onEmptySuccess()
    {
        ApptimizeLogger.infoTagged(ApiClient.TAG, messages[2]);
        // An empty response is treated the same as a failed one by the task callback.
        fetcher.task.callback.onFailure(fetcher.task.url);
    }

    @Override
    public void onFailure()
    {
        ApptimizeLogger.errorTagged(ApiClient.TAG, messages[1]);
        fetcher.task.callback.onFailure(fetcher.task.url);
    }

    @Override
    public void onCancelled()
    {
        // This is the only untagged call in the adapter, so in non-debug builds a cancellation
        // writes no log at all but is still reported as a failure.
        ApptimizeLogger.info(ApiClient.TAG, messages[0]);
        fetcher.task.callback.onFailure(fetcher.task.url);
    }
}
