/*
 * Coalesces upload requests through a DelayScheduler that runs this task, which in turn asks the
 * registered ExperimentManager to upload its results. The manager then calls upload with
 * everything to send. upload serialises it into one JSON body and posts it to the upload URL
 * through the ApiClient. register must come first, since run does nothing without a manager.
 * shutdown stops both new scheduling and runs already queued.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The upload session: has the ExperimentManager upload its results a moment after they change (at once when asked),
 * posts each upload to the server and hands back the connection of the server's answer (null: not uploaded).
 */
class Session extends BaseTask {
    static final String TAG = Session.class.getSimpleName();
    /**
     * Used by notifyEventsChanged to give changes a pause before uploading; requestUpload passes 0
     * instead.
     */
    static final long UPLOAD_DELAY = 3000;
    private final ApiClient apiClient;
    private final String uploadUrl;
    private final DelayScheduler scheduler = new DelayScheduler(Workers.scheduler, this);
    private volatile ExperimentManager manager;
    private volatile boolean closed;

    Session(ApiClient apiClient, ServerConfig servers) {
        this.apiClient = apiClient;
        this.uploadUrl = servers.getUploadUrl();
    }

    void register(ExperimentManager manager) {
        this.manager = manager;
    }

    void requestUpload() {
        if (!closed) {
            scheduler.schedule(0);
        }
    }

    void notifyEventsChanged() {
        if (!closed) {
            scheduler.schedule(UPLOAD_DELAY);
        }
    }

    @Override
    public void run() {
        // Read once into a local, so the check and the call use the same manager even if register
        // runs meanwhile. closed is checked again here, so a run scheduled before shutdown uploads
        // nothing.
        ExperimentManager target = manager;
        if (target != null && !closed) {
            target.uploadResults();
        }
    }

    HttpURLConnection upload(List<Long> ids, StoredState state, ExperimentResults results, Map<String, Object> sessionAttributes,
                             Map<String, Object> userAttributes, long sequence, List<JSONObject> events,
                             ExperimentState experiments) {
        String body;
        try {
            // org.json drops a key put with a null value, so "enrolled" is left out of the body
            // when experiments is null.
            body = new JSONObject().put("ids", new JSONArray(ids)).put("version", state.getPayload().getVersion())
                    .put("userId", state.getUserId()).put("participantIds", new JSONArray(state.getParticipantIds()))
                    .put("enrolled", experiments == null ? null : new JSONArray(experiments.getIds()))
                    .put("records", toJson(results.getRecords().values())).put("pending", toJson(results.getPending()))
                    .put("resultsSequence", results.getSequence()).put("sequence", sequence)
                    .put("sessionAttributes", JsonUtil.toJsonObject(sessionAttributes))
                    .put("userAttributes", JsonUtil.toJsonObject(userAttributes)).put("events", new JSONArray(events))
                    .toString();
        } catch (JSONException e) {
            // A body that cannot be built is never posted; the caller gets null, as for a failed
            // upload.
            ApptimizeLogger.warningTagged(TAG, "Results not uploaded", e);
            return null;
        }
        AtomicReference<HttpURLConnection> connection = new AtomicReference<HttpURLConnection>();
        // The callback fills the reference, which is read right after post returns. The result is
        // a connection only if the callback set it by then, and null otherwise.
        apiClient.post(uploadUrl, body, new SuccessConnectionCallback(apiClient, connection));
        return connection.get();
    }

    void shutdown() {
        closed = true;
        scheduler.cancel();
    }

    /**
     * Each record becomes an object of testId, variantId, cycle and enrolledAt, in the order the
     * iterable yields them.
     */
    private static JSONArray toJson(Iterable<ExperimentRecord> records) throws JSONException {
        JSONArray json = new JSONArray();
        for (ExperimentRecord record : records) {
            json.put(new JSONObject().put("testId", record.getTestId()).put("variantId", record.getVariantId())
                    .put("cycle", record.getCycle()).put("enrolledAt", record.getEnrolledAt()));
        }
        return json;
    }
}
