/*
 * Holds the SDK's experiment state and switches the active config manager between a base manager
 * given to the constructor and a default manager built from a second data source. Incoming variant
 * stores go through fireEvent or dispatchEvent. These either save a StoredState directly or run
 * listener update tasks that lead to processResponse. processResponse evaluates targeting and
 * conditions, walks the store with visitor pipelines, rebuilds the ExperimentState snapshot and
 * posts notifications to the main thread. A MethodBinder exposes updateFromJson, notifyChanged and
 * onDataReceived through a tracker-bound bridge, and state changes are sent out through the
 * bridge's recordStart together with getChecksum(). Most state access is synchronized on the
 * instance.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import org.json.JSONException;

/**
 * Of the ImageSource methods, only getChecksum does work; start, stop and pushChecksum have empty
 * bodies.
 */
public class ExperimentStateManager implements ImageSource
{
    /**
     * Receives queueEvent calls from applyLoaded and rollbackToPrevious when a store becomes the
     * one in effect.
     */
    private final ExperimentManager eventReporter;
    /**
     * Gets the diagnostics results gathered during each processResponse.
     */
    private final SdkParametersManager statsRecorder;
    /**
     * Resolved once per response; its result is folded into the evaluation context before any
     * condition is evaluated.
     */
    private final TargetingResolver targetingResolver;
    /**
     * Lifecycle listeners, wrapped into a ListenerGroup for every update or rollback task run.
     */
    private final List<LifecycleListener> handlers;
    private final String appKey;
    private final String appId;
    /**
     * Supplies the tracker, the store (process identity and main-thread posting) and the error
     * reporter used throughout.
     */
    private final Environment settings;
    /**
     * Its getValues() become the variant groups of the evaluation context in processResponse.
     */
    private SdkConfig config;
    /**
     * The manager in effect; isModified() compares it by identity with baseState, so swapping it
     * is what marks the state as modified.
     */
    RemoteConfigManager currentState;
    /**
     * Last evaluated ExperimentState, null until the first update; getChecksum and getEnabledIds
     * treat null as empty sets.
     */
    private ExperimentState currentSnapshot;
    /**
     * Stays unassigned if any of the reflected methods is not found during construction.
     */
    private TracedInvoker scriptBridge;
    private ConfigSource dataSource;
    /**
     * Fixed to the constructor's manager; rollbackToPrevious returns to it, and fireEvent writes
     * to it while another manager is active.
     */
    private final RemoteConfigManager baseState;
    /**
     * Built from the default data source; becomes current at construction if it already holds a
     * config, and again in applyLoaded.
     */
    private final RemoteConfigManager defaultState;
    private String deviceId;
    static final String LOG_TAG = ExperimentStateManager.class.getSimpleName();
    /**
     * Counts handleFailure calls made while modified; applyLoaded resets it to zero.
     */
    private int refreshCount = 0;

    /**
     * Copy-on-write, so readers can iterate without holding the instance lock while addObserver
     * appends under it.
     */
    List<StateObserver> observers = new CopyOnWriteArrayList<StateObserver>();

