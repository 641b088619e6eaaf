/*
 * Performs one HTTP exchange per post call. It opens the connection with the configured timeouts
 * and the app-key and device headers, applies a TLS context built from the given trust managers on
 * HTTPS, and writes the body when it is non-empty. The outcomes map to callbacks as follows:
 * onFailure for a non-2xx status, an I/O or TLS error, or malformed JSON; onCancelled for an I/O
 * error on an interrupted thread; onEmptySuccess for an empty answer; and onSuccess, with the
 * parsed value and the connection, otherwise.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

/**
 * The SDK's HTTP client. A request with a body is a POST of JSON, one without a GET; it runs on the caller's
 * thread and ends in one call of its callback. A JSON answer comes as a JSONObject (an array as a set of strings),
 * any other as a String.
 */
class ApiClient {
    static final String TAG = ApiClient.class.getSimpleName();

    private final ServerConfig config;
    private final SecureRandom random;
    private final DeviceInfo device;
    private final String appKey;
    private final Environment env;
    private final TrustManager[] trustManagers;

    /** trustManagers: those of the TLS connections, null for the platform's. */
    ApiClient(ServerConfig config, SecureRandom random, DeviceInfo device, String appKey, Environment env,
              TrustManager[] trustManagers) {
        this.config = config;
        this.random = random;
        this.device = device;
        this.appKey = appKey;
        this.env = env;
        this.trustManagers = trustManagers;
    }

    ServerConfig getConfig() {
        return config;
    }

    @SuppressWarnings("unchecked")
    <T> void post(String url, String body, RequestCallback<T> callback) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // HttpURLConnection takes these values as milliseconds; the config's values are cast
            // down to int.
            connection.setConnectTimeout((int) config.getConnectTimeout());
            connection.setReadTimeout((int) config.getReadTimeout());
            connection.setRequestProperty("X-App-Key", appKey);
            connection.setRequestProperty("X-Device", device.toJson().toString());
            if (connection instanceof HttpsURLConnection) {
                SSLContext tls = SSLContext.getInstance("TLS");
                // The null key-manager array means no client certificate is sent. A null
                // trustManagers array makes SSLContext fall back to the platform's default trust.
                tls.init(null, trustManagers, random);
                ((HttpsURLConnection) connection).setSSLSocketFactory(tls.getSocketFactory());
            }
            // An empty body sends nothing, so the request stays a GET. With a body, setDoOutput
            // makes it a POST, and fixed-length streaming sends exactly the UTF-8 byte count
            // without buffering.
            if (body.length() > 0) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }
            int status = connection.getResponseCode();
            // Integer division keeps only the hundreds digit: 204 / 100 is 2 and goes on, while
            // 304 / 100 is 3 and fails.
            if (status / 100 != 2) {
                ApptimizeLogger.warningTagged(TAG, "HTTP " + StatusLine.parseStatusLine(connection.getHeaderField(0)) + " from " + url);
                callback.onFailure();
                return;
            }
            String text = Utils.readText(connection.getInputStream());
            if (text.isEmpty()) {
                callback.onEmptySuccess();
                return;
            }
            String type = connection.getContentType();
            // Without a JSON content type, the raw text is passed on unparsed, even if it looks
            // like JSON.
            Object result = text;
            if (type != null && type.startsWith("application/json")) {
                result = new JSONTokener(text).nextValue();
                // getString turns each element of a top-level array into a string, and the linked
                // set keeps first-seen order while dropping duplicates, so ["a","b","a"] becomes
                // {a, b}.
                if (result instanceof JSONArray) {
                    Set<String> strings = new LinkedHashSet<String>();
                    for (int i = 0; i < ((JSONArray) result).length(); i++) {
                        strings.add(((JSONArray) result).getString(i));
                    }
                    result = strings;
                }
            }
            callback.onSuccess((T) result, connection);
        } catch (IOException | GeneralSecurityException e) {
            ApptimizeLogger.warningTagged(TAG, "Request to " + url + " failed: " + e);
            if (Thread.currentThread().isInterrupted()) {
                callback.onCancelled();
            } else {
                callback.onFailure();
            }
        } catch (JSONException e) {
            // Unlike I/O failures, malformed JSON is also reported to the environment's reporter
            // as a data error.
            ApptimizeLogger.warningTagged(TAG, "Malformed answer from " + url, e);
            env.getReporter().report(EventType.DATA_ERROR, e);
            callback.onFailure();
        }
    }
}
