/*
 * Turns SDK activity (custom events, attribute maps, records, record batches, screens, startup and
 * shutdown) into upload requests and hands each to a SendState, which does the sending, flushing,
 * suspending and writing. Each send method builds a request and calls sendRequest, which stamps
 * the current clock times, elapsedOffset and device identity, then records the suspend flag and
 * dispatches. retryRequest takes the same path but keeps the times stored in the request. Storage
 * queries open the database table on the tracker's thread under a StrictMode policy that permits
 * disk writes. Most methods synchronize on the instance, so state and isSuspended are read and
 * written under one lock.
 */
package com.apptimize;

import android.os.StrictMode;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class EventUploader {
	/**
	 * Each entry comes from decode when the class loads: indexes 0 and 2 register updateSession
	 * and retryRequest with the method builder, 1 is logged if a method lookup fails, and 3 is
	 * logged when screens arrive while suspended.
	 */
	private static final String[] STRINGS = {decode(""), decode(""), decode(""), decode("")};

	static final String TAG = EventUploader.class.getSimpleName();
	/**
	 * Set once by createTransport; every send, flush, suspend, resume, session update and write
	 * goes through it.
	 */
	private SendState state;
	/**
	 * Whether sending of screen events is suspended.
	 */
	private boolean isSuspended = false;

	private final SessionIdentity sessionInfo;
	final ConfigSource database;
	final SettingsStore settings;
	final Environment environment;
	/**
	 * Wall time minus elapsed time at construction; for example, epoch 1,000,000 and elapsed
	 * 40,000 give 960,000, so a later elapsed 50,000 plus the offset is 1,010,000. Every request
	 * carries this value.
	 */
	final long elapsedOffset;
	final ConfigStore config;
	RequestQueue sender;
	final EntryPersister queueStore;
	public static boolean enabled = false;

	public EventUploader(ConfigSource database, SessionIdentity sessionInfo, final ConfigStore config, ClientRegistry callbackHelper, Environment environment, EntryPersister queueStore, SettingsStore settings) {
		this.database = database;
		this.sessionInfo = sessionInfo;
		this.config = config;
		this.environment = environment;
        long epochTime = environment.getClock().getEpochTime();
		// Both clock readings are taken back to back so the offset reflects one moment.
		this.elapsedOffset = epochTime - environment.getClock().getElapsedTime();
		this.queueStore = queueStore;
		this.settings = settings;
		try {
			// The method lookups must match the declared parameter types exactly; if either lookup
			// fails, the error is logged and sender stays null.
			sender = new ReflectiveMethodBuilder(this)
					.withMethod(STRINGS[2], EventUploader.class.getDeclaredMethod("retryRequest", UploadRequest.class, EntryStore.class))
					.withMethod(STRINGS[0], EventUploader.class.getDeclaredMethod("updateSession", String.class))
					.build(environment.getTracker());
		} catch (NoSuchMethodException e) {
			ApptimizeLogger.errorTagged(TAG, STRINGS[1], e);
		}
		// Created after every field is set because the new state receives this instance, and
		// registration follows it so the helper gets a fully built uploader.
		this.state = createTransport();
		callbackHelper.register(this);
	}

	/**
	 * Decodes an obfuscated string constant.
	 */
	private static String decode(String value) {
		// XORs each character with one of five keys picked by index mod 5. For example, index 7
		// gives 7 % 5 = 2, so key 46. Applying the same keys again restores the input. The result
		// is interned.
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 125;
					break;
				case 1:
					key = 25;
					break;
				case 2:
					key = 46;
					break;
				case 3:
					key = 65;
					break;
				default:
					key = 4;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public synchronized void updateSession(String sessionId) {
		this.state.updateSession(sessionId);
	}

	/** Ends the session: marks its end, writes what is buffered, and takes no more entries. */
	public synchronized void stop() {
		// The shutdown request is handed to the state first, so it already precedes the flush and
		// the suspension.
		sendShutdown();
		flushUploads();
		suspendUploads();
	}

	public synchronized void flushUploads() {
		this.state.flush();
	}

	/**
	 * Unlike flushUploads, this and suspendUploads take no lock and leave all coordination to the
	 * state.
	 */
	public void resumeUploads() {
		this.state.resume();
	}

	public void suspendUploads() {
		this.state.suspend();
	}

	protected synchronized void handleRequest(UploadRequest<?, ?> data, EntryStore mode) {
		// Every request resets the flag: it is true only after a SUSPEND request, so any other
		// type clears it. sendScreens reads it.
		this.isSuspended = data.getType() == RequestType.SUSPEND;
		dispatch(data, mode);
	}

	protected synchronized void sendCustomEvent(String eventName, EventProperties props, Map<String, Object> userAttributeChanges) {
		UploadRequest<?, ?> data = CustomEventRequest.create().withName(eventName).withProperties(props).withAttributes(userAttributeChanges);
		// Custom events, records, shutdown, batches and record lists go out IMMEDIATE; attribute
		// maps, startup and screens go out BATCHED.
		sendRequest(data, EntryStore.IMMEDIATE);
	}

	protected synchronized void sendMapEvent(String eventName, Map<String, Object> attributes) {
		UploadRequest<?, ?> data = AttributeEventRequest.create().withName(eventName).withAttributes(attributes);
		sendRequest(data, EntryStore.BATCHED);
	}

	protected synchronized void sendRecord(EventRecord e) {
		UploadRequest<?, ?> data = RecordEventRequest.create().withKey(e.getKey()).withRecord(e);
		sendRequest(data, EntryStore.IMMEDIATE);
	}

	protected synchronized void sendStartup() {
		UploadRequest<?, ?> data = StartupRequest.create();
		sendRequest(data, EntryStore.BATCHED);
	}

	protected synchronized void sendShutdown() {
		UploadRequest<?, ?> data = ShutdownRequest.create();
		sendRequest(data, EntryStore.IMMEDIATE);
	}

	protected synchronized void sendBatch(int count, Set<Long> recordsIds, List<EventRecord> userAttributeChanges) {
		// The count argument becomes the request's version.
		UploadRequest<?, ?> data = BatchRequest.create().withVersion(count).withRecordIds(recordsIds).withRecords(userAttributeChanges);
		sendRequest(data, EntryStore.IMMEDIATE);
	}

	protected synchronized void sendRecords(Set<Long> recordsIds, List<EventRecord> userAttributeChanges) {
		// applyIdentity sets the identity again from the same source before dispatch.
		UploadRequest<?, ?> data = RecordsRequest.create().withRecordIds(recordsIds).withRecords(userAttributeChanges).withIdentity(sessionInfo.forDevice(DeviceInfo.current()));
		sendRequest(data, EntryStore.IMMEDIATE);
	}

	protected synchronized void sendScreens(List<ViewKey> screens) {
		// While suspended, screens are dropped only when BuildFlags.flag is 0; otherwise the log
		// line is written and the screens are still sent.
		if (this.isSuspended) {
			ApptimizeLogger.debug(TAG, STRINGS[3]);
			if (BuildFlags.flag == 0) {
				return;
			}
		}
		UploadRequest<?, ?> data = ScreensRequest.create().withScreens(screens);
		sendRequest(data, EntryStore.BATCHED);
	}

	protected synchronized void onScreensSent(List<ViewKey> screens) {
	}

	protected synchronized void retryRequest(UploadRequest<?, ?> data, EntryStore mode) {
		if (this.state.isDisabled()) {
			return;
		}
		// Uses the times stored in the request, not the clock, so a retried request keeps its
		// original timestamps, while its identity is refreshed.
		applyTiming(data, data.getEpochTime(), data.getElapsedTime());
		handleRequest(data, mode);
	}

	protected synchronized List<JSONObject> drainStoredEvents() {
		// Must run on the tracker's thread. The persister is flushed before the table is read.
		environment.getTracker().checkThread();
		this.queueStore.flush();

		List<JSONObject> dataList = new ArrayList<>();

		// Returns the previous policy, which the finally block restores even if the read throws.
		StrictMode.ThreadPolicy e = StrictMode.allowThreadDiskWrites();
		try {
			DatabaseConnection connection = this.database.getTable().open();

			try {
				dataList = connection.readAll();
				// Reached only if readAll succeeds, while end always runs. A read failure
				// propagates instead of returning a list.
				connection.markSuccessful();
			} finally {
				connection.end();
			}
		} finally {
			StrictMode.setThreadPolicy(e);
		}

		return dataList;
	}

	protected synchronized boolean hasPendingEvents() {
		// A non-primary tracker reports no pending events without touching the database.
		if (!environment.getTracker().isPrimary()) {
			return false;
		} else {
			return countStoredEvents() != 0;
		}
	}

	protected synchronized int countStoredEvents() {
		environment.getTracker().checkThread();
        StrictMode.ThreadPolicy e = StrictMode.allowThreadDiskWrites();
        int aLong;
        try {
            DatabaseConnection connection = database.getTable().open();
            try {
                aLong = connection.count();
                connection.markSuccessful();
            } finally {
                connection.end();
            }

        } finally {
            StrictMode.setThreadPolicy(e);
        }
        // Table rows plus entries still held by the persister; for example, 3 rows and 2 pending
        // give 5.
        return aLong + this.queueStore.pendingCount();
	}

	protected synchronized void writeEvents(List<JSONObject> events, HttpURLConnection conn) {
		state.writeEvents(events, conn);
	}

	private synchronized void dispatch(UploadRequest<?, ?> data, EntryStore mode) {
		state.send(data, mode);
	}

	private synchronized void sendRequest(UploadRequest<?, ?> data, EntryStore mode) {
		// A disabled state drops the request silently, before any timing or identity is set.
		if (this.state.isDisabled()) {
			return;
		}
		stampTimes(data);
		handleRequest(data, mode);
	}

	private synchronized void stampTimes(UploadRequest<?, ?> data) {
		applyTiming(data, environment.getClock().getEpochTime(), environment.getClock().getElapsedTime());
	}

	private synchronized void applyTiming(UploadRequest<?, ?> data, long epochTime, long elapsedTime) {
		setTiming(data, epochTime, elapsedTime);
		applyIdentity(data);
	}

	private synchronized void applyIdentity(UploadRequest<?, ?> data) {
		data.setIdentity(sessionInfo.forDevice(DeviceInfo.current()));
	}

	private synchronized void setTiming(UploadRequest<?, ?> data, long epochTime, long elapsedTime) {
		data.setEpochTime(epochTime);
		data.setElapsedTime(elapsedTime);
		// The same construction-time offset is attached to every request, whether it is new or
		// retried.
		data.setElapsedOffset(this.elapsedOffset);
	}

	private SendState createTransport() {
		return new DefaultSendState(this);
	}
}