    public ExperimentStateManager(RemoteConfigManager currentState,
                                  ConfigSource dataSource,
                                  ConfigSource defaultDataSource,
                                  List<LifecycleListener> handlers,
                                  ExperimentManager reporter,
                                  SdkParametersManager recorder,
                                  TargetingResolver resolver,
                                  String appKey,
                                  String deviceId,
                                  String appId,
                                  Environment settings,
                                  SdkConfig config)
    {
        // Both fields start as the same object, so isModified() is false until a different manager
        // is swapped in.
        this.currentState = currentState;
        this.baseState = currentState;
        this.dataSource = dataSource;
        this.handlers = handlers;
        this.eventReporter = reporter;
        this.statsRecorder = recorder;
        this.targetingResolver = resolver;
        this.appKey = appKey;
        this.appId = appId;
        this.settings = settings;
        this.config = config;
        setDeviceId(deviceId);

        ApptimizeLogger.info(LOG_TAG, strings[17]);
        // If the default manager already has a config, it takes over as current and a sync is
        // requested, so the instance starts out modified.
        defaultState = new RemoteConfigManager(defaultDataSource, settings, true);
        if (defaultState.getConfig() != null)
        {
            this.currentState = defaultState;
            defaultState.requestSync();
        }

        try
        {
            // The parameter type lists must match the declared signatures exactly, or
            // getDeclaredMethod throws; the binding is tied to the environment's tracker.
            this.scriptBridge = new MethodBinder(this).addMethod(strings[16], ExperimentStateManager.class.getDeclaredMethod("updateFromJson", Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class)).addMethod(strings[14], ExperimentStateManager.class.getDeclaredMethod("notifyChanged")).addMethod(strings[13], ExperimentStateManager.class.getDeclaredMethod("onDataReceived", Map.class)).createBinding(settings.getTracker());
        }
        catch (NoSuchMethodException e)
        {
            ApptimizeLogger.errorTagged(LOG_TAG, strings[15], e);
        }

        setDeviceId(deviceId);
    }

    /**
     * Folds two Adler-32 sums into one, the sum of the enrolled id set and the sum of the key set.
     * With no snapshot, both are sums of empty sets. Synchronized so the snapshot cannot be
     * replaced between the two reads.
     */
    @Override
    public synchronized long getChecksum()
    {
        Adler32 adler = new Adler32();

        Set<Long> ids = new HashSet<Long>();
        Set<String> keys = new HashSet<String>();
        if (this.currentSnapshot != null)
        {
            ids = this.currentSnapshot.getIds();
            keys = this.currentSnapshot.getKeys();
        }
        CodecUtil.updateWithLong(adler, CodecUtil.adler32Of(ids));
        CodecUtil.updateWithLong(adler, CodecUtil.adler32Of(keys));
        return adler.getValue();
    }

    @Override
    public void start()
    {
    }

    @Override
    public void stop()
    {
    }

    @Override
    public void pushChecksum()
    {
    }

    /**
     * fireEvent passes tracksExperiment as false, so only staleness decides in dispatchEvent.
     */
    public synchronized void fireEvent(VariantStore variantStore, String eventName, String userId, ExperimentResults results, Set<Long> previous, EvaluationContext context, BaseTask updateTask)
    {
        // While another manager is active, the store is only saved into baseState with the last
        // flag false. It is kept for a later rollback and does not touch the active state or run
        // listeners.
        if (!isModified())
        {
            dispatchEvent(variantStore, eventName, userId, false, results, previous, context, updateTask);
        }
        else
        {
            StoredState state = new StoredState(appId, eventName, userId, settings.getStore().getProcessIdentity(), variantStore, previous, Updater.current(), false);
            this.baseState.setConfig(state);

            if (updateTask != null)
            {
                updateTask.run();
            }
        }
    }

    /**
     * Reads the active stored config. A VariantStore payload goes through rollback listeners and
     * then ApplySnapshotTask. Any other payload first rebuilds the snapshot from the data source,
     * posts a LOCAL_UPDATE transition, and then runs rollback listeners ending in
     * RestoreCompleteTask.
     */
    public synchronized void applySnapshot(ExperimentResults results, Set<Long> previous, EvaluationContext context, BaseTask updateTask)
    {
        StoredState snapshot = this.currentState.getConfig();
        if (snapshot != null)
        {
            ImageBatch cfg2 = snapshot.getPayload();
            if (cfg2 instanceof VariantStore)
            {
                runRollbackTask(cfg2, new ApplySnapshotTask(this, cfg2, results, snapshot, previous, context, updateTask));
            }
            else
            {
                // allowThreadDiskWrites returns the policy in force before, and the finally block
                // restores it even if load or create throws.
                StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
                try
                {
                    ExperimentState oldSnap = this.currentSnapshot;
                    this.currentSnapshot = ExperimentStateFactory.create(this.dataSource.load(), this.settings);
                    notifyTransition(oldSnap, this.currentSnapshot, TransitionReason.LOCAL_UPDATE);
                }
                finally
                {
                    StrictMode.setThreadPolicy(policy);
                }

                runRollbackTask(cfg2, new RestoreCompleteTask(this, updateTask));
            }
        }
        else
        {
            ApptimizeLogger.debugTagged(LOG_TAG, strings[7]);
            updateTask.run();
        }
    }

