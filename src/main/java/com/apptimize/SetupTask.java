/*
 * Runs setup in a strict order. It records the app key and builds the kill switch, stopping there
 * when that says so. It then opens the state files and wires storage, identity, uploading,
 * activity tracking, visual changes, the ExperimentManager with its ConfigManager, and an optional
 * dashboard. Almost every part reads and writes the same state ConfigSource, which shares one
 * ConfigTable with defaults. Apptimize.sdk is set only after all parts exist, and
 * configManager.reload comes last.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The setup task: builds the SDK's parts for the app key and settings QueueSetupTask holds, puts the running SDK in
 * Apptimize.sdk and fetches the metadata; Apptimize.metadataApplied is counted down once the first metadata is applied
 * (ProcessUpdateTask) or the experiments were first processed.
 */
final class SetupTask extends BaseTask {
    static final String TAG = SetupTask.class.getSimpleName();
    final QueueSetupTask owner;

    SetupTask(QueueSetupTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Context context = owner.context;
        Environment env = Apptimize.env;
        ContextProvider.initialize(env);
        AppDeviceUtils.storeAppKey(context, owner.appKey);
        Apptimize.killSwitch = new ApptimizeConfigCache(context, env, true, true);
        // A true result ends setup before any file is opened or Apptimize.sdk is set.
        if (Apptimize.killSwitch.log(ApptimizeOptions.LogLevel.INFO, Apptimize.TAG, "Setup skipped: the SDK is disabled")) {
            return;
        }
        ServerConfig servers = owner.apiClient.getConfig();
        File dir = CacheFiles.getDirectory(context);
        ConfigTable table = new ConfigTable(context, "sdk-events.db");
        ConfigSource state = new ConfigFile(new File(dir, "sdk-state.json"), table);
        ConfigSource defaults = new ConfigFile(new File(dir, "sdk-defaults.json"), table);
        RemoteConfigManager remote = new RemoteConfigManager(state, env, env.getTracker().isPrimary());
        ConfigStore configStore = new ConfigStore(state);
        SessionIdentity identity = new SessionIdentity(state);
        EventUploader uploader = new EventUploader(state, identity, configStore, new ClientRegistry(context), env,
                new EntryPersister(table, env), new SettingsStore(Workers.queueExecutor));
        Session session = new Session(owner.apiClient, servers);
        AtomicReference<SdkManager> sdkManager = new AtomicReference<SdkManager>();
        // Run in place rather than queued, so the reference holds an SdkManager by the next line;
        // every later sdkManager.get() relies on that.
        new ManagerInitTask(context, context, sdkManager).run();
        ForegroundTracker activities = new ForegroundTracker(sdkManager.get(), env, Apptimize.killSwitch);
        new ThreadStallWatchdog(env, activities);
        EventTracer.getInstance(context);
        ActivityTracker tracker = new ActivityTracker();
        new Scheduler(sdkManager.get(), tracker);
        // Events the dispatcher triggers are tracked by name through Apptimize.track.
        Dispatcher dispatcher = new Dispatcher(tracker, new EventSink() {
            @Override
            public void trigger(String eventName) {
                Apptimize.track(eventName);
            }
        });
        // If an activity is already resumed, addListener replays its created and resumed events to
        // this adapter on the main thread.
        sdkManager.get().addListener(new ActivityLifecycleAdapter(dispatcher));
        ImageCache images = new ImageCache(context, tracker, Workers.executor,
                new DownloaderSettings((int) ServerConfig.DEFAULT_TIMEOUT, 4 << 20, 2048), env);
        // The config's images, then its visual changes, before it is applied.
        final ListenerGroup<LifecycleListener> visuals = ListenerGroup.of(Arrays.<LifecycleListener>asList(images, dispatcher));
        // fetch and prefetch both run their task at once on the calling thread, passing done along
        // to the group of image cache and dispatcher.
        LifecycleListener visualChanges = new LifecycleListener() {
            @Override
            public void fetch(ImageBatch batch, BaseTask done) {
                new UpdateListenersTask(visuals, done, batch).run();
            }

            @Override
            public void prefetch(ImageBatch batch, BaseTask done) {
                new RollbackListenersTask(visuals, done, batch).run();
            }
        };
        // The manager starts enabled only while the kill switch is not active; the app key fills
        // two parameters.
        ExperimentManager manager = new ExperimentManager(remote, uploader, configStore, new SessionState(), identity,
                new TargetingResolver(), new LogTags(state), new ChecksumTracker(state, env), Apptimize.runListener,
                Apptimize.testRunListener, Apptimize.enrollmentListener, Apptimize.processedListeners, new DeviceProperties(context),
                owner.appKey, owner.appKey, Apptimize.customerUserId, Apptimize.userAttributes, new HashMap<String, Object>(), state, defaults,
                visualChanges, session, context, env, owner.sdkParametersManager, !Apptimize.killSwitch.isActive(),
                SdkInstance.isTestingEnabled(owner.configurableProperties));
        manager.addExperimentsListener(new ComponentItem() {
            @Override
            public void notifyListener() {
                // Counted down every time the experiments listeners are notified, not only the
                // first time.
                Apptimize.metadataApplied.countDown();
            }
        });
        ConfigManager configManager = new ConfigManager(manager, owner.apiClient, servers, Apptimize.killSwitch, env);
        // The ConfigManager needs the manager, so the manager exists first and its link back is
        // set afterwards.
        manager.setDelegate(configManager);
        // The live dashboard, at the address the settings give (none: no dashboard link).
        String dashboardUrl = SdkInstance.getDashboardUrl(owner.configurableProperties);
        DataDispatcher dashboard = null;
        // Without a dashboard URL the dashboard stays null, and the SdkInstance is built without
        // one.
        if (dashboardUrl != null) {
            dashboard = new DataDispatcher(owner.appKey, dashboardUrl, owner.guid, dashboardUrl, new MessengerHolder(),
                    manager, configManager, env, !Apptimize.killSwitch.isActive());
            dashboard.bind(activities);
            dashboard.setDelegate(new DashboardDelegate(manager, configManager, dashboard));
        }
        Apptimize.sdk = new SdkInstance(manager, dashboard, env, context, owner.appKey, state, defaults, owner.options,
                owner.configurableProperties, owner.developerModeChecker.isDeveloperMode());
        // Last, so the first metadata fetch starts only once Apptimize.sdk is set and every
        // listener is in place.
        configManager.reload();
    }
}
