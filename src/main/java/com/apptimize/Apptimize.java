/*
 * Static facade over the running SdkInstance, plus the state a later setup starts from. Most calls
 * pass through off and, when the SDK is disabled or absent, return early with a fallback: the
 * variable's default, the baseline, or null. setup builds the shared Environment once, then
 * logging, servers and the API client, and queues the setup task followed by the wait for
 * metadata. start, user id changes, id reads, uploads and clearing go through TaskScheduler.
 * Listener changes are queued on tasks, which records them in the static fields and passes them on
 * to the SDK once it exists.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.TrustManager;

/**
 * The SDK's public facade. Every call first checks the kill switch and that the SDK is set up; setup, the user id
 * and clearing the data run in order on the SDK's task queue.
 */
public class Apptimize {
    static final String TAG = Apptimize.class.getSimpleName();

    // Opaque control-flow flags read by the SDK; always 0, never set.
    static int controlFlag = 0;
    static int ITERS_ENABLED = 0;

    /** The running SDK, once set up. */
    static volatile SdkInstance sdk;
    /** The SDK's environment, made at the first setup. */
    static Environment env;
    /** Counted down when the first metadata is applied. */
    static CountDownLatch metadataApplied = new CountDownLatch(1);
    // The kill switch (set at setup): once on, its log(...) returns true and public calls return early.
    static ApptimizeConfigCache killSwitch;
    /** The user attributes and the customer user id the next setup starts with. */
    static Map<String, Object> userAttributes = new HashMap<String, Object>();
    static String customerUserId;
    /** The trust managers of the SDK's TLS connections; null: the platform's. */
    static TrustManager[] trustManagers;
    /** Setup, user id changes, data clearing and listener changes, in order. */
    static final SettingsStore tasks = new SettingsStore(Workers.executor);

    // The app's listeners: the next setup starts with them (the running SDK is told too).
    static OnExperimentRunListener runListener;
    static OnTestRunListener testRunListener;
    static OnTestEnrollmentChangedListener enrollmentListener;
    /**
     * Copy-on-write, so readers can iterate it while queued tasks add or remove entries.
     */
    static final List<OnExperimentsProcessedListener> processedListeners =
            new CopyOnWriteArrayList<OnExperimentsProcessedListener>();

    static void logMessage(String message) {
        ApptimizeLogger.info(TAG, message);
    }

    /** Called when the server or the main process turns the SDK off for this install. */
    static void disable() {
        // Does nothing before setup has created the kill switch.
        if (killSwitch != null) {
            killSwitch.setEnabled(true);
        }
    }

    /** The kill-switch check: true when the SDK is off and the call must do nothing. */
    private static boolean killed(String call) {
        return killSwitch != null && killSwitch.log(ApptimizeOptions.LogLevel.VERBOSE, TAG, call + " ignored: the SDK is disabled");
    }

    /** The kill-switch and the not-set-up checks: true when the call must do nothing. */
    private static boolean off(String call) {
        // The kill switch is checked first, so a disabled SDK logs only the verbose kill-switch
        // message and never the not-set-up warning.
        if (killed(call)) {
            return true;
        }
        if (sdk == null) {
            ApptimizeLogger.warning(TAG, call + " ignored: the SDK is not set up");
            return true;
        }
        return false;
    }

    /** Starts the SDK in a running app: the app's Application with the app key stored at its last setup. */
    public static void start() {
        if (!killed("start")) {
            TaskScheduler.run(TAG, new QueueStartTask());
        }
    }

    public static void setup(Context context, String appKey) {
        setup(context, appKey, new ApptimizeOptions());
    }

    /** Sets the SDK up with the settings in the app's assets. */
    public static void setup(Context context, String appKey, ApptimizeOptions options) {
        AtomicReference<Properties> properties = new AtomicReference<Properties>();
        // The next line reads the reference as soon as run returns, so it relies on
        // LoadSettingsTask having finished by then; if it has not, null is passed on.
        TaskScheduler.run(TAG, new LoadSettingsTask(context, properties));
        setup(context, appKey, options, properties.get());
    }

    /** Sets the SDK up with the given settings (the servers' addresses among them). */
    public static void setup(Context context, String appKey, ApptimizeOptions options, Properties properties) {
        if (killed("setup")) {
            return;
        }
        // A second setup is refused while an SDK exists, so options and settings from a later call
        // are ignored.
        if (sdk != null) {
            ApptimizeLogger.warning(TAG, "setup ignored: the SDK is set up already");
            return;
        }
        try {
            // A failure here comes before env or logging is touched. serverConfig can still throw
            // later, after both are set up, and the catch below only logs.
            SdkInstance.checkSettings(properties);
            Context app = context.getApplicationContext();
            // The Environment, with its work queue, data store and process tracker, is built once,
            // so a repeated setup makes no second tracker or service binding.
            if (env == null) {
                WorkQueue work = new WorkQueue();
                env = new Environment(work, new DataStore(new SchedulerFactory()), tracker(app, work));
            }
            ContextProvider.initialize(env);
            // The install id is read before logging starts because initLogging names it in its
            // first message.
            String guid = AppDeviceUtils.getStoredIdentifier(app, env);
            DeveloperModeChecker developerMode = new DeveloperModeChecker(AppDeviceUtils.isDebuggable(app, env));
            initLogging(app, guid, developerMode.isDeveloperMode());
            ServerConfig servers = serverConfig(properties);
            DeviceInfo device = new DeviceInfo(AppDeviceUtils.getDeviceDescription(), AppDeviceUtils.getSdkVersion());
            ApiClient apiClient = new ApiClient(servers, new SecureRandom(), device, appKey, env, trustManagers);
            // Everything so far ran on the caller's thread; the SDK itself is set up by the queued
            // task.
            queueSetup(app, appKey, guid, apiClient, developerMode, options, properties,
                    new SdkParametersManager(env, SdkInstance.getSdkParameters(properties)));
        } catch (InvalidSettingsException ex) {
            Log.e(TAG, "Invalid settings; the SDK is not set up", ex);
        }
    }