    /**
     * Applies data only when there is no current config or its payload version is not newer. For
     * example, a stored version of 7 lets data of version 7 or 8 through and drops version 6. The
     * data must be a VariantStore for the cast.
     */
    synchronized void maybeApply(ImageBatch data, ExperimentResults queuedEvent, StoredState cfg2, Set<Long> previous, EvaluationContext context)
    {
        StoredState snapshot = getCurrentState();
        if (snapshot == null || snapshot.getPayload().getVersion() <= data.getVersion())
        {
            processResponse((VariantStore) data, queuedEvent, cfg2, previous, context);
        }
    }

    /** The config loads are over: saves the state they left. */
    public synchronized void resume()
    {
        // Delegates to whichever manager is current at the time, base or default.
        this.currentState.scheduleRefresh();
    }

    public void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

    /**
     * Each builder wraps the listener group, the data and a continuation task; the two run helpers
     * below build over the full handler list and call run() directly.
     */
    private static BaseTask buildUpdateTask(ImageBatch data, ListenerGroup<LifecycleListener> group, BaseTask parent)
    {
        return new UpdateListenersTask(group, parent, data);
    }

    static BaseTask buildRollbackTask(ImageBatch data, ListenerGroup<LifecycleListener> group, BaseTask parent)
    {
        return new RollbackListenersTask(group, parent, data);
    }

    private void runUpdateTask(ImageBatch data, BaseTask callback)
    {
        buildUpdateTask(data, ListenerGroup.of(handlers), callback).run();
    }

    private void runRollbackTask(ImageBatch fileData, BaseTask callback)
    {
        buildRollbackTask(fileData, ListenerGroup.of(handlers), callback).run();
    }

    /**
     * Counts only on the primary tracker while modified. The first failure requests a sync, and
     * the second rolls back to baseState, which also ends the modified state. A third or later
     * failure does nothing until applyLoaded resets the count.
     */
    void handleFailure()
    {
        if (settings.getTracker().isPrimary() && isModified())
        {
            refreshCount++;
            if (refreshCount == 2)
            {
                rollbackToPrevious();
            }
            else if (refreshCount == 1)
            {
                this.currentState.requestSync();
            }
        }
    }

    /**
     * The swap to defaultState happens under the lock. Queueing the store, with an empty event
     * name and a null user id, and the bridge report happen outside it. getChecksum takes the lock
     * again on its own.
     */
    public void applyLoaded(VariantStore loadedStore)
    {
        synchronized (this)
        {
            refreshCount = 0;
            ApptimizeLogger.info(LOG_TAG, strings[5]);

            this.currentState = defaultState;
            this.currentState.requestSync();
            this.currentState.scheduleRefresh();
        }

        eventReporter.queueEvent(loadedStore, "", null, true);

        try
        {
            // A JSON conversion failure is logged and reported as DATA_ERROR; the state swap above
            // has already taken effect.
            scriptBridge.recordStart(strings[4], getChecksum(), new Object[] {JsonUtil.toMap(loadedStore.toJson())});
        }
        catch (JSONException e)
        {
            ApptimizeLogger.warningTagged(LOG_TAG, strings[3], e);
            settings.getReporter().report(EventType.DATA_ERROR, e);
        }
    }


    /**
     * Requests a sync on the manager being left before swapping back to baseState.
     */
    public void rollbackToPrevious()
    {
        StoredState configuration = null;
        ImageBatch fileData = null;
        synchronized (this)
        {
            this.currentState.requestSync();
            this.currentState = this.baseState;
            configuration = this.currentState.getConfig();

            if (configuration != null)
            {
                fileData = configuration.getPayload();
            }
        }

        // instanceof is false for null, so a missing config or a payload that is not a
        // VariantStore skips queueing. The bridge is still told, with a single null argument.
        if (fileData instanceof VariantStore)
        {
            this.eventReporter.queueEvent((VariantStore) fileData, configuration.getEventName(), configuration.getUserId(), true);
        }
        scriptBridge.recordStart(strings[2], getChecksum(), new Object[]{null});
    }

