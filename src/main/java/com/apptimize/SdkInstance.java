/*
 * Holds the objects of one set-up SDK instance and forwards most calls to the ExperimentManager,
 * asking the dashboard, when there is one, to send keys after every attribute change. getValue and
 * the runTest methods guard typed lookups and reflective test calls, falling back to the default
 * value or baseline instead of throwing. The static helpers read a Properties object of settings:
 * checkSettings rejects unknown names and trims values, the URL getters map a named choice through
 * fixed tables, and the numeric readers raise low values to 3000. All text comes from the string
 * table built at class load.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class SdkInstance {
    private static final String TAG;

    public static String l;

    /**
     * The setting names checkSettings accepts; any other name fails the check.
     */
    static final Set<String> SETTING_NAMES;
    /**
     * Each maps a setting's allowed values to the string returned for it; getMappedSetting rejects
     * values not found as keys. All three are read-only.
     */
    static final Map<String, String> METADATA_URLS;
    static final Map<String, String> UPLOAD_URLS;
    static final Map<String, String> SDK_PARAMETERS;

    // String table, decoded once when the class is loaded
    private static final String[] strings;

    static {
        strings = new String[]{
                a(a_3("")), a(a_3("")),
                a(a_3("")), a(a_3("")),
                a(a_3("")), a(a_3("")),
                a(a_3("")), a(a_3("")),
                a(a_3("")), a(a_3("")),
                a(a_3("")), a(a_3("")),
                a(a_3("")), a(a_3("")),
                a(a_3("")), a(a_3("")),
                a(a_3("")), a(a_3("")),
                a(a_3("")), a(a_3("")),
                a(a_3("")), a(a_3("")),
                a(a_3("")), a(a_3("")),
                a(a_3("")), a(a_3("")),
                a(a_3("")), a(a_3("")),
                a(a_3("")), a(a_3("")),
                a(a_3("")), a(a_3("")),
                a(a_3("")), a(a_3("")),
                a(a_3("")), a(a_3("")),
                a(a_3("")), a(a_3("")),
                a(a_3("")), a(a_3("")),
                a(a_3("")), a(a_3("")),
                a(a_3("")), a(a_3("")),
                a(a_3("")), a(a_3("")),
                a(a_3("")), a(a_3("")),
                a(a_3("")), a(a_3("")),
                a(a_3("")), a(a_3("")),
                a(a_3("")), a(a_3("")),
                a(a_3("")), a(a_3("")),
                a(a_3("")), a(a_3("")),
                a(a_3("")), a(a_3("")),
                a(a_3("")), a(a_3("")),
                a(a_3("")), a(a_3("")),
                a(a_3("")), a(a_3("")),
                a(a_3("")), a(a_3("")),
                a(a_3("")), a(a_3("")),
                a(a_3("")), a(a_3("")),
                a(a_3("")), a(a_3(""))
        };
        TAG = SdkInstance.class.getSimpleName();
        l = a(a_3(""));

        Set<String> s = new HashSet<String>();
        s.add(a(a_3("")));
        s.add(a(a_3("")));
        s.add(a(a_3("")));
        s.add(a(a_3("")));
        s.add(a(a_3("")));
        s.add(a(a_3("")));
        s.add(a(a_3("")));
        s.add(a(a_3("")));
        s.add(a(a_3("")));
        s.add(a(a_3("")));
        SETTING_NAMES = Collections.unmodifiableSet(s);

        // This local map shadows the static field l, which keeps the value set above.
        Map<String, String> l = new HashMap<String, String>();
        l.put(a(a_3("")), a(a_3("")));
        l.put(a(a_3("")), a(a_3("")));
        METADATA_URLS = Collections.unmodifiableMap(l);

        Map<String, String> k = new HashMap<String, String>();
        k.put(a(a_3("")), a(a_3("")));
        k.put(a(a_3("")), a(a_3("")));
        UPLOAD_URLS = Collections.unmodifiableMap(k);

        Map<String, String> m = new HashMap<String, String>();
        m.put(a(a_3("")), a(a_3("")));
        m.put(a(a_3("")), a(a_3("")));
        SDK_PARAMETERS = Collections.unmodifiableMap(m);
    }

    private final boolean developerMode;
    private final ExperimentManager manager;
    private final DataDispatcher dashboard;
    private final Environment env;
    private final Context context;
    private final String appKey;
    private final ConfigSource primaryCache;
    private final ConfigSource secondaryCache;
    private final ApptimizeOptions options;
    private final Properties properties;

    public SdkInstance(ExperimentManager manager, DataDispatcher dashboard, Environment env,
              Context context, String appKey, ConfigSource primaryCache,
              ConfigSource secondaryCache, ApptimizeOptions options,
              Properties properties, boolean developerMode) {
        this.manager = manager;
        this.dashboard = dashboard;
        this.env = env;
        this.context = context;
        this.appKey = appKey;
        this.primaryCache = primaryCache;
        this.secondaryCache = secondaryCache;
        this.options = options;
        this.properties = properties;
        this.developerMode = developerMode;
    }

    public void clearData() {
        clearData(primaryCache, secondaryCache, context, env);
    }

    /**
     * Clears in a fixed order: the two caches' tables, the context provider's data, old config
     * files, then the whole cache directory.
     */
    public static void clearData(ConfigSource primaryCache, ConfigSource secondaryCache, Context context, Environment runtime) {
        clearTables(primaryCache, secondaryCache);
        ContextProvider.getInstance().clear(context);
        ApptimizeConfigCache.cleanupOldFiles(context, runtime);
        FileUtils.deleteRecursively(CacheFiles.getDirectory(context));
    }

    public static void clearTables(ConfigSource primaryCache, ConfigSource secondaryCache) {
        // Disk writes are allowed for the duration of the cache setup
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            primaryCache.getTable().clear();
            secondaryCache.getTable().clear();
        } finally {
            // Restored in finally, so a clear that throws doesn't leave the thread with disk
            // writes allowed.
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public ExperimentManager getExperimentManager() {
        return this.manager;
    }

    public DataDispatcher getDashboard() {
        return this.dashboard;
    }

    public Tracker getTracker() {
        // Asked of env on every call rather than kept.
        return this.env.getTracker();
    }

    public Context getContext() {
        return this.context;
    }

    public String getAppKey() {
        return this.appKey;
    }

    public ApptimizeOptions getOptions() {
        return this.options;
    }

    public Properties getProperties() {
        return this.properties;
    }

    public boolean isDeveloperMode() {
        return this.developerMode;
    }

    public void changeUserId(String userId) {
        this.manager.changeUserId(userId);
    }

    public void trackMetricValue(String key, double value) {
        this.manager.trackMetricValue(key, value);
    }

    public void trackMetric(String key, double value) {
        this.manager.trackMetric(key, value);
    }

    public void trackEvent(String eventName, EventProperties eventTrackingOptions, Map<String, Object> eventProperties) {
        // Copies the properties, so later changes by the caller don't reach the manager; a null
        // map throws here.
        this.manager.trackEventWithProperties(eventName, eventTrackingOptions, new HashMap<String, Object>(eventProperties));
    }

    /**
     * Returns the configured value only after up to three checks pass; a failed check returns the
     * variable's own default, and type failures also record a CONFIG_ERROR event. The experiment
     * is marked as run only once every check passes, so a mismatched variable never counts as run.
     */
    public <T> T getValue(ApptimizeVar<T> var) {
        Object defValue = VariableAccessor.getValue(var);
        String name = VariableAccessor.getName(var);
        VariableValue value = this.manager.getVariable(name);

        // No value under this name: the default comes back with only an info log and no error
        // event.
        if (value == null) {
            ApptimizeLogger.info(TAG, strings[64] + Strings.quote(name) + strings[67]);
            return (T) defValue;
        }

        if (!value.getType().equals(VariableAccessor.getType(var))) {
            ApptimizeLogger.warningTagged(TAG, strings[70] + Strings.quote(name) + strings[63] + value.getType() + strings[71]);
            this.env.getReporter().recordBareEvent(EventType.CONFIG_ERROR);
            return (T) defValue;
        }

        String req = VariableAccessor.getElementType(var);
        // Only variables that name an element type get this check: the value must be a container
        // whose element type is the same string.
        if (req != null) {
            if (!(value instanceof ContainerVariableValue)) {
                ApptimizeLogger.warningTagged(TAG, strings[73] + Strings.quote(name) + strings[66]);
                this.env.getReporter().recordBareEvent(EventType.CONFIG_ERROR);
                return (T) defValue;
            }

            String actual = ((ContainerVariableValue) value).getElementType();

            if (!req.equals(actual)) {
                ApptimizeLogger.warningTagged(TAG, strings[68] + Strings.quote(name) + strings[65] + actual + strings[72]);
                this.env.getReporter().recordBareEvent(EventType.CONFIG_ERROR);
                return (T) defValue;
            }
        }

        this.manager.runExperiment(name);
        T result;
        // A value marked default yields the variable's own default even though the run is already
        // recorded.
        if (value.isDefault()) {
            result = (T) defValue;
        } else {
            result = (T) value.getValue();
        }
        ApptimizeLogger.debug(TAG, strings[69] + Strings.quote(name) + strings[62] + result + "");
        return result;
    }

    public void setUserAttributes(Map<String, Object> attributes) {
        this.manager.updateUserAttributes(attributes);
        DataDispatcher rp = this.getDashboard();
        // The dashboard is optional; without one the update still reaches the manager.
        if (rp != null) {
            rp.sendKeys();
        }
    }

    public void setAttribute(Namespace category, String field, Object value) {
        this.manager.updateAttribute(category, field, value);
        DataDispatcher rp = this.getDashboard();
        if (rp != null) {
            rp.sendKeys();
        }
    }

    public void setAttributes(Namespace namespace, Map<String, Object> userAttributes) {
        this.manager.updateAttributes(namespace, userAttributes);
        DataDispatcher rp = this.getDashboard();
        if (rp != null) {
            rp.sendKeys();
        }
    }

    public void clearAttributes(Namespace namespace) {
        this.manager.invalidateCategory(namespace);
        DataDispatcher rp = this.getDashboard();
        if (rp != null) {
            rp.sendKeys();
        }
    }

    public Map<String, Object> getAttributes(Namespace namespace) {
        return this.manager.getAttributesOf(namespace);
    }


    public Map<String, ApptimizeTestInfo> getTestInfo() {
        return this.manager.getTestInfos();
    }

    public Map<Long, Map<String, Object>> getEnrollmentData() {
        return this.manager.getEnrollmentData();
    }

    /**
     * Logs the new id with a stack trace, passes it to AppDeviceUtils.storeAppKey, then switches
     * the manager to it; a null id is logged with a fixed text but passed on as null.
     */
    public void b(String deviceId) {
        FileLogger.logWithStack(strings[7] + (deviceId == null ? strings[6] : deviceId));
        AppDeviceUtils.storeAppKey(this.context, deviceId);
        this.manager.changeUserId(deviceId);
    }

    public String getApiKey() {
        return this.manager.getApiKey();
    }

    public String getCustomerUserId() {
        return this.manager.getCustomerUserId();
    }

    /**
     * Looks the test up under its qualified name and runs the method the stored spec names; with
     * no spec the default method name is used. A RuntimeException from the test code is returned
     * rather than thrown, for the caller to rethrow.
     */
    public RuntimeException runTest(String exp, ApptimizeTest defaultTest) {
        TestMethodSpec executor = null;
        try {
            String fid = Strings.qualify(strings[9], null, exp);
            VariableValue val = this.manager.getVariable(fid);
            if (val == null) {
                ApptimizeLogger.info(TAG, strings[12] + exp + strings[11]);
            } else {
                // A value of another type is ignored and executor stays null, which selects the
                // default method.
                if (val instanceof TestMethodSpec) {
                    executor = (TestMethodSpec) val;
                } else {
                    ApptimizeLogger.debug(TAG, strings[10] + exp + strings[8]);
                }
            }
        } catch (Exception ex) {
            // A failed lookup skips the reflective path: baseline runs directly, and an exception
            // it throws is returned.
            ApptimizeLogger.error(TAG, strings[13], ex);
            try {
                defaultTest.baseline();
            } catch (RuntimeException ex2) {
                return ex2;
            }
            return null;
        }


        return runTestMethod(defaultTest, executor, exp, this.manager);
    }

    public RuntimeException runTest(ApptimizeTest t, String exp, String methodName) {
        // The spec is built from the arguments, so the named method is tried and its run is
        // recorded with the manager.
        return runTestMethod(t, new TestMethodSpec(exp, methodName, false, null, null), exp, manager);
    }

    /**
     * Calls a public no-argument method of t by name. A missing method is retried under one
     * rewritten name; if that fails too, or the method declares checked exceptions, or access is
     * denied, baseline runs instead and null is returned. A RuntimeException from the method, from
     * baseline or from reflection is returned, not thrown. The run is recorded only when both
     * executor and store are given.
     */
    public static RuntimeException runTestMethod(ApptimizeTest t, TestMethodSpec executor,
                                     String exp, ExperimentManager store) {
        String methodName = strings[32];
        try {
            Method target;
            methodName = (executor != null) ? executor.getMethodName() : strings[32];
            try {
                target = t.getClass().getMethod(methodName);
            } catch (NoSuchMethodException ex) {
                target = null;
                String configuredMethodName = methodName;

                String backupMethodName = null;
                // At most one rewrite applies, checked in this order; in the second case the
                // warning names the rewritten method rather than the configured one.
                if (methodName.contains(strings[34])) {
                    backupMethodName = methodName.replace(strings[46], strings[24]);
                } else if (methodName.contains(strings[20])) {
                    backupMethodName = methodName.replace(strings[35], strings[22]);
                    configuredMethodName = backupMethodName;
                }

                if (backupMethodName != null) {
                    try {
                        target = t.getClass().getMethod(backupMethodName);
                        methodName = backupMethodName;
                    } catch (NoSuchMethodException ex2) {
                        target = null;
                    }
                }
                if (target == null) {
                    ApptimizeLogger.warningTagged(TAG, strings[23] + configuredMethodName + strings[30] + exp + strings[33]);
                    // From here methodName only shapes the log line if baseline throws into the
                    // outer catch.
                    methodName = strings[19];
                    t.baseline();
                    return null;
                }
            }
            if (executor != null) {
                ApptimizeLogger.debug(TAG, strings[29] + exp + strings[41] + methodName + strings[27]);
            }
            // Every declared exception type must be a RuntimeException subtype; any other, Error
            // included, sends the call to baseline before the method runs.
            for (Class<?> c: target.getExceptionTypes()) {
                if (!RuntimeException.class.isAssignableFrom(c)) {
                    ApptimizeLogger.warningTagged(TAG, strings[21] + methodName + strings[39] + exp + strings[42]);
                    methodName = strings[36];
                    t.baseline();
                    return null;
                }
            }
            // Recorded before invoking, so the run counts even if the method then throws.
            if (executor != null && store != null) {
                String logicalName = Strings.qualify(strings[43], null, exp);
                store.runExperiment(logicalName);
            }
            try {
                target.invoke(t);
                return null;
            } catch (IllegalAccessException ex) {
                ApptimizeLogger.error(TAG, strings[44] + methodName + strings[16] + exp + strings[38], ex);
                methodName = strings[47];
                t.baseline();
                return null;
            } catch (InvocationTargetException ex) {
                // Exceptions thrown by the test method arrive wrapped; a RuntimeException cause is
                // handed back for the caller to rethrow, while any other cause, such as an Error,
                // is logged and dropped and baseline does not run.
                if (ex.getCause() instanceof RuntimeException) {
                    ApptimizeLogger.error(TAG, strings[18] + methodName + strings[45] + exp + strings[17], ex);
                    return (RuntimeException) ex.getCause();
                }
                ApptimizeLogger.error(TAG, strings[31] + methodName + strings[40] + exp + strings[26], ex);
                return null;
            }
        } catch (RuntimeException ex) {
            // Catches runtime exceptions from reflection and from every baseline call above,
            // returning them with methodName as last set in the log line.
            ApptimizeLogger.error(TAG, strings[25] + methodName + strings[28] + exp + strings[37], ex);
            return ex;
        }
    }

    /**
     * Every name must be a known setting with a string value; getProperty gives null for a
     * non-string value, so those fail too. Accepted values are trimmed in place, and a failure is
     * rethrown unchecked, so callers get InvalidSettingsException without a throws clause.
     */
    public static void checkSettings(Properties p) {
        try {
            Enumeration<?> names = p.propertyNames();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                String val = p.getProperty(name);
                if (val == null || !SETTING_NAMES.contains(name)) {
                    throw new InvalidSettingsException(strings[61] + name);
                }
                p.setProperty(name, val.trim());
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static String getMetadataUrl(Properties p) {
        // A direct setting, when present, is returned as is and wins over the named choice, which
        // otherwise goes through the table.
        if (p.containsKey(strings[58])) {
            return p.getProperty(strings[60]);
        }
        return getMappedSetting(p, strings[59], METADATA_URLS);
    }

    public static String getUploadUrl(Properties p) {
        // Same two-step lookup as getMetadataUrl, with the upload table.
        if (p.containsKey(strings[3])) {
            return p.getProperty(strings[5]);
        }
        return getMappedSetting(p, strings[4], UPLOAD_URLS);
    }

    public static String getSdkParameters(Properties p) {
        // Same two-step lookup as getMetadataUrl, with the parameters table.
        if (p.containsKey(strings[55])) {
            return p.getProperty(strings[53]);
        }
        return getMappedSetting(p, strings[54], SDK_PARAMETERS);
    }

    /**
     * An absent setting gives null; a value that is not a key of mapTable throws
     * InvalidSettingsException, rethrown unchecked; otherwise the mapped value. Example: with a
     * table keyed a and b, the value c throws.
     */
    private static String getMappedSetting(Properties p, String aptName, Map<String, String> mapTable) {
        try {
            if (p.containsKey(aptName)) {
                String r = p.getProperty(aptName);
                if (!mapTable.containsKey(r)) {
                    throw new InvalidSettingsException(strings[49] + aptName + strings[48] + r);
                }
                return mapTable.get(r);
            }
            return null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reads a whole number only when an upload URL resolves, else null, and an absent value is
     * null too; getUploadUrl's own errors pass through. Text that isn't a long throws
     * InvalidSettingsException, rethrown unchecked, and values under 3000 are raised to 3000 with
     * a warning: "1000" gives 3000, "5000" stays 5000.
     */
    public static Long e(Properties p) {
        try {
            if (getUploadUrl(p) == null) { return null; }

            String r = p.getProperty(strings[2]);
            if (r != null) {
                Long l = null;
                try {
                    l = Long.parseLong(r);
                } catch (NumberFormatException nex) {
                    throw new InvalidSettingsException(strings[0]);
                }
                if (l == null) { return null; }
                if (l < 3000L) {
                    l = 3000L;
                    ApptimizeLogger.warning(TAG, strings[1]);
                }
                return l;
            }
            return null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Same rules as e for its own setting and messages: null without an upload URL or a value, a
     * parse failure throws, and the floor is 3000.
     */
    public static Long f(Properties p) {
        try {
            if (getUploadUrl(p) == null) { return null; }

            String r = p.getProperty(strings[52]);
            if (r != null) {
                Long l = null;
                try {
                    l = Long.parseLong(r);
                } catch (NumberFormatException nex) {
                    throw new InvalidSettingsException(strings[51]);
                }
                if (l == null) { return null; }
                if (l < 3000L) {
                    l = 3000L;
                    ApptimizeLogger.warning(TAG, strings[50]);
                }
                return l;
            }
            return null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Three states: null when unset, true only for "true" in any case, false for any other text.
     */
    public static Boolean d(Properties p) {
        String r = p.getProperty(strings[56]);
        return (r != null) ? Boolean.valueOf(r) : null;
    }

    public static String getDashboardUrl(Properties p) {
        return p.getProperty(strings[15]);
    }

    public static boolean isTestingEnabled(Properties p) {
        // Unset counts as false; otherwise only "true", in any case, enables it.
        String r = p.getProperty(strings[14]);
        return (r != null) ? Boolean.valueOf(r) : false;
    }

    public static boolean b(Properties p) {
        // Same reading as isTestingEnabled, for its own setting.
        String r = p.getProperty(strings[57]);
        return (r != null) ? Boolean.valueOf(r) : false;
    }

    public void setExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        // These listener setters pass straight through to the manager.
        manager.setExperimentRunListener(listener);
    }

    public void setTestRunListener(Apptimize.OnTestRunListener listener) {
        manager.setTestRunListener(listener);
    }

    public void setEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener listener) {
        manager.setEnrollmentListener(listener);
    }

    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        manager.addProcessedListener(listener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        manager.removeProcessedListener(listener);
    }

    // Prepares a stored string for decoding; single-character entries get an extra XOR on their only char
    private static char[] a_3(String s) {
        char[] chars = s.toCharArray();
        if (chars.length >= 2) {
            return chars;
        }
        if (chars.length == 0) {
            return chars;
        }
        chars[0] ^= 0x24;
        return chars;
    }

    // Reverses the rolling five-key XOR applied to the stored strings
    private static String a(char[] chars) {
        // Changes the given array in place and interns the result, so equal constants share one
        // String instance.
        if (chars.length == 0) {
            return "";
        }
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 121;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 72;
                    break;
                case 3:
                    key = 75;
                    break;
                default:
                    key = 36;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so no throws clause is needed; the
        // cast is unchecked and never fails at run time, so the original throwable leaves
        // unchanged. Returning RuntimeException lets callers write throw sneakyThrow(e), which
        // tells the compiler the path ends there.
        throw (T) thrown;
    }
}
