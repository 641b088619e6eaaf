/*
 * Runs one metadata fetch at a time. reload marks a fetch as running, registers its response
 * callback under the hex hash of the URL list, then queues the post task and a verify-and-recover
 * task. Responses arrive through handleResponse, which feeds the kill switch and queues the parsed
 * VariantStore on the ExperimentManager. finish clears the running mark and closes the pending
 * load on the callback.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the experiment metadata from the servers' URLs (in the process that keeps the state), passes the
 * install-id lists it carries to the kill switch and hands the parsed VariantStore to the ExperimentManager.
 * When no server answered, it tries again later. As a task it is a reload.
 */
class ConfigManager extends BaseTask implements ConfigCallbackHolder {
    static final String TAG = ConfigManager.class.getSimpleName();
    static final long RETRY_DELAY = 60000;
    /** The callback of each fetch running, by the hash of its URLs. */
    private static final Map<String, JsonResponseCallback> fetches = new ConcurrentHashMap<String, JsonResponseCallback>();
    /** Whether fetched metadata is processed even when it is not newer than the state's. */
    private static volatile boolean forceProcessing;

    private final ExperimentManager manager;
    private final ApiClient apiClient;
    private final List<String> urls;
    private final ApptimizeConfigCache killSwitch;
    private final Environment env;
    private final SettingsStore queue = new SettingsStore(Workers.executor);
    private ConfigLoadCallback callback;
    /**
     * Null while no fetch runs; each fetch gets a fresh flag, starting false, shared with its
     * JsonResponseCallback. Guarded by this object's lock.
     */
    private AtomicBoolean success;
    private String urlsHash;

    ConfigManager(ExperimentManager manager, ApiClient apiClient, ServerConfig servers, ApptimizeConfigCache killSwitch,
                  Environment env) {
        this.manager = manager;
        this.apiClient = apiClient;
        this.urls = servers.getMetadataUrls();
        this.killSwitch = killSwitch;
        this.env = env;
    }

    static void setForceProcessing(boolean value) {
        forceProcessing = value;
    }

    static JsonResponseCallback callbackFor(String urlsHash) {
        return fetches.get(urlsHash);
    }

    @Override
    public synchronized void setCallback(ConfigLoadCallback callback) {
        this.callback = callback;
    }

    /** Fetches the metadata anew, unless a fetch is running. */
    synchronized void reload() {
        // A reload during a fetch is dropped, and a secondary process never fetches.
        if (success != null || !env.getTracker().isPrimary()) {
            return;
        }
        success = new AtomicBoolean();
        // A list hashing to 255 gives "ff"; the same URL list always maps to the same key.
        urlsHash = Integer.toHexString(urls.hashCode());
        // Registered before the tasks are queued, so the callback is in place by the time they
        // run.
        fetches.put(urlsHash, new JsonResponseCallback(this, success, urlsHash));
        if (callback != null) {
            // Opens a pending load on the ExperimentManager; finish closes it.
            callback.start();
        }
        queue.enqueue(new UrlPostTask(urls, apiClient, urlsHash));
        // Queued on the same queue after the post task.
        queue.enqueue(new VerifyAndRecoverTask(this, env));
    }

    @Override
    public void run() {
        reload();
    }

    void handleResponse(JSONObject metadata, HttpURLConnection connection, String urlsHash) {
        // The kill switch gets the raw metadata before parsing, so it applies even when parsing
        // fails.
        killSwitch.applyServerConfig(metadata);
        try {
            apply(metadata, urlsHash);
        } catch (JSONException e) {
            ApptimizeLogger.warningTagged(TAG, "Malformed metadata from " + connection.getURL(), e);
            env.getReporter().report(EventType.DATA_ERROR, e);
            // Clears the success flag, so this fetch counts as failed.
            markFailed();
        }
    }

    /** Hands metadata from the given source (its URLs' hash) to the ExperimentManager to apply. */
    void apply(JSONObject metadata, String urlsHash) throws JSONException {
        // Dashboard configs come through here too, with a urlsHash taken from the dashboard's
        // address; forceProcessing is read at the time of the call.
        manager.queueEvent(VariantStore.fromJson(metadata, env), urlsHash, manager.getCustomerUserId(), forceProcessing);
    }

    private synchronized void markFailed() {
        success.set(false);
    }

    void handleFailure() {
        ApptimizeLogger.warningTagged(TAG, "No metadata from a server");
    }

    void handleEmptyResponse() {
        ApptimizeLogger.infoTagged(TAG, "Metadata unchanged");
    }

    void handleCancelled() {
        ApptimizeLogger.infoTagged(TAG, "Metadata fetch cancelled");
    }

    synchronized boolean isValid() {
        return success.get();
    }

    void recover() {
        // Schedules run, and so reload, 60000 ms (one minute) later; if another fetch is running
        // by then, that reload returns at once.
        new DelayedTask(Workers.scheduler, this, RETRY_DELAY);
    }

    synchronized void finish() {
        // Clearing success lets the next reload start; the callback's run ends the pending load
        // that reload began.
        fetches.remove(urlsHash);
        success = null;
        if (callback != null) {
            callback.run();
        }
    }
}