    /**
     * Called through the bridge: a null map means roll back, and otherwise the map is parsed into
     * a store and applied.
     */
    public void onDataReceived(Map<Object, Object> data)
    {
        if (data == null)
        {
            rollbackToPrevious();
        }
        else
        {
            VariantStore variantStore = null;
            try
            {
                variantStore = VariantStore.fromJson(JsonUtil.toJsonObject(data), settings);
            }
            catch (JSONException e)
            {
                // On a parse failure variantStore stays null, so nothing is applied and the
                // current state is left as it was.
                ApptimizeLogger.warningTagged(LOG_TAG, strings[12], e);
                settings.getReporter().report(EventType.DATA_ERROR, e);
            }

            if (variantStore != null)
            {
                applyLoaded(variantStore);
            }
        }
    }

    /**
     * Builds the new stored state with the last flag true. When not tracking and not stale, it
     * only replaces the config and runs updateTask, with no listeners or evaluation. Otherwise
     * update listeners run with a ProcessUpdateTask carrying the store's version.
     */
    synchronized void dispatchEvent(VariantStore variantStore, String eventName, String userId, boolean tracksExperiment, ExperimentResults queuedEvent, Set<Long> previous, EvaluationContext context, BaseTask updateTask)
    {
        StoredState oldState = this.currentState.getConfig();
        StoredState newState = new StoredState(appId, eventName, userId, this.settings.getStore().getProcessIdentity(), variantStore, previous, Updater.current(), true);
        if (!tracksExperiment && !isStale(oldState, newState))
        {
            this.currentState.setConfig(newState);
            if (updateTask != null)
            {
                updateTask.run();
            }
        }
        else
        {
            int updateId = variantStore.getVersion();

            BaseTask callback = new ProcessUpdateTask(this, updateId, newState, variantStore, queuedEvent, previous, context, updateTask);
            runUpdateTask(variantStore, callback);
        }
    }

    /**
     * Turns each value's JSON into a plain map under the same key, for passing through the bridge.
     */
    private static Map<String, Map<Object, Object>> serializeVariants(Map<String, VariableValue> variants)
    {
        Map<String, Map<Object, Object>> serializedVariants = new HashMap<String, Map<Object, Object>>();
        for (Map.Entry<String, VariableValue> entry : variants.entrySet())
        {
            serializedVariants.put(
                    entry.getKey(),
                    JsonUtil.toMap(entry.getValue().toJson()));
        }
        return serializedVariants;
    }

    /**
     * Inverse of serializeVariants. A ClassCastException from the cast is rethrown as
     * JSONException, so callers need only one handler.
     */
    private Map<String, VariableValue> deserializeVariants(Map<String, Map<Object, Object>> variants) throws JSONException
    {
        Map<String, VariableValue> deserializedVariants = new HashMap<String, VariableValue>();
        for (Map.Entry<String, Map<Object, Object>> entry : variants.entrySet())
        {
            try
            {
                Object jsonVal = JsonUtil.toJsonObject(entry.getValue());
                deserializedVariants.put(
                        entry.getKey(),
                        (VariableValue) Flags.parse(jsonVal, settings));
            }
            catch (ClassCastException ex)
            {
                throw new JSONException(ex.getMessage());
            }
        }
        return deserializedVariants;
    }