    /**
     * This process's Tracker, joined to the hub that keeps the app's processes in step: the main process keeps the hub
     * (and the state); another process binds to HubService for the hub's Messenger and registers with it once bound.
     */
    static Tracker tracker(Context app, WorkQueue work) {
        final MessageHandler handler = new MessageHandler(app, work);
        // In another process, the tracker is returned at once, and its registration with the hub
        // happens later, in onServiceConnected.
        if (!AppDeviceUtils.isMainProcess(app)) {
            final Tracker tracker = new Tracker(handler, false);
            app.bindService(new Intent(app, HubService.class), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    handler.register(new Messenger(binder), tracker);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // The main process is gone; Android connects again (and this process registers anew) when it is back.
                }
            }, Context.BIND_AUTO_CREATE);
            return tracker;
        }
        Tracker tracker = new Tracker(handler, true);
        // In the main process, the hub is created here and its Messenger stored on HubService for
        // processes that bind to it; this process then registers with the hub directly.
        HubService.hub = new ProcessMessageHub(tracker, app, work).getMessenger();
        handler.register(HubService.hub, tracker);
        return tracker;
    }

    /** Queues the setup task, then waits for the first metadata as long as the options say. */
    static void queueSetup(Context context, String appKey, String guid, ApiClient apiClient, DeveloperModeChecker developerMode,
                  ApptimizeOptions options, Properties properties, SdkParametersManager sdkParameters) {
        TaskScheduler.run(TAG, new QueueSetupTask(appKey, context, properties, options, apiClient, guid, sdkParameters, developerMode));
        // Queued right after the setup task. The exception is created here, so its stack trace
        // points at this setup call rather than at the place where it is later reported.
        TaskScheduler.run(TAG, new WaitForMetadataTask(options, new Exception("No metadata within the setup timeout; using the cached")));
    }

    /** Sets up the file log (kept in developer mode) and names this install. */
    static void initLogging(Context context, String guid, boolean developerMode) {
        FileLogger.setup(env, context);
        if (developerMode) {
            FileLogger.enable();
        }
        ApptimizeLogger.info(TAG, "Install id " + guid + (developerMode ? " (developer mode)" : ""));
    }

    /** The servers named in the settings. */
    static ServerConfig serverConfig(Properties properties) throws InvalidSettingsException {
        // The metadata list always holds exactly one URL from the settings. An
        // InvalidSettingsException from either lookup reaches setup's catch.
        return new ServerConfig(Collections.singletonList(SdkInstance.getMetadataUrl(properties)), SdkInstance.getUploadUrl(properties), null, null);
    }

    static <T> T value(ApptimizeVar<T> var) {
        // Without an SDK, or with the kill switch on, the variable answers its own default.
        if (off("getValue")) {
            return var.defaultValue;
        }
        return sdk.getValue(var);
    }

    /** Runs the variant of the code-block test the config gives (the baseline when it gives none). */
    public static void runTest(String testName, ApptimizeTest test) {
        // When off, the baseline runs, so the calling code still takes a path. When on, a
        // RuntimeException returned by the SDK is rethrown here so that it reaches the caller.
        if (off("runTest")) {
            test.baseline();
            return;
        }
        RuntimeException thrown = sdk.runTest(testName, test);
        if (thrown != null) {
            throw thrown;
        }
    }

    /** Runs the named variant method of the code-block test. */
    public static void runTest(String testName, ApptimizeTest test, String methodName) {
        if (off("runTest")) {
            test.baseline();
            return;
        }
        // This SdkInstance overload takes the test before the name.
        RuntimeException thrown = sdk.runTest(test, testName, methodName);
        if (thrown != null) {
            throw thrown;
        }
    }

    public static void track(String eventName) {
        // A fresh empty map, so the event carries no properties.
        track(eventName, new HashMap<String, Object>());
    }

    public static void track(String eventName, Map<String, Object> properties) {
        // Events sent this way carry EventProperties.CUSTOM; the numeric overload goes to
        // trackMetric instead.
        if (!off("track")) {
            sdk.trackEvent(eventName, EventProperties.CUSTOM, properties);
        }
    }

    public static void track(String eventName, double value) {
        if (!off("track")) {
            sdk.trackMetric(eventName, value);
        }
    }

    /** Changes the user the tests are for; the tests are enrolled anew. */
    public static void setCustomerUserId(String customerUserId) {
        // Only the kill switch is checked here, so the change is queued even before setup, unlike
        // the calls guarded by off.
        if (!killed("setCustomerUserId")) {
            TaskScheduler.run(TAG, new QueueCustomerUserIdTask(customerUserId));
        }
    }

    public static String getCustomerUserId() {
        AtomicReference<String> value = new AtomicReference<String>();
        TaskScheduler.run(TAG, new GetCustomerUserIdTask(value));
        // As in setup, the value is taken from the reference as soon as run returns.
        return value.get();
    }

    public static void setUserAttributes(Map<String, Object> attributes) {
        if (!off("setUserAttributes")) {
            sdk.setUserAttributes(attributes);
        }
    }

    public static void setAttribute(Namespace namespace, String name, Object value) {
        if (!off("setAttribute")) {
            sdk.setAttribute(namespace, name, value);
        }
    }

    public static void setAttributes(Namespace namespace, Map<String, Object> attributes) {
        if (!off("setAttributes")) {
            sdk.setAttributes(namespace, attributes);
        }
    }

    public static void clearAttributes(Namespace namespace) {
        if (!off("clearAttributes")) {
            sdk.clearAttributes(namespace);
        }
    }

    public static Map<String, Object> getAttributes(Namespace namespace) {
        // Returns null rather than an empty map when the SDK is off or not set up, so callers have
        // to check for null.
        return off("getAttributes") ? null : sdk.getAttributes(namespace);
    }

    /** The tests the user is enrolled in, by name. */
    public static Map<String, ApptimizeTestInfo> getTestInfo() {
        return off("getTestInfo") ? null : sdk.getTestInfo();
    }

    public static Map<Long, Map<String, Object>> getEnrollmentData() {
        return off("getEnrollmentData") ? null : sdk.getEnrollmentData();
    }

    /** Uploads the results now. */
    public static void sendResults() {
        TaskScheduler.run(TAG, new SendResultsTask());
    }

    /** Clears the SDK's stored data; with setupAgain, sets it up again as before. */
    public static void clearAllData(boolean setupAgain) {
        if (!killed("clearAllData")) {
            // With false, the data is cleared and the SDK is not set up again, which is how
            // ExampleActivity ends its run.
            TaskScheduler.run(TAG, new QueueClearDataTask(setupAgain));
        }
    }

    public static void setOnExperimentRunListener(final OnExperimentRunListener listener) {
        if (killed("setOnExperimentRunListener")) {
            return;
        }
        // Queued on tasks rather than applied at once, so a listener set just before or just after
        // setup lands in the static field and in the running SDK in call order.
        tasks.enqueue(new BaseTask() {
            @Override
            public void run() {
                runListener = listener;
                if (sdk != null) {
                    sdk.setExperimentRunListener(listener);
                }
            }
        });
    }

    public static void setOnTestRunListener(final OnTestRunListener listener) {
        if (killed("setOnTestRunListener")) {
            return;
        }
        tasks.enqueue(new BaseTask() {
            @Override
            public void run() {
                testRunListener = listener;
                if (sdk != null) {
                    sdk.setTestRunListener(listener);
                }
            }
        });
    }

    public static void setOnTestEnrollmentChangedListener(final OnTestEnrollmentChangedListener listener) {
        if (killed("setOnTestEnrollmentChangedListener")) {
            return;
        }
        tasks.enqueue(new BaseTask() {
            @Override
            public void run() {
                enrollmentListener = listener;
                if (sdk != null) {
                    sdk.setEnrollmentListener(listener);
                }
            }
        });
    }

    public static void addOnExperimentsProcessedListener(final OnExperimentsProcessedListener listener) {
        if (killed("addOnExperimentsProcessedListener")) {
            return;
        }
        tasks.enqueue(new BaseTask() {
            @Override
            public void run() {
                // Duplicates are not filtered: adding the same listener twice stores it twice, and
                // each remove takes out only its first occurrence.
                processedListeners.add(listener);
                if (sdk != null) {
                    sdk.addProcessedListener(listener);
                }
            }
        });
    }

    public static void removeOnExperimentsProcessedListener(final OnExperimentsProcessedListener listener) {
        if (killed("removeOnExperimentsProcessedListener")) {
            return;
        }
        tasks.enqueue(new BaseTask() {
            @Override
            public void run() {
                processedListeners.remove(listener);
                if (sdk != null) {
                    sdk.removeProcessedListener(listener);
                }
            }
        });
    }

    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, IsFirstTestRun isFirstTestRun);
    }

    public interface OnTestEnrollmentChangedListener {
        void onTestEnrolled(ApptimizeTestInfo testInfo);

        void onTestUnenrolled(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    public enum UnenrollmentReason {
        CUSTOMER_USER_ID_CHANGED, EXPERIMENT_WINNER_SELECTED, EXPERIMENT_STOPPED, VARIANT_CHANGED, OTHER
    }

    public enum IsFirstTestRun {
        YES, NO
    }
}
