/*
 * Coordinates A/B experiment evaluation and event tracking for one app session. It keeps the
 * participant id set, the attribute namespaces, the listeners and a shutdown flag, and sends each
 * re-evaluation to ExperimentStateManager along with a fresh EvaluationContext. Results come back
 * through applyState and applyStateAndNotify, which feed the EventUploader, SessionState and
 * Session upload path. Tracking methods check isShutdown, update metrics and events under the
 * instance lock, and then tell Session that events changed. Listener callbacks are captured under
 * the lock and posted to the main thread. The constructor wires everything in a fixed order and
 * ends with a first refresh, so the persisted participant ids must be loaded before that refresh.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExperimentManager {

    /**
     * Log tag used by every ApptimizeLogger call in this class.
     */
    final static String TAG = ExperimentManager.class.getSimpleName();

    /**
     * Filled once by the static initializer below. Entries are then used by index as log messages,
     * map keys and reflection names, so reordering the table changes every use site.
     */
    private static final String[] strings;

    static {
        // Encoded string table; every entry is XOR-decoded with a repeating five-value key
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", ""
        };
        // The decoded table has the same length and order as the encoded one, so indexes stay
        // stable.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int key;
                // The key depends only on the character position modulo 5, not on which entry is
                // being decoded. For example, position 7 gives 7 % 5 = 2 and uses 90, and the
                // pattern repeats every five characters.
                switch (position % 5) {
                    case 0:
                        key = 52;
                        break;
                    case 1:
                        key = 34;
                        break;
                    case 2:
                        key = 90;
                        break;
                    case 3:
                        key = 90;
                        break;
                    default:
                        key = 33;
                        break;
                }
                // XOR with the same key reverses itself, so each character is restored in place.
                chars[position] = (char) (chars[position] ^ key);
            }
            // Interning makes equal decoded entries share one String instance.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    final boolean isOptedOut;

    /**
     * Session that receives upload requests and event-change notices. It also registers this
     * manager in the constructor and is shut down with it.
     */
    final Session uploader;

    /**
     * Destination for test records, custom events, screens and map events. It is stopped by
     * shutdown().
     */
    final EventUploader eventSink;

    /**
     * Computes and holds the current StoredState and ExperimentState snapshot. It is created in
     * the constructor only after the refresher and the group adapter exist.
     */
    private final ExperimentStateManager stateManager;

    private final LogTags variantGroups;


    private Environment apiClient;
    /**
     * Volatile so that methods which check it without the lock (trackEnrollment, addEvents,
     * getVariable and others) see the write made in shutdown(). Once it is true, most public
     * methods return early or return empty results.
     */
    volatile boolean isShutdown;

    private final boolean isTestingEnabled;

    private final RemoteConfigManager storage;
    private final DataStore identity;
    /**
     * Grows in enroll, shrinks in unenroll, empties in clearParticipants. It is seeded from
     * persisted state at construction and written back by saveParticipants.
     */
    private final Set<Long> participantIds;

    /**
     * Wraps addPendingRequests so that calls from other threads are queued to the tracker's
     * thread. It stays null if the method lookup in the constructor fails.
     */
    private RequestQueue refresher;
    /**
     * Read and changed only on the tracker's thread inside addPendingRequests. Reaching zero
     * resumes the state manager.
     */
    private int pendingRequests;


    private final ConfigStore attributeStore;
    private final SessionState sessionState;
    private final SessionIdentity attributes;
    private final TargetingResolver featureFlags;

    /**
     * Records events and ranges per state and keeps the first-view timestamps and known variant
     * ids that toTestInfo reports.
     */
    private final ChecksumTracker enrollmentStore;

    private final PropertyStore config;

    private SdkParametersManager deviceInfo;

    private final Context context;

    private final String apiKey;

    /**
     * The three single listeners can be replaced through setters and are read under the lock
     * before callbacks are posted.
     */
    private Apptimize.OnExperimentRunListener experimentRunListener;

    private Apptimize.OnTestRunListener testRunListener;

    private Apptimize.OnTestEnrollmentChangedListener enrollmentListener;

    // Looked up by reflection in initReflection(); null when unavailable
    private Method eventMethod;

    /**
     * Set together with eventMethod in initReflection. reportEnrollment runs only when both are
     * non-null.
     */
    private Method variantsMethod;

    /**
     * A copy-on-write list, so it can be iterated without holding the lock while other threads add
     * listeners.
     */
    List<ComponentItem> experimentsListeners;

    private List<Apptimize.OnExperimentsProcessedListener> processedListeners;

    private List<ExperimentEventListener> eventListeners;

    /**
     * Pids already tracked since the last applyStateAndNotify, which clears it. A false result
     * from add() marks a repeat, so participation, records and variant counts are done once per
     * pid per evaluated state.
     */
    private final Set<Long> enrolledIdsSnapshot;

    /**
     * Changed only through changeUserId, which compares old and new values null-safely.
     */
    private String customerUserId;

    public ExperimentManager(
            RemoteConfigManager apiStore,
            EventUploader v3Storage,
            final ConfigStore userStorage,
            SessionState state,
            SessionIdentity attrs,
            TargetingResolver flags,
            LogTags groups,
            ChecksumTracker variants,
            Apptimize.OnExperimentRunListener experimentRunListener,
            Apptimize.OnTestRunListener testRunListener,
            Apptimize.OnTestEnrollmentChangedListener enrollmentListener,
            List<Apptimize.OnExperimentsProcessedListener> processedListeners,

            PropertyStore mvtDownloader,

            final String appKey, final String _mvtGlobalPath, final String _userId, Map<String, Object> config,
            Map<String, Object> session, ConfigSource lame,
            ConfigSource serialization,

            LifecycleListener appStateTable,
            Session session1,

            Context _context,

            Environment taskManager,

            SdkParametersManager deviceInfo,
            boolean _isOptedOut, boolean _isTestingEnabled
    ) {

        // The process identity store; savePrimaryState persists its identity.
        identity = taskManager.getStore();

        storage = apiStore;
        this.eventSink = v3Storage;
        this.attributeStore = userStorage;
        this.sessionState = state;
        this.attributes = attrs;
        this.featureFlags = flags;
        this.variantGroups = groups;
        this.enrollmentStore = variants;

        this.config = mvtDownloader;
        this.customerUserId = _userId;

        this.uploader = session1;
        this.context = _context;

        this.pendingRequests = 0;
        this.apiClient = taskManager;
        this.experimentRunListener = experimentRunListener;


        this.experimentsListeners = new CopyOnWriteArrayList<>();

        // The caller's list is copied into a copy-on-write list, so later add and remove calls
        // never touch it. A null argument gives an empty list.
        if (null != processedListeners) {
            this.processedListeners = new CopyOnWriteArrayList<>();
            this.processedListeners.addAll(processedListeners);
        } else {
            this.processedListeners = new CopyOnWriteArrayList<>();
        }

        this.eventListeners = new CopyOnWriteArrayList<>();


        this.testRunListener = testRunListener;
        this.enrollmentListener = enrollmentListener;

        this.isOptedOut = _isOptedOut;
        this.deviceInfo = deviceInfo;

        this.isTestingEnabled = _isTestingEnabled;

        // apiKey holds the _mvtGlobalPath argument, not appKey. It is what getApiKey and
        // ApptimizeTestInfo report.
        this.apiKey = _mvtGlobalPath;
        this.refresher = null;
        // taskQueue is final but declared at the bottom of the class, so it must be assigned here.
        // queueEvent is its only user.
        this.taskQueue = new SettingsStore(Workers.queueExecutor);
        this.isShutdown = false;
        this.enrolledIdsSnapshot = new HashSet<Long>();

        // Initialize reflection
        this.initReflection();

        try {
            // Binds addPendingRequests(Integer) under a name from the string table to the tracker
            // of taskManager. If getDeclaredMethod throws, the error is logged and refresher stays
            // null.
            this.refresher = new ReflectiveMethodBuilder(this)
                    .withMethod(strings[2], ExperimentManager.class.getDeclaredMethod("addPendingRequests", Integer.class))
                    .build(taskManager.getTracker());
        } catch (NoSuchMethodException exception) {
            ApptimizeLogger.errorTagged(TAG, strings[0], exception);
        }

        // The group adapter is registered before the state manager exists, so any groups it
        // reports are already known when evaluation begins.
        groups.register(new DataSourceAdapter(this));

        // A raw list of data sources in a fixed order: a device-info interceptor, the group
        // sources, then the app lifecycle listener. All are handed to ExperimentStateManager.
        List stores;
        stores = new ArrayList<>();
        stores.add(new RequestInterceptor(deviceInfo));
        stores.add(groups.getSources());
        stores.add(appStateTable);

        // The state manager receives this manager itself plus the same task manager, flags and
        // device info used here.
        this.stateManager = new ExperimentStateManager(
                apiStore,

                lame,
                serialization,
                stores,

                this,

                deviceInfo,

                featureFlags,
                _mvtGlobalPath,
                _userId,
                appKey,

                taskManager,
                groups.getGroups()
        );

        // Registration with Session comes before the first refresh below, so that refresh can
        // already lead to upload requests.
        session1.register(this);

        // The observer adapter is attached before the first refreshExperiments call below.
        this.stateManager.addObserver(new ListenerAdapter(this));

        // Fetch any persisted experiment state
        StoredState config2 = this.storage.getConfig();
        // Both branches run the same first refresh with the constructor's config and session maps.
        // Only the source of participantIds differs, and it must be assigned first because the
        // refresh passes this.participantIds to applySnapshot.
        if (null != config2) {
            // We have a participant id set
            this.participantIds = config2.getParticipantIds();
            ApptimizeLogger.infoTagged(TAG, strings[1] + this.participantIds.toString());
            // Compute the initial state from configuration, with the persisted participant ids
            this.refreshExperiments(config, session);
        } else {
            // Start with an empty participant id set
            this.participantIds = new HashSet<Long>();
            this.refreshExperiments(config, session);
        }
    }

    /**
     * Does nothing for a null state. Otherwise it sends an unenrollment notice with reason
     * CUSTOMER_USER_ID_CHANGED for every variant the state yields for its own ids. changeUserId
     * calls it while the old user id is still in place.
     */
    private void unenrollAllTests(ExperimentState nk) {
        if (null == nk)
            return;

        for (final AbVariant ev : nk.filterByIds(nk.getIds())) {
            this.unenrollNotify(ev, Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED);
        }
    }

    /**
     * Diff handling is delegated to ExperimentState.reconcile with a ReconcileCallback bound to
     * this manager. changeUserId passes null as the old state.
     */
    void compareStates(ExperimentState nk, ExperimentState newNk) {

        ExperimentState.reconcile(nk, newNk, new ReconcileCallback(this));

    }

    /**
     * Same as refreshExperimentsWithCallback with a NoOpTask as the completion callback.
     */
    private synchronized void refreshExperiments(Map<String, Object> map, Map<String, Object> map1) {
        this.refreshExperimentsWithCallback(map, map1, new NoOpTask(this));
    }

    private synchronized void refreshExperimentsWithCallback(Map<String, Object> map, Map<String, Object> session_attribs,
                                                             final BaseTask delegate) {

        // The non-short-circuit | makes both putAll calls run even when the first reports a
        // change. For example, USER unchanged (false) and SESSION changed (true) gives true, and
        // the USER update still happened.
        boolean _forceFetch = this.attributes.putAll(Namespace.USER, map)
                | this.attributes.putAll(Namespace.SESSION, session_attribs);

        ExperimentResults resultState = this.sessionState.getResults();

        // The AttributesUpdateTask carries the change flag, the results read above and the
        // caller's delegate. This lets the completion step use the same results that the
        // evaluation started from.
        this.stateManager.applySnapshot(
                resultState, this.participantIds, this.createSnapshot(),
                new AttributesUpdateTask(this, _forceFetch, resultState, delegate));

    }

    /**
     * Records the current state in the enrollment store. For local events it resends one
     * EventRecord per enrolled id. It then requests an upload when the results' sequence is ahead
     * of the session's event sequence or the sink still has pending events. For example, sequence
     * 5 against 4 triggers an upload.
     */
    synchronized void applyState(boolean localEvent, ExperimentResults results) {

        ApptimizeLogger.errorTagged(ExperimentManager.TAG, strings[16]);

        ExperimentState nk = this.getExperimentState();
        if (null != nk) {
            this.enrollmentStore.recordEvent(nk);
        }
        if (localEvent) {
            List<EventRecord> ttis = new LinkedList<>();
            for (long id : this.getEnrolledIds()) {
                ttis.add(this.getTestInfo(id));
            }
            this.eventSink.sendRecords(this.getEnrolledIds(), ttis);
        }
        if (results.getSequence() > this.sessionState.getEventSequence()
                || this.eventSink.hasPendingEvents()) {
            this.uploader.requestUpload();
        }
    }

    // Queues the event on the task queue instead of recording it directly.
    void queueEvent(final VariantStore _conditionalMethodSpec, final String category, final String label,
                    final boolean am) {
        // Returns at once without checking isShutdown. The task gets this manager and all four
        // arguments.
        this.taskQueue.enqueue(new QueueEventTask(
                ExperimentManager.this,
                _conditionalMethodSpec,
                category,
                label,
                am));
    }

    /**
     * Passes a null callback, unlike recordEventAsync, and includes the count flag.
     */
    synchronized void recordEvent(final VariantStore _withMethodSpec, String valueString, String eventName,
                                  final boolean _countOne) {

        // Early exit if we are shutdown
        if (this.isShutdown) {
            return;
        }


        // Each call builds a fresh EvaluationContext, so the event is evaluated against the
        // attributes and flags current at this moment.
        this.stateManager.dispatchEvent(
                _withMethodSpec, valueString, eventName, _countOne, this.sessionState.getResults(),
                this.participantIds, this.createSnapshot(), null);
    }

    /**
     * Uses fireEvent instead of dispatchEvent, takes no count flag, and forwards the delegate for
     * completion.
     */
    public synchronized void recordEventAsync(final VariantStore _withMethodSpec, String category, String label,
                                              final BaseTask delegate) {
        if (this.isShutdown) {
            return;
        }

        this.stateManager.fireEvent(
                _withMethodSpec, category, label, this.sessionState.getResults(),
                this.participantIds, this.createSnapshot(), delegate);
    }

    public synchronized void recordRequest(final VariantStore _withMethodSpec) {
        if (this.isShutdown) {
            return;
        }

        // Hands the loaded VariantStore to the state manager without building an evaluation
        // context.
        this.stateManager.applyLoaded(_withMethodSpec);
    }

    public synchronized void flushEvents() {
        if (this.isShutdown) {
            return;
        }

        // Asks the state manager to roll back to its previous state. Nothing is sent to the event
        // sink here.
        this.stateManager.rollbackToPrevious();
    }


    /**
     * Finishes an evaluation. The order is: clear the per-state tracking set, send a batch of
     * enrolled records, record the state, store the results and counts, merge property values, and
     * then notify Session, schedule the update and notify the processed listeners.
     */
    synchronized void applyStateAndNotify(boolean force, ExperimentResults results) {

        // Clearing first lets runExperiment and trackEnrollment treat every pid as new under the
        // new state.
        this.enrolledIdsSnapshot.clear();

        List<EventRecord> ttis = new LinkedList<>();
        for (long id : this.getEnrolledIds()) {
            ttis.add(this.getTestInfo(id));
        }

        // A forced batch is sent with version -1. Otherwise the current payload's version is used,
        // so this path expects a current state to exist.
        if (force) {
            this.eventSink.sendBatch(
                    -1,
                    this.getEnrolledIds(), ttis);
        } else {
            this.eventSink.sendBatch(
                    this.getCurrentState()
                            .getPayload().getVersion(),
                    this.getEnrolledIds(),
                    ttis);
        }

        this.enrollmentStore.recordEvent(this.getExperimentState());

        // Results are stored before the listeners below run, so they observe the new session
        // state.
        this.sessionState.setResults(results);
        this.sessionState.update(results.getCount(), results.getLastIndex());

        Map<String, Object> mvts;
        try {
            // A RuntimeException from the property store is logged and treated as an empty map, so
            // the rest of the update still happens.
            mvts = this.config.getValues();
        } catch (RuntimeException e) {
            ApptimizeLogger.errorTagged(TAG, strings[55], e);
            mvts = new HashMap<>();
        }


        // Records are resent only when merging the property values actually changed the PROPERTIES
        // namespace.
        if (this.attributes.putAll(Namespace.PROPERTIES, mvts)) {
            this.eventSink.sendRecords(this.getEnrolledIds(), ttis);
        }

        this.uploader.notifyEventsChanged();
        this.scheduleUpdate();
        this.notifyExperimentsProcessed();
    }

    final synchronized void scheduleUpdate() {
        // Runs on Workers.executor so the caller's thread, which holds the lock, does not run the
        // update work itself.
        Workers.executor.submit(new ScheduleNotifyTask(this));
    }

    final void notifyExperimentsProcessed() {
        // The listener list is copied under the lock and then posted to the main thread outside
        // it. This keeps listener code from running while this manager is locked.
        LinkedList<Apptimize.OnExperimentsProcessedListener> listenersDeepClone;
        synchronized (this) {
            listenersDeepClone = new LinkedList<>(this.processedListeners);
        }
        AppDeviceUtils.runOnMainThread(new ExperimentsProcessedNotifyTask(this, listenersDeepClone));
    }

    /**
     * Reads the listener under the lock but builds the ApptimizeTestInfo on the calling thread
     * before posting. With no listener set, nothing is built.
     */
    void unenrollNotify(final AbVariant event, final Apptimize.UnenrollmentReason reason) {
        Apptimize.OnTestEnrollmentChangedListener l;
        synchronized (this) {
            l = this.enrollmentListener;
        }
        if (null != l) {
            AppDeviceUtils.runOnMainThread(new UnenrollmentNotifyTask(this, l, this.toTestInfo(event), reason));
        }
    }

    void enrollNotify(final AbVariant event) {
        Apptimize.OnTestEnrollmentChangedListener l;
        synchronized (this) {
            l = this.enrollmentListener;
        }
        if (null != l) {
            AppDeviceUtils.runOnMainThread(new EnrollmentNotifyTask(this, l, this.toTestInfo(event)));
        }
    }

    /**
     * The version is 0 when there is no current state, whereas getMetadataId reports -1 in the
     * same case. All attribute maps and flags are read at call time.
     */
    final synchronized EvaluationContext createSnapshot() {
        int seqVal = 0;
        if (null != this.getCurrentState())
            seqVal = this.getCurrentState()
                    .getPayload().getVersion();
        return new EvaluationContext(
                this.config,
                this.getUserAttributes(),
                this.getDeviceAttributes(),
                this.getFeatureFlags(),
                this.getStoredEvents(),
                this.getVariantGroups(),
                this.deviceInfo.getParameters(),
                seqVal);
    }

    /**
     * Adding an id that is already present leaves the set unchanged, but the re-evaluation and the
     * save still run.
     */
    public synchronized void enroll(Long aLong) {
        if (this.isShutdown) {
            return;
        }
        this.participantIds.add(aLong);
        // Empty attribute maps mean only the changed participant set drives this re-evaluation.
        this.refreshExperiments(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        // Persists only if a StoredState already exists (see saveParticipants).
        this.saveParticipants();
    }

    public synchronized void unenroll(Long aLong) {
        if (this.isShutdown) {
            return;
        }
        // Removing an absent id still triggers the re-evaluation and the save.
        this.participantIds.remove(aLong);
        this.refreshExperiments(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        this.saveParticipants();
    }

    public synchronized void clearParticipants() {
        if (this.isShutdown) {
            return;
        }
        // Clears every participant id, then re-evaluates and persists the empty set.
        this.participantIds.clear();
        this.refreshExperiments(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        this.saveParticipants();
    }

    public synchronized void addExperimentsListener(ComponentItem listener) {
        this.experimentsListeners.add(listener);
    }

    public synchronized void addEventListener(final ExperimentEventListener listener) {
        this.eventListeners.add(listener);
    }

    // For the live dashboard (DataDispatcher): the version of the metadata in use, this run, the event sequence.
    synchronized int getMetadataId() {
        // Returns -1 when no state has been computed yet.
        return null == this.getCurrentState() ? -1 : this.getCurrentState().getPayload().getVersion();
    }

    int getSessionId() {
        // The session id comes from the task manager's tracker, not from SessionState.
        return this.apiClient.getTracker().getSessionId();
    }

    long getSequenceNumber() {
        // Read without the lock; the value comes straight from SessionState.
        return this.sessionState.getEventSequence();
    }

    /** Evaluates the experiments again with the attributes as they are. */
    void refresh() {
        // Not synchronized itself; the lock is taken inside refreshExperiments.
        this.refreshExperiments(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
    }

    /** The attributes targeting can use: the device's and the user's. */
    synchronized Map<String, Object> loadValues(DeviceInfo device) {
        // User attributes are copied second, so a key present in both maps takes the user's value.
        Map<String, Object> values = new HashMap<String, Object>(this.getDeviceAttributes());
        values.putAll(this.getUserAttributes());
        return values;
    }

    /**
     * Persists participant ids by copying the stored state with the new set.
     */
    public synchronized void saveParticipants() {
        if (this.isShutdown) {
            return;
        }
        StoredState updatedState;
        StoredState oldState = this.storage.getConfig();
        // With no stored state, the ids are only logged as an error and stay in memory.
        // Enrollments made before any state is stored are not persisted.
        if (null == oldState) {
            ApptimizeLogger.errorTagged(TAG, strings[5]);
            return;
        } else {
            updatedState = oldState.withParticipantIds(
                    this.participantIds);
        }
        this.storage.setConfig(updatedState);
    }

    public synchronized void savePrimaryState() {
        if (this.isShutdown) {
            return;
        }
        StoredState updatedState;
        StoredState oldState = this.storage.getConfig();
        if (null == oldState) {
            ApptimizeLogger.errorTagged(TAG, strings[17]);
            return;
        } else {
            // Copies the stored state with the current process identity. Like saveParticipants, it
            // needs a stored state to exist.
            updatedState = oldState.withIdentity(
                    this.identity.getProcessIdentity());
        }
        this.storage.setConfig(updatedState);
    }


    public synchronized String getUserId() {
        // Returns the user id from persisted state, or null when none is stored. This is separate
        // from customerUserId.
        StoredState oldState = this.storage.getConfig();
        if (null != oldState) {
            return oldState.getUserId();
        }
        return null;
    }

    /**
     * n is added to the counter, so a negative n decrements it. Calls off the tracker's thread are
     * queued through refresher and return at once. On the tracker's thread, a counter that lands
     * exactly on zero resumes the state manager. For example, +1, +1, -1, -1 resumes after the
     * fourth call.
     */
    void addPendingRequests(Integer n) {

        ApptimizeLogger.verboseTagged(
                ExperimentManager.TAG, strings[6] + n);

        if (!this.apiClient.getTracker().isCurrentThread()) {
            // Hand the change over to the client's thread
            this.refresher.enqueue(strings[7], n);
            return;
        }

        this.pendingRequests += n;
        ApptimizeLogger.verboseTagged(
                ExperimentManager.TAG, strings[8] + this.pendingRequests);

        if (this.pendingRequests != 0) {
            return;
        }
        synchronized (ExperimentManager.this) {
            this.stateManager.resume();
        }
    }

    public void setDelegate(ConfigCallbackHolder holder) {
        // Installs a ConfigLoadCallback bound to this manager on the given holder.
        holder.setCallback(new ConfigLoadCallback(this));
    }

    /**
     * Not synchronized; only the volatile shutdown flag is checked before the screens go to the
     * sink.
     */
    public void addEvents(List<ViewKey> ids) {
        if (this.isShutdown) {
            return;
        }
        this.eventSink.sendScreens(ids);
    }

    public void removeEvents(List<ViewKey> ids) {
        if (this.isShutdown) {
            return;
        }
        // Marks the given screens as sent on the sink after the same shutdown check.
        this.eventSink.onScreensSent(ids);
    }

    /**
     * Looks up the key in the experiments map first and falls back to the variants map. The debug
     * message for the fallback depends on whether the value is a TestMethodSpec. The test-tracked
     * notice is sent in the finally block, outside the lock, whenever the key has a pid, even if
     * no value was found.
     */
    public VariableValue getVariable(String key) {
        if (this.isShutdown) {
            return null;
        }

        Long pid = null;
        VariableValue value = null;
        try {
            synchronized (this) {
                ExperimentState s = this.getExperimentState();

                if (null == s) {
                    return null;
                }

                // A missing key leaves pid null, so no test-tracked notice is sent.
                pid = s.getTimestamps().get(key);

                value = s.getExperiments()
                        .get(key);

                if (null == value) {
                    value = s.getVariants().get(key);
                    if (null != value) {
                        if (value instanceof TestMethodSpec) {
                            ApptimizeLogger.debugTagged(ExperimentManager.TAG, strings[19] + Strings.quote(key) + strings[21]);
                        } else {
                            ApptimizeLogger.debugTagged(ExperimentManager.TAG, strings[18] + Strings.quote(key) + strings[20]);
                        }
                    }
                }

            }
        } finally {
            if (null != pid) {
                this.notifyTestTracked(pid);
            }
        }
        return value;
    }

    private void notifyTestTracked(long vid) {
        // Runs each listener on the caller's thread. The copy-on-write list is iterated as a
        // snapshot, so concurrent adds do not disturb the loop.
        for (ExperimentEventListener listener : ExperimentManager.this.eventListeners) {
            listener.onTestTracked(vid);
        }
    }

    private void notifyEventTracked(String eventName, EventProperties baseType, Map<String, Object> properties) {
        // Same pattern as notifyTestTracked, for tracked events.
        for (ExperimentEventListener listener : ExperimentManager.this.eventListeners) {
            listener.onEventTracked(eventName, baseType, properties);
        }
    }


    /**
     * Under the lock, captures both run listeners and resolves the variant. reportEnrollment runs
     * only when firstRun is true. It returns quietly when there is no state, the payload is not a
     * VariantStore, or the pid is unknown. Each non-null listener then gets its own task on the
     * main thread.
     */
    private void notifyRunListeners(final Long _pid, boolean firstRun) {
        final Apptimize.OnExperimentRunListener eclFinal;
        final Apptimize.OnTestRunListener tclFinal;
        final AbVariant n;
        synchronized (this) {
            ExperimentState cacheState = this.getExperimentState();
            if (null == cacheState) {
                return;
            }
            eclFinal = this.experimentRunListener;
            tclFinal = this.testRunListener;
            ImageBatch smStore = cacheState.getConfig()
                    .getPayload();
            if (smStore instanceof VariantStore) {
                n = ((VariantStore) smStore).findVariant(_pid);
                if (firstRun) {
                    this.reportEnrollment(n);
                }
            } else {
                n = null;
            }
        }
        if (null == n) {
            return;
        }
        EventTracer.logMessage(
                strings[46] + firstRun + strings[47]
                        + ((null != eclFinal) ? strings[45] : strings[48])
                        + " " + n.getTestId() + "" + n.getTestName() + "" + n.getVariantName());
        if (null != eclFinal) {
            AppDeviceUtils.runOnMainThread(new ExperimentRunNotifyTask(this, eclFinal, n, firstRun));
        }
        if (null != tclFinal) {
            AppDeviceUtils.runOnMainThread(new TestRunNotifyTask(this, tclFinal, this.toTestInfo(n), firstRun));
        }
    }

    /**
     * Maps the label to a pid through the timestamps map. Only labels also present in the
     * experiments map notify the run listeners. Participation, the record and the variant counts
     * happen once per pid until the next applyStateAndNotify.
     */
    public synchronized void runExperiment(
            String label
    ) {
        if (this.isShutdown) {
            return;
        }

        ExperimentState nk = this.getExperimentState();
        if (null == nk) {
            return;
        }

        Long pid = nk.getTimestamps().get(label);
        if (null == pid) {
            return;
        }

        AbVariant n = this.findTest(pid);
        if (null == n) {
            return;
        }

        boolean interesting = nk.getExperiments()
                .containsKey(label);

        if (interesting) {
            // recordRange's result decides whether the listeners hear this as a first run.
            this.notifyRunListeners(pid, this.enrollmentStore.recordRange(pid, n.getCycle()));

            if (this.enrolledIdsSnapshot.add(pid)) {
                if (null != EventTracer.current) {
                    EventTracer.logMessage(
                            strings[49] + pid + ""
                                    + n.getTestName() + "" + n.getVariantName());
                }

                this.sessionState.recordParticipation(pid);
                this.eventSink.sendRecord(this.getTestInfo(pid));
                this.recordVariant(pid);
                this.uploader.notifyEventsChanged();

            }
        }
    }

    /**
     * Prefers the state manager's current state and falls back to the snapshot's config. A missing
     * state or a payload that is not a VariantStore yields null.
     */
    private AbVariant findTest(long pid) {
        StoredState s = this.stateManager.getCurrentState();
        if (null == s) {
            s = this.getExperimentState().getConfig();
            if (null == s)
                return null;
        }
        ImageBatch smStore = s.getPayload();
        if (!(smStore instanceof VariantStore)) {
            return null;
        }
        return ((VariantStore) smStore).findVariant(pid);
    }

    EventRecord getTestInfo(long pid) {
        AbVariant n = this.findTest(pid);
        if (null == n) {
            // An unknown pid gives a record holding the pid itself with -1 for both the variant
            // and the cycle.
            return new EventRecord(pid, -1L, -1L);
        }
        return new EventRecord(n.getTestId(), n.getVariantId(), n.getCycle());
    }

    /**
     * Does nothing for an unknown pid or for cycle -1. It writes the cycle under two
     * VARIANT_COUNTS keys, one from pid and variant id and one from experiment id and variant id.
     * It skips the writes only when both keys already exist. These writes never re-evaluate,
     * because updateAttributes returns early for VARIANT_COUNTS.
     */
    private void recordVariant(long pid) {
        AbVariant n = this.findTest(pid);
        if (null == n) {
            return;
        }
        if (n.getCycle() != -1) {
            String duplicateKey = pid + "" + n.getVariantId();
            String newKey = n.getExperimentId() + ""
                    + n.getVariantId();
            if (null != this.attributes.get(Namespace.VARIANT_COUNTS, duplicateKey)
                    && null != this.attributes.get(Namespace.VARIANT_COUNTS, newKey)) {
                ApptimizeLogger.verboseTagged(ExperimentManager.TAG, strings[71]);
                return;
            }
            ApptimizeLogger.verboseTagged(ExperimentManager.TAG, strings[70] + duplicateKey + strings[69] + newKey + strings[68] + n.getCycle());
            this.updateAttribute(Namespace.VARIANT_COUNTS, duplicateKey, new Integer(n.getCycle()));
            this.updateAttribute(Namespace.VARIANT_COUNTS, newKey, new Integer(n.getCycle()));
        }
    }

    /**
     * A repeated pid only re-notifies the run listeners as not-first, and only while it is still
     * enrolled. A new pid always gets its participation recorded. The record, the run notification
     * and the variant counts follow only if the pid is enrolled. The finally block sends the
     * test-tracked notice on the new-pid path even if a step throws.
     */
    public void trackEnrollment(long pid) {
        if (this.isShutdown) {
            FileLogger.logWithStack(strings[57] + pid);
            return;
        } else {
            FileLogger.logWithStack(strings[56] + pid);
        }

        synchronized (this) {
            if (!this.enrolledIdsSnapshot.add(pid)) {
                FileLogger.logValue(strings[59], pid);
                if (this.getEnrolledIds().contains(pid)) {
                    FileLogger.logValue(strings[60], pid);
                    this.notifyRunListeners(pid, false);
                }
                return;
            }
        }

        try {
            synchronized (this) {
                // Record this in our local history
                this.sessionState.recordParticipation(pid);

                if (this.getEnrolledIds().contains(pid)) {
                    FileLogger.logValue(strings[58], pid);
                    this.eventSink.sendRecord(this.getTestInfo(pid));

                    AbVariant n = this.findTest(pid);
                    boolean result = false;
                    if (null != n) {
                        // Without a known variant, the run notification is sent as not-first.
                        result = this.enrollmentStore.recordRange(pid, n.getCycle());
                    }
                    this.notifyRunListeners(pid, result);

                    this.recordVariant(pid);
                }
                this.uploader.notifyEventsChanged();
            }
        } finally {
            this.notifyTestTracked(pid);
        }
    }


    /**
     * Adds v to the metric and sends it as a custom event whose map holds the value under one
     * table key. Event listeners are called while the lock is held.
     */
    public void trackMetric(String c, double v) {
        if (this.isShutdown) {
            return;
        }

        synchronized (ExperimentManager.this) {
            this.sessionState.addMetric(c, v);
            Map<String, Object> map = new HashMap<>();
            map.put(strings[38], v);
            this.eventSink.sendCustomEvent(c, EventProperties.CUSTOM, map);
            this.notifyEventTracked(c, EventProperties.CUSTOM, map);
            this.uploader.notifyEventsChanged();
        }

    }


    public void trackEvent(String eventName) {
        if (this.isShutdown) {
            return;
        }

        synchronized (ExperimentManager.this) {
            // Counts the event as 1.0 and sends an empty property map.
            this.sessionState.addMetric(eventName, 1.0);
            Map<String, Object> nullAttributes = new HashMap<>();
            this.eventSink.sendCustomEvent(eventName, EventProperties.CUSTOM, nullAttributes);
            this.notifyEventTracked(eventName, EventProperties.CUSTOM, nullAttributes);
            this.uploader.notifyEventsChanged();
        }
    }

    /**
     * The trace line is written before the null check, so a null name is traced and then rejected
     * with a NullPointerException. Event listeners run before the lock is taken.
     */
    public void trackEventWithProperties(String eventName, final EventProperties baseType,
                                         final Map<String, Object> properties) {
        if (this.isShutdown) {
            return;
        }

        if (EventTracer.current != null) {
            EventTracer.logMessage(strings[63] + baseType + strings[62] + (eventName == null ? strings[64] : eventName) + "");
        }

        if (null == eventName) {
            throw new NullPointerException(strings[65]);
        }

        this.notifyEventTracked(eventName, baseType, properties);

        synchronized (ExperimentManager.this) {
            // UNTRACKED and SILENT events skip the metric but are still sent to the sink. Other
            // types count 1.0 under the type's V3 prefix plus the built name.
            if (baseType != EventProperties.UNTRACKED && baseType != EventProperties.SILENT) {
                final String category = buildEventName(eventName, baseType, properties);
                this.sessionState.addMetric(baseType.getV3Prefix() + category, 1.0);
            }
            this.eventSink.sendCustomEvent(eventName, baseType, properties);
            this.uploader.notifyEventsChanged();
        }
    }

    /**
     * Builds the metric name for structured event types from the event properties;
     * other types keep the plain event name.
     */
    private static String buildEventName(String eventName, EventProperties baseType, Map<String, Object> properties) {
        // Only the two structured types are renamed. The name is assembled from up to three
        // property values joined by table separators, with the middle part chosen by comparing one
        // property with table values. If none of the checked keys is present, the result is empty.
        // Other types return eventName unchanged.
        if (baseType == EventProperties.STRUCTURED || baseType == EventProperties.STRUCTURED_SECONDARY) {
            String m = "";

            if (properties.containsKey(strings[28])) {
                m += properties.get(strings[30]);
            }

            if (strings[37].equals(properties.get(strings[35]))) {
                if (properties.containsKey(strings[31])) {
                    if (m.length() > 0) {
                        m += strings[23];
                    }
                    m += properties.get(strings[24]);
                }
            } else if (strings[33]
                    .equals(properties.get(strings[29]))) {
                if (properties.containsKey(strings[27])) {
                    if (m.length() > 0) {
                        m += strings[22];
                    }
                    m += properties.get(strings[32]);
                }
            }
            if (properties.containsKey(strings[26])) {
                if (m.length() > 0) {
                    m += strings[36] + properties.get(strings[25]) + "";
                } else {
                    m += properties.get(strings[34]);
                }
            }

            eventName = m;
        }
        return eventName;
    }


    /**
     * Sends the map as a named event without touching metrics or listeners.
     */
    public void recordAttributes(String name, Map<String, Object> map) {
        if (this.isShutdown) {
            return;
        }

        synchronized (ExperimentManager.this) {
            this.eventSink.sendMapEvent(name, map);
            this.uploader.notifyEventsChanged();
        }
    }

    /**
     * Like trackEvent, but the listeners are notified before the lock is taken.
     */
    public void trackSimpleEvent(String eventName) {
        if (this.isShutdown) {
            return;
        }

        HashMap<String, Object> nullAttributes = new HashMap<>();
        this.notifyEventTracked(eventName, EventProperties.CUSTOM, nullAttributes);

        synchronized (ExperimentManager.this) {
            this.sessionState.addMetric(eventName, 1.0);
            this.eventSink.sendCustomEvent(eventName, EventProperties.CUSTOM, nullAttributes);
            this.uploader.notifyEventsChanged();
        }
    }

    public void trackMetricValue(String eventName, double value) {
        if (this.isShutdown) {
            return;
        }

        synchronized (ExperimentManager.this) {
            // setMetric replaces the metric's value instead of adding to it as trackMetric does.
            this.sessionState.setMetric(eventName, value);
            Map<String, Object> map = new HashMap<>();
            map.put(strings[61], value);
            this.eventSink.sendCustomEvent(eventName, EventProperties.CUSTOM, map);
            this.notifyEventTracked(eventName, EventProperties.CUSTOM, map);
            this.uploader.notifyEventsChanged();
        }
    }

    /**
     * Collects the state, results, attributes, event sequence, drained events and ids under the
     * lock, then uploads outside it so the network call does not hold the lock. It returns early
     * when there is no state or the id list is null or empty. Results are committed and events
     * written only when a connection comes back.
     */
    public void uploadResults() {
        if (this.isShutdown) {
            return;
        }

        ExperimentResults rs;
        Map<String, Object> sa, ua;
        StoredState state;
        final long eventSeq;
        List batch;
        List ids;
        synchronized (this) {
            state = this.stateManager.getCurrentState();
            if (null == state) {
                ApptimizeLogger.warningTagged(TAG, strings[66]);
                return;
            }
            rs = this.sessionState.getResults();
            sa = this.attributes.getSessionAttributes();
            ua = this.attributes.getUserAttributes();
            eventSeq = this.sessionState.getEventSequence();
            batch = this.eventSink.drainStoredEvents();
            ids = state.getPayload().getIds();
        }

        if (null == ids || ids.size() == 0) {
            ApptimizeLogger.warningTagged(TAG, strings[67]);
            return;
        }

        final HttpURLConnection con = this.uploader.upload(
                ids, state, rs, sa, ua, eventSeq, batch, this.getExperimentState());

        if (con != null) {
            this.sessionState.commit(rs);
            this.eventSink.writeEvents(batch, con);
        }
    }

    public synchronized void shutdown() {
        // The flag is set first so that concurrent methods checking it without the lock stop
        // early. Nothing here clears it again.
        this.isShutdown = true;
        this.eventSink.stop();
        this.sessionState.close();
        this.uploader.shutdown();
    }

    /**
     * Returns a new mutable list, empty when shut down or when no snapshot exists.
     */
    public synchronized List<ExperimentInfo> getExperimentList() {
        if (this.isShutdown) {
            return new ArrayList<>();
        }

        ExperimentState nk = this.stateManager.getSnapshot();
        if (null == nk) {
            return new ArrayList<>();
        }

        List<ExperimentInfo> list = new ArrayList<>();
        for (AbVariant variant : nk.filterByIds(nk.getIds())) {
            list.add(new ExperimentInfo(variant));
        }
        return list;
    }

    public synchronized StoredState getCurrentState() {

        return this.stateManager.getCurrentState();
    }

    public synchronized void updateUserAttributes(Map<String, Object> map) {
        this.updateAttributes(
                Namespace.USER, map);
    }

    public synchronized void updateAttribute(Namespace namespace, String key, Object value) {
        this.updateAttributes(namespace,
                Collections.<String, Object>singletonMap(key, value));
    }

    /**
     * Unchanged updates never re-evaluate, and VARIANT_COUNTS changes never do either. Any other
     * change goes through notifyChanged.
     */
    public synchronized void updateAttributes(Namespace namespace, Map<String, Object> map) {

        if (this.isShutdown) {
            return;
        }

        //1 Apply the updates
        boolean changed = this.attributes.putAll(namespace, map);

        //2 Invalidate the Store if necessary
        if (!changed || namespace == Namespace.VARIANT_COUNTS) {
            return;
        }
        this.notifyChanged(strings[15]);
    }

    public synchronized void invalidateCategory(Namespace namespace) {
        this.invalidateCategories(
                Arrays.asList(new Namespace[]{namespace}));
    }

    /**
     * Every listed namespace is cleared, and notifyChanged runs even if nothing was stored there.
     */
    public synchronized void invalidateCategories(List<Namespace> namespaces) {

        if (this.isShutdown) {
            return;
        }

        for (Namespace n : namespaces) {
            this.attributes.clear(n);
        }

        this.notifyChanged(strings[50]);
    }

    /**
     * Re-evaluates only when the current state's payload is a VariantStore. The LogAndForwardTask
     * carries the table key given by the caller.
     */
    private synchronized void notifyChanged(String key) {

        StoredState d = this.stateManager.getCurrentState();
        if (null == d ||
                !(d.getPayload() instanceof VariantStore)) {
            return;
        }
        this.refreshExperimentsWithCallback(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(), new LogAndForwardTask(this, key));
    }

    /**
     * Looks up the methods used by reportEnrollment; they stay null when the class is missing.
     */
    private synchronized void initReflection() {
        try {
            // A missing class leaves both methods null. A missing second method can leave
            // eventMethod set while variantsMethod stays null.
            final Class targetClass = Class.forName(strings[39]);
            this.eventMethod = targetClass.getDeclaredMethod(strings[42],
                    String.class, Map.class);
            this.variantsMethod = targetClass.getDeclaredMethod(strings[44],
                    String.class, String[].class);
            ApptimizeLogger.infoTagged(TAG, strings[41]);
        } catch (ClassNotFoundException e) {
            ApptimizeLogger.infoTagged(TAG, strings[40]);
        } catch (NoSuchMethodException e) {
            ApptimizeLogger.infoTagged(TAG, strings[43]);
        }
    }

    /**
     * Passes the variant and the variants of all participated tests to the reflected methods.
     */
    public synchronized void reportEnrollment(AbVariant variant) {

        try {
            if (this.eventMethod != null
                    && this.variantsMethod != null
                    && this.isTestingEnabled) {

                final String type = strings[14];

                final String action = variant.getTestName();
                final String value = variant.getVariantName();

                final Map<String, Object> param = new HashMap<>();

                param.put(strings[10], variant.getTestName());
                param.put(strings[13], variant.getVariantName());
                // The third entry combines the test name and the variant name.
                param.put(strings[9], action + "" + value);

                this.eventMethod.invoke(
                        null,
                        type,
                        param);
                Map<String, ApptimizeTestInfo> tInfos = this.getTestInfos();
                List<String> results = new ArrayList<>();
                for (String t : tInfos.keySet()) {
                    ApptimizeTestInfo tInfo = tInfos.get(t);
                    // Only participated tests reach the second reflected call.
                    if (tInfo.userHasParticipated()) {
                        results.add(tInfo.getTestName() + "" + tInfo.getEnrolledVariantName());
                    }
                }
                this.variantsMethod.invoke(null, type, results.toArray(new String[results.size()]));
            }
        } catch (IllegalAccessException e1) {
            ApptimizeLogger.infoTagged(TAG, strings[12]);
        } catch (InvocationTargetException e1) {
            ApptimizeLogger.infoTagged(TAG, strings[11]);
        }
    }

    /**
     * The start date is set only when a start time exists. The first-view date comes from the
     * enrollment store keyed by variant id. The count is read from the VARIANT_COUNTS key built
     * from test id and variant id, defaulting to 0.
     */
    private ApptimizeTestInfo toTestInfo(AbVariant variant) {
        Long testId = variant.getTestId();
        Date startDate = null;
        if (variant.getStartTime() != null) {
            startDate = new Date(variant.getStartTime());
        }
        Map<Long, Long> dateFirstViewed = this.enrollmentStore.getTimestamps();
        Date dateFirstViewedDate = null;
        if (dateFirstViewed.containsKey(variant.getVariantId())) {
            dateFirstViewedDate = new Date(
                    dateFirstViewed.get(variant.getVariantId()));
        }
        String key = testId + ""
                + variant.getVariantId();
        Integer duplicatedKey = (Integer) this.attributes.get(Namespace.VARIANT_COUNTS, key);
        if (null == duplicatedKey) {
            duplicatedKey = 0;
        }
        return new ApptimizeTestInfo(
                variant.getTestName(), variant.getExperimentId(),
                variant.getVariantKey(), variant.getVariantName(), testId,
                startDate, dateFirstViewedDate, this.enrollmentStore.isKnown(variant.getVariantId()),
                variant.getVariantId(), variant.getCycle(),
                duplicatedKey,
                this.getCustomerUserId(), this.getApiKey());
    }

    /**
     * @return test infos of the currently enrolled tests
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfos() {
        // Keyed by test name, so two enrolled variants with the same test name keep the later one.
        // Enrolled ids not found in the store are logged and skipped. An empty map is returned
        // when there is no state or no VariantStore.
        Map<String, ApptimizeTestInfo> tinfos = new HashMap<>();
        StoredState s = this.stateManager.getCurrentState();

        if (null == s) {
            return Collections.unmodifiableMap(tinfos);
        }
        ImageBatch smStore = s.getPayload();
        if (!(smStore instanceof VariantStore)) {
            return Collections.unmodifiableMap(tinfos);
        }

        VariantStore sm = (VariantStore) smStore;
        for (Long pid : this.getEnrolledIds()) {
            AbVariant n = sm.findVariant(pid);

            if (null == n) {
                ApptimizeLogger.infoTagged(ExperimentManager.TAG, strings[4] + pid + strings[3]);
                continue;
            }

            final ApptimizeTestInfo ti = this.toTestInfo(n);
            tinfos.put(n.getTestName(), ti);
        }
        return Collections.unmodifiableMap(tinfos);
    }

    /**
     * @return data of all variants in the current state, keyed by test id
     */
    public synchronized Map<Long, Map<String, Object>> getEnrollmentData() {
        // Covers every current variant, not only enrolled ones. Each inner map is unmodifiable,
        // and a repeated test id overwrites the earlier entry.
        Map<Long, Map<String, Object>> tinfos = new HashMap<>();
        StoredState s = this.stateManager.getCurrentState();

        if (null == s) {
            return Collections.unmodifiableMap(tinfos);
        }
        ImageBatch smStore = s.getPayload();
        if (!(smStore instanceof VariantStore)) {
            return Collections.unmodifiableMap(tinfos);
        }

        VariantStore sm = (VariantStore) smStore;
        for (AbVariant n : sm.getCurrentVariants()) {
            Map<String, Object> values = new HashMap<>();
            values.put(strings[53], n.getTestId());
            values.put(strings[54], n.getVariantName());
            values.put(strings[51], n.getExperimentId());
            values.put(strings[52], n.getTestName());
            tinfos.put(n.getTestId(), Collections.unmodifiableMap(values));
        }


        return Collections.unmodifiableMap(tinfos);
    }

    public synchronized void changeUserId(String customerUserId) {
        // Equal ids, including both null, change nothing. Otherwise the old snapshot's
        // unenrollment notices go out first. The new id then reaches the sink and the state
        // manager, and the user namespaces are cleared, which triggers a re-evaluation. Finally
        // the current snapshot is reconciled against a null old state.
        if (!ValueComparisons.equalsNullSafe(this.customerUserId, customerUserId)) {
            this.unenrollAllTests(this.stateManager.getSnapshot());
            this.customerUserId = customerUserId;
            this.eventSink.updateSession(customerUserId);
            this.stateManager.setDeviceId(customerUserId);
            this.invalidateCategories(Arrays.asList(new Namespace[]{
                    Namespace.USER, Namespace.USER_PROFILE, Namespace.USER_SEGMENTS, Namespace.USER_TARGETING,
                    Namespace.USER_HISTORY
            }));
            this.compareStates(null, this.stateManager.getSnapshot());
        }
    }

    public String getCustomerUserId() {
        return this.customerUserId;
    }

    public String getApiKey() {
        return this.apiKey;
    }

    public synchronized void setExperimentRunListener(final Apptimize.OnExperimentRunListener l) {
        this.experimentRunListener = l;
    }

    public synchronized void setTestRunListener(final Apptimize.OnTestRunListener l) {
        this.testRunListener = l;
    }

    public synchronized void setEnrollmentListener(final Apptimize.OnTestEnrollmentChangedListener l) {
        this.enrollmentListener = l;
    }

    public synchronized void addProcessedListener(final Apptimize.OnExperimentsProcessedListener l) {
        this.processedListeners.add(l);
    }

    public synchronized void removeProcessedListener(final Apptimize.OnExperimentsProcessedListener l) {
        this.processedListeners.remove(l);
    }

    final synchronized Set<Long> getEnrolledIds() {
        // Delegates to the state manager's enabled ids; applyState, runExperiment and tracking all
        // use this set as "enrolled".
        return this.stateManager.getEnabledIds();
    }

    public synchronized PropertyStore getConfig() {

        return this.config;
    }

    public synchronized ExperimentState getExperimentState() {
        return this.stateManager.getSnapshot();
    }

    public synchronized Map<String, Object> getUserAttributes() {
        // The user attributes are wrapped read-only, while device attributes are returned as
        // SessionIdentity provides them.
        return Collections.unmodifiableMap(this.attributes.getUserAttributes());
    }

    public synchronized Map<String, Object> getDeviceAttributes() {
        return this.attributes.getDeviceAttributes();
    }

    public synchronized Map<String, Object> getAttributesFor(final EntryFilter filter) {

        return this.attributes.getFiltered(filter);
    }


    public synchronized Map<String, Object> getAttributesOf(final Namespace namespace) {

        return this.attributes.getAttributes(namespace);
    }

    public synchronized Map<String, Boolean> getFeatureFlags() {
        return Collections.unmodifiableMap(this.featureFlags.getFlags());
    }

    public synchronized Map<String, Set<String>> getVariantGroups() {
        return Collections.unmodifiableMap(this.variantGroups.getVariantGroups());
    }

    public synchronized List<Map<String, Object>> getStoredEvents() {
        return Collections.unmodifiableList(this.attributeStore.getStoredEvents());
    }

    /**
     * Executes the tasks queued by queueEvent on Workers.queueExecutor.
     */
    final private SettingsStore taskQueue;

    /**
     * A static helper that reads a namespace from any SessionIdentity without needing a manager
     * instance.
     */
    public static Map<String, Object> getAttributes(final SessionIdentity attribs,
                                                    final Namespace namespace) {
        return attribs.getAttributes(namespace);
    }

}