    /**
     * Called through the bridge. All arguments are parsed before the snapshot field is assigned,
     * so a parse failure leaves the old snapshot in place. Unlike updateState, it does not report
     * back through recordStart, and it posts SERVER_UPDATE instead of LOCAL_UPDATE.
     */
    private synchronized void updateFromJson(Map<Object, Object> config, Map<String, Map<Object, Object>> variants, Map<String, Map<Object, Object>> actionCounts, Map<String, Long> stickyUntil, Set<Long> enrolledIds, Set<String> enrolledKeys, List<Object> sessionPayloadJson)
    {
        try
        {
            ExperimentState oldSnap = this.currentSnapshot;
            this.currentSnapshot = new ExperimentState(StoredState.fromJson(JsonUtil.toJsonObject(config), settings), deserializeVariants(variants), deserializeVariants(actionCounts), stickyUntil, enrolledIds, enrolledKeys, SessionPayload.listFromJson(JsonUtil.toJsonArray(sessionPayloadJson)));

            notifyTransition(oldSnap, this.currentSnapshot, TransitionReason.SERVER_UPDATE);
        }
        catch (JSONException e)
        {
            ApptimizeLogger.warningTagged(LOG_TAG, strings[9], e);
            settings.getReporter().report(EventType.DATA_ERROR, e);
        }
        catch (InvalidStateException e)
        {
            ApptimizeLogger.warningTagged(LOG_TAG, strings[8], e);
            settings.getReporter().report(EventType.DATA_ERROR, e);
        }
    }

    /**
     * The snapshot is replaced and the transition is posted before serialization, so a JSON
     * failure leaves the new snapshot in effect but unreported. The argument order matches
     * updateFromJson's parameters.
     */
    private synchronized void updateState(StoredState config, Map<String, VariableValue> variants, Map<String, VariableValue> actionCounts, Map<String, Long> stickyUntil, Set<Long> enrolledIds, Set<String> enrolledKeys, List<SessionPayload> sessionPayload)
    {
        ExperimentState oldSnap = this.currentSnapshot;
        this.currentSnapshot = new ExperimentState(config, variants, actionCounts, stickyUntil, enrolledIds, enrolledKeys, sessionPayload);

        notifyTransition(oldSnap, this.currentSnapshot, TransitionReason.LOCAL_UPDATE);

        try
        {
            scriptBridge.recordStart(strings[10], getChecksum(),
                    new Object[] {
                            JsonUtil.toMap(config.toJson()),
                            serializeVariants(variants),
                            serializeVariants(actionCounts),
                            stickyUntil,
                            enrolledIds,
                            enrolledKeys,
                            JsonUtil.toList(SessionPayload.toJsonArray(sessionPayload))
                    });
        }
        catch (JSONException e)
        {
            ApptimizeLogger.warningTagged(LOG_TAG, strings[11], e);
            settings.getReporter().report(EventType.DATA_ERROR, e);
        }
    }

