/*
 * Moves upload entries through the SDK's tracker thread. send() posts a task that stores the
 * entry, tagged with the current user id, in the uploader's queue store; an IMMEDIATE entry is
 * written at once. flush() posts a write and, off the tracker thread, waits on a latch that
 * sendPending releases. After an upload, writeEvents runs a task that deletes the posted entries
 * in one database transaction. suspend() and resume() only toggle the flag that isDisabled
 * reports.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores an EventUploader's entries in the app's database, on the SDK's thread, and deletes them on the uploading
 * thread once the server has them; what fails to upload stays stored and goes with the next upload.
 */
class DefaultSendState implements SendState {
    static final String TAG = DefaultSendState.class.getSimpleName();
    final EventUploader uploader;
    /**
     * compareAndSet lets only one caller flip this flag, so sendStartup runs once even when
     * several tasks race.
     */
    private final AtomicBoolean started = new AtomicBoolean();
    private volatile boolean suspended;
    /**
     * Volatile so that a user id set by one thread is seen by the thread that stores entries.
     */
    private volatile String userId;
    private volatile CountDownLatch flushed;

    DefaultSendState(EventUploader uploader) {
        this.uploader = uploader;
    }

    /** The first task of the sender marks the start of the session in the upload. */
    static void ensureStarted(DefaultSendState state) {
        if (state.started.compareAndSet(false, true)) {
            state.uploader.sendStartup();
        }
    }

    static void storeEntry(DefaultSendState state, UploadRequest<?, ?> request, EntryStore mode) {
        try {
            // The user id is read when the entry is stored, not when send() was called. While no
            // id is set, org.json's put with null leaves the entry without a userId key.
            state.uploader.queueStore.add(request.toJson().put("userId", state.userId));
            if (mode == EntryStore.IMMEDIATE) {
                state.uploader.queueStore.flush();
            }
        } catch (JSONException e) {
            ApptimizeLogger.warning(TAG, "Entry " + request.getType() + " not stored", e);
        }
    }

    /** Entries stored from now on are the given customer user's. */
    static void storeUserId(DefaultSendState state, String userId) {
        state.userId = userId;
    }

    static void sendPending(DefaultSendState state) {
        state.uploader.queueStore.flush();
        // The latch is read into a local so that the null check and countDown act on the same
        // object even if another flush replaces the field.
        CountDownLatch latch = state.flushed;
        if (latch != null) {
            latch.countDown();
        }
    }

    /** The server has the posted entries. */
    void handleResponse(List<JSONObject> posted, HttpURLConnection connection) {
        ApptimizeLogger.verboseTagged(TAG, posted.size() + " entries uploaded to " + connection.getURL());
        DatabaseConnection db = uploader.database.getTable().open();
        try {
            // The delete and the success mark are in one transaction; if the delete throws, end()
            // rolls it back and the entries stay stored for the next upload.
            db.delete(posted);
            db.markSuccessful();
        } finally {
            db.end();
        }
    }

    private void post(BaseTask task) {
        uploader.environment.getTracker().post(task);
    }

    @Override
    public void updateSession(String userId) {
        post(new SetUserIdTask(this, userId));
    }

    /** Writes the buffered entries; off the SDK's thread, waits a moment for it. */
    @Override
    public void flush() {
        CountDownLatch latch = new CountDownLatch(1);
        // The latch is published before the task is posted, so the task finds it when it runs.
        flushed = latch;
        post(new FlushEntriesTask(this));
        // On the tracker's own thread, waiting would block the very task being waited for, so the
        // wait is skipped there.
        if (!uploader.environment.getTracker().isCurrentThread()) {
            new WaitForLatchTask(this, latch).run();
        }
    }

    @Override
    public void resume() {
        suspended = false;
    }

    @Override
    public void suspend() {
        suspended = true;
    }

    @Override
    public boolean isDisabled() {
        // The result comes only from the flag that suspend and resume set.
        return suspended;
    }

    /** Deletes the uploaded entries at once, before the next upload reads the stored ones. */
    @Override
    public void writeEvents(List<JSONObject> events, HttpURLConnection connection) {
        TaskScheduler.run(TAG, new UploadResponseTask(this, events, connection));
    }

    @Override
    public void send(UploadRequest<?, ?> request, EntryStore mode) {
        post(new EntryAddTask(this, request, mode));
    }
}