    synchronized void processResponse(VariantStore cfg, ExperimentResults currentResults, StoredState state, Set<Long> previous, EvaluationContext eventContext)
    {
        // A copy, so records appended below never change the pending list of currentResults.
        List<ExperimentRecord> expectedEvents = new ArrayList<ExperimentRecord>(currentResults.getPending());
        Map<Long, ExperimentRecord> variantMap = currentResults.getRecords();

        this.targetingResolver.resolve(cfg.getTargeting(), eventContext);
        // resolve must run before getResult. The context gains the targeting result, the config's
        // variant groups and the store's version.
        EvaluationContext context = eventContext.withTargeting(this.targetingResolver.getResult()).withVariantGroups(config.getValues()).withVersion(cfg.getVersion());

        Map<String, VariableValue> variants = new HashMap<String, VariableValue>();
        Map<String, VariableValue> actionCounts = new HashMap<String, VariableValue>();
        Map<String, Long> stickyUntil = new HashMap<String, Long>();
        Map<Long, ExperimentRecord> eventMetadata = new HashMap<Long, ExperimentRecord>();
        Set<Long> enrolledIds = new HashSet<Long>();
        new HashSet<String>();
        List<SessionPayload> sessionPayloadList = new ArrayList<SessionPayload>();
        VariantTracker diagnostics = VariantTracker.create();

        // True when any top-level condition fails or evaluates to null.
        boolean partialRules = !allMatch(cfg.getConditions(), context);
        // Defaults are collected only when there are no previously enrolled ids, and they land in
        // actionCounts.
        if(previous.isEmpty())
        {
            collectDefaults(cfg, actionCounts, stickyUntil, sessionPayloadList, context, settings);
        }

        // Keys found under the previous ids and the context; they are stored as the snapshot's
        // enrolled keys.
        Set<String> filteredKeys = collectFilteredKeys(cfg, previous, context);

        // appKey and deviceId are passed as the traversal keys. Results fill variants,
        // enrolledIds, stickyUntil, session payloads and eventMetadata.
        traverseVariants(cfg, variantMap, eventMetadata, variants, enrolledIds, stickyUntil, sessionPayloadList, diagnostics, previous, context, appKey, deviceId, settings);

        for(VariantRule variantDictionary:cfg.getRules())
        {
            // && binds tighter than ||. A rule's payload is added when any of its any-conditions
            // holds, even with partialRules set, or when all its all-conditions hold and no
            // top-level condition failed.
            if (anyMatch(variantDictionary.getAnyConditions(), context) || allMatch(variantDictionary.getAllConditions(), context) && !partialRules)
            {
                sessionPayloadList.add(variantDictionary.getPayload());
            }
        }

        // Records the traversal did not put into eventMetadata are appended after the pending ones
        // as expected events.
        for (Map.Entry<Long, ExperimentRecord> entry : variantMap.entrySet())
        {
            if (!eventMetadata.containsKey(entry.getKey()))
            {
                expectedEvents.add(entry.getValue());
            }
        }

        statsRecorder.record(diagnostics.getResults());

        // The enrolled keys stored are filteredKeys, not the ids; the snapshot and bridge report
        // happen before results are dispatched.
        updateState(state, variants, actionCounts, stickyUntil, enrolledIds, filteredKeys, sessionPayloadList);

        dispatchSync(new ExperimentResults(eventMetadata, expectedEvents, -1L));

        ApptimizeLogger.verboseTagged(LOG_TAG, strings[0] + filteredKeys);
        ApptimizeLogger.infoTagged(LOG_TAG, strings[1]);
    }

    /**
     * A null result counts as no match, and an empty list gives false; unlike allMatch, a null
     * list is not handled here.
     */
    private static boolean anyMatch(List<Condition> rules, EvaluationContext context)
    {
        for (Condition rule : rules)
        {
            Boolean result = rule.evaluate(context);
            if (result != null && result)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty list gives true, and the first condition that is false or null ends the check with
     * false.
     */
    private static boolean allMatch(List<Condition> rules, EvaluationContext context)
    {
        if (rules == null)
        {
            // no rules
            return true;
        }
        for (Condition rule : rules)
        {
            Boolean result = rule.evaluate(context);
            if (result == null || !result)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The same IdFilter and MatchFilter instances go to both the collector and the visitor, so
     * both see one filter state.
     */
    private static Set<String> collectFilteredKeys(VariantStore data, Set<Long> previous, EvaluationContext context)
    {
        NameCollector keyCollector = new NameCollector();

        IdFilter idFilter = new IdFilter(previous);
        keyCollector.setIdFilter(idFilter);

        MatchFilter matchFilter = new MatchFilter(context);
        keyCollector.setMatchFilter(matchFilter);

        CollectorVisitor visitor = new CollectorVisitor(keyCollector);
        visitor.addFilter(idFilter);
        visitor.addFilter(matchFilter);
        data.accept(visitor);

        return keyCollector.getCollected();
    }

    /**
     * The engine applies five filters in the order they are added, and the outer visitor nests the
     * rule evaluator with the value collector and rule selector. The filters are cross-wired after
     * construction, and all links must be set before store.accept starts the walk.
     */
    private static void traverseVariants(VariantStore store, Map<Long, ExperimentRecord> eventData, Map<Long, ExperimentRecord> timestampMap, Map<String, VariableValue> variants, Set<Long> enrolledIds, Map<String, Long> stickyUntil, List<SessionPayload> sessionPayloads, VariantTracker tracker, Set<Long> previous, EvaluationContext context, String key, String additionalKey, Environment settings)
    {
        ValueCollector valueCollector = new ValueCollector(eventData, timestampMap, enrolledIds, variants, stickyUntil, sessionPayloads, settings);

        RuleEvaluator ruleEvaluator = new RuleEvaluator(null);

        RuleSelector ruleSelector = new RuleSelector(tracker);

        CompositeVisitor outerVisitor = new CompositeVisitor(ruleEvaluator, new CompositeVisitor(valueCollector, ruleSelector));

        MatchFilter matchFilter = new MatchFilter(context);
        FilterCollector filterCollector = new FilterCollector();
        TargetFilter targetFilter = new TargetFilter();
        IdFilter idFilter = new IdFilter(previous);
        ActionCollector actionCollector = new ActionCollector();
        TraversalEngine engine = new TraversalEngine(key, additionalKey, outerVisitor);
        engine.addFilter(matchFilter);
        engine.addFilter(idFilter);
        engine.addFilter(filterCollector);
        engine.addFilter(targetFilter);
        engine.addFilter(actionCollector);


        targetFilter.setCollector(filterCollector);
        targetFilter.setMatchFilter(matchFilter);
        targetFilter.setIdFilter(idFilter);
        filterCollector.setEngine(engine);

        ruleEvaluator.setMatchFilter(matchFilter);
        ruleEvaluator.setIdFilter(idFilter);
        ruleEvaluator.setTargetFilter(targetFilter);

        ruleSelector.setTargetFilter(targetFilter);

        valueCollector.setActionCollector(actionCollector);
        valueCollector.setTargetFilter(targetFilter);
        store.accept(engine);
    }

    /**
     * Walks the store with a query engine that filters by match and then by key, and the identity
     * collector fills the given maps and list.
     */
    private static void collectDefaults(VariantStore data, Map<String, VariableValue> variants, Map<String, Long> stickyUntil, List<SessionPayload> sessionPayloads, EvaluationContext context, Environment settings)
    {

        KeyCollector keyCollector = new KeyCollector();

        IdentityCollector identityCollector = new IdentityCollector(variants, stickyUntil, sessionPayloads, settings);

        identityCollector.setKeyCollector(keyCollector);

        MatchFilter matchFilter = new MatchFilter(context);

        identityCollector.setMatchFilter(matchFilter);

        QueryEngine queryEngine = new QueryEngine(identityCollector);
        queryEngine.addFilter(matchFilter);
        queryEngine.addFilter(keyCollector);

        data.accept(queryEngine);
    }

    /**
     * Stale when there is no old state, the new version is higher, the old payload is not a
     * VariantStore, or the event name or identity differ. Old version 3 and new version 3 with the
     * same event and identity give false. A new version of 4 gives true.
     */
    private static boolean isStale(StoredState oldState, StoredState newState)
    {
        if (oldState == null)
        {
            return true;
        }
        if (  newState.getPayload().getVersion() > oldState.getPayload().getVersion())
        {
            return true;
        }
        if (!(oldState.getPayload() instanceof VariantStore))
        {
            return true;
        }
        if (!newState.getEventName().equals(oldState.getEventName()) ||
                !newState.getIdentity().equals(oldState.getIdentity()))
        {
            return true;
        }
        return false;
    }

    public synchronized void addObserver(StateObserver observer)
    {
        this.observers.add(observer);
    }

    /**
     * Posts a ResultsNotifier to the main thread and reports the checksum with no arguments; it is
     * called while the lock is held.
     */
    private synchronized void dispatchSync(ExperimentResults results)
    {
        settings.getStore().post(ThreadMode.MAIN, new ResultsNotifier(this, results));
        scriptBridge.recordStart(strings[6], getChecksum(), new Object[0]);
    }

    /**
     * Called through the bridge; it only posts a ChangeNotifier to the main thread.
     */
    synchronized void notifyChanged()
    {
        settings.getStore().post(ThreadMode.MAIN, new ChangeNotifier(this));
    }


    /**
     * The old snapshot may be null on the first transition.
     */
    private synchronized void notifyTransition(ExperimentState oldState, ExperimentState newState, TransitionReason reason)
    {
        settings.getStore().post(ThreadMode.MAIN, new TransitionNotifier(this, oldState, newState, reason));
    }

    /**
     * Identity comparison: a manager equal to baseState but not the same object still counts as
     * modified.
     */
    final synchronized boolean isModified()
    {
        return this.currentState != this.baseState;
    }

    /**
     * Null when the current manager holds no config.
     */
    public synchronized StoredState getCurrentState()
    {
        return this.currentState.getConfig();
    }
    /**
     * Returns an empty immutable set when no snapshot exists.
     */
    public synchronized Set<Long> getEnabledIds()
    {
        return (this.currentSnapshot != null ? this.currentSnapshot.getIds() : Collections.EMPTY_SET);
    }

    public synchronized ExperimentState getSnapshot()
    {
        return this.currentSnapshot;
    }

    /**
     * Filled once during class initialization; methods index it by position for log messages and
     * for the names of bridge methods.
     */
    private static final String[] strings;
    static
    {
        String[] tmpStrings = new String[18];
        char[] chars;
        int len;
        int key;
        int i;
        // Starting at -1 sends the first pass to the default case, which fills slot 0. Each case
        // stores the interned result and moves on, and case 17 publishes the array and leaves the
        // loop. So strings is assigned only after all 18 slots are filled.
        int nextstring = -1;
        String string = "";

        decode:
        for (;;)
        {
            chars = string.toCharArray();
            len = chars.length;
            i = 0;
            // Each character is XORed with a five-value rolling key
            if (len > 0) do
            {
                // The key used cycles with the character's position modulo 5, and the default case
                // covers position 4.
                switch (i % 5)
                {
                    default:
                        key = 105;
                        break;
                    case 1:
                        key = 88;
                        break;
                    case 2:
                        key = 18;
                        break;
                    case 3:
                        key = 30;
                        break;
                    case 0:
                        key = 27;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
                i++;
            }
            while (i < len);
            String s = new String(chars);
            switch (nextstring)
            {
                default:
                    tmpStrings[0] = s.intern();
                    nextstring = 1;
                    string = "";
                    break;
                case 1:
                    tmpStrings[1] = s.intern();
                    nextstring = 2;
                    string = "";
                    break;
                case 2:
                    tmpStrings[2] = s.intern();
                    nextstring = 3;
                    string = "";
                    break;
                case 3:
                    tmpStrings[3] = s.intern();
                    nextstring = 4;
                    string = "";
                    break;
                case 4:
                    tmpStrings[4] = s.intern();
                    nextstring = 5;
                    string = "";
                    break;
                case 5:
                    tmpStrings[5] = s.intern();
                    nextstring = 6;
                    string = "";
                    break;
                case 6:
                    tmpStrings[6] = s.intern();
                    nextstring = 7;
                    string = "";
                    break;
                case 7:
                    tmpStrings[7] = s.intern();
                    nextstring = 8;
                    string = "";
                    break;
                case 8:
                    tmpStrings[8] = s.intern();
                    nextstring = 9;
                    string = "";
                    break;
                case 9:
                    tmpStrings[9] = s.intern();
                    nextstring = 10;
                    string = "";
                    break;
                case 10:
                    tmpStrings[10] = s.intern();
                    nextstring = 11;
                    string = "";
                    break;
                case 11:
                    tmpStrings[11] = s.intern();
                    nextstring = 12;
                    string = "";
                    break;
                case 12:
                    tmpStrings[12] = s.intern();
                    nextstring = 13;
                    string = "";
                    break;
                case 13:
                    tmpStrings[13] = s.intern();
                    nextstring = 14;
                    string = "";
                    break;
                case 14:
                    tmpStrings[14] = s.intern();
                    nextstring = 15;
                    string = "";
                    break;
                case 15:
                    tmpStrings[15] = s.intern();
                    nextstring = 16;
                    string = "";
                    break;
                case 16:
                    tmpStrings[16] = s.intern();
                    nextstring = 17;
                    string = "";
                    break;
                case 17:
                    tmpStrings[17] = s.intern();
                    strings = tmpStrings;
                    break decode;
            }
        }
    }
}
