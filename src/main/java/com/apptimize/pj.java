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

public class pj {
    private static final String o;

    public static String l;

    static final Set<String> j;
    static final Map<String, String> i;
    static final Map<String, String> h;
    static final Map<String, String> c;

    // String table, decoded once when the class is loaded
    private static final String[] q;

    static {
        q = new String[]{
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
        o = pj.class.getSimpleName();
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
        j = Collections.unmodifiableSet(s);

        Map<String, String> l = new HashMap<String, String>();
        l.put(a(a_3("")), a(a_3("")));
        l.put(a(a_3("")), a(a_3("")));
        i = Collections.unmodifiableMap(l);

        Map<String, String> k = new HashMap<String, String>();
        k.put(a(a_3("")), a(a_3("")));
        k.put(a(a_3("")), a(a_3("")));
        h = Collections.unmodifiableMap(k);

        Map<String, String> m = new HashMap<String, String>();
        m.put(a(a_3("")), a(a_3("")));
        m.put(a(a_3("")), a(a_3("")));
        c = Collections.unmodifiableMap(m);
    }

    private final boolean n_2;
    private final ExperimentManager f;
    private final DataDispatcher m;
    private final TaskDispatcher2 b;
    private final Context d;
    private final String g;
    private final ConfigSource a;
    private final ConfigSource k;
    private final ApptimizeOptions e;
    private final Properties p;

    public pj(ExperimentManager store, DataDispatcher syncer, TaskDispatcher2 runtime,
              Context context, String appKey, ConfigSource primaryCache,
              ConfigSource secondaryCache, ApptimizeOptions options,
              Properties properties, boolean debugMode) {
        this.f = store;
        this.m = syncer;
        this.b = runtime;
        this.d = context;
        this.g = appKey;
        this.a = primaryCache;
        this.k = secondaryCache;
        this.e = options;
        this.p = properties;
        this.n_2 = debugMode;
    }

    public void m() {
        a(a, k, d, b);
    }

    public static void a(ConfigSource primaryCache, ConfigSource secondaryCache, Context context, TaskDispatcher2 runtime) {
        a(primaryCache, secondaryCache);
        ContextProvider.getInstance().clear(context);
        ApptimizeConfigCache.cleanupOldFiles(context, runtime);
        ic.b(CacheFiles.getDirectory(context));
    }

    public static void a(ConfigSource primaryCache, ConfigSource secondaryCache) {
        // Disk writes are allowed for the duration of the cache setup
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            primaryCache.getTable().clear();
            secondaryCache.getTable().clear();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public ExperimentManager f() {
        return this.f;
    }

    public DataDispatcher i() {
        return this.m;
    }

    public Tracker e() {
        return this.b.getClock();
    }

    public Context h() {
        return this.d;
    }

    public String g() {
        return this.g;
    }

    public ApptimizeOptions l() {
        return this.e;
    }

    public Properties k() {
        return this.p;
    }

    public boolean c() {
        return this.n_2;
    }

    public void a(String userId) {
        this.f.changeUserId(userId);
    }

    public void b(String key, double value) {
        this.f.trackMetricValue(key, value);
    }

    public void a(String key, double value) {
        this.f.trackMetric(key, value);
    }

    public void a(String eventName, EventProperties eventTrackingOptions, Map<String, Object> eventProperties) {
        this.f.trackEventWithProperties(eventName, eventTrackingOptions, new HashMap<String, Object>(eventProperties));
    }

    public <T> T a(ApptimizeVar<T> var) {
        Object defValue = VariableAccessor.getValue(var);
        String name = VariableAccessor.getName(var);
        VariableValue value = this.f.getVariable(name);

        if (value == null) {
            ApptimizeLogger.info(o, q[64] + Strings.quote(name) + q[67]);
            return (T) defValue;
        }

        if (!value.getType().equals(VariableAccessor.getType(var))) {
            ApptimizeLogger.warningTagged(o, q[70] + Strings.quote(name) + q[63] + value.getType() + q[71]);
            this.b.getConfig().recordBareEvent(EventType.CONFIG_ERROR);
            return (T) defValue;
        }

        String req = VariableAccessor.getElementType(var);
        if (req != null) {
            if (!(value instanceof ContainerVariableValue)) {
                ApptimizeLogger.warningTagged(o, q[73] + Strings.quote(name) + q[66]);
                this.b.getConfig().recordBareEvent(EventType.CONFIG_ERROR);
                return (T) defValue;
            }

            String actual = ((ContainerVariableValue) value).getElementType();

            if (!req.equals(actual)) {
                ApptimizeLogger.warningTagged(o, q[68] + Strings.quote(name) + q[65] + actual + q[72]);
                this.b.getConfig().recordBareEvent(EventType.CONFIG_ERROR);
                return (T) defValue;
            }
        }

        this.f.runExperiment(name);
        T result;
        if (value.isDefault()) {
            result = (T) defValue;
        } else {
            result = (T) value.getValue();
        }
        ApptimizeLogger.debug(o, q[69] + Strings.quote(name) + q[62] + result + "");
        return result;
    }

    public void a(Map<String, Object> attributes) {
        this.f.updateUserAttributes(attributes);
        DataDispatcher rp = this.i();
        if (rp != null) {
            rp.sendKeys();
        }
    }

    public void a(Namespace category, String field, Object value) {
        this.f.updateAttribute(category, field, value);
        DataDispatcher rp = this.i();
        if (rp != null) {
            rp.sendKeys();
        }
    }

    public void a(Namespace namespace, Map<String, Object> userAttributes) {
        this.f.updateAttributes(namespace, userAttributes);
        DataDispatcher rp = this.i();
        if (rp != null) {
            rp.sendKeys();
        }
    }

    public void b(Namespace namespace) {
        this.f.invalidateCategory(namespace);
        DataDispatcher rp = this.i();
        if (rp != null) {
            rp.sendKeys();
        }
    }

    public Map<String, Object> a(Namespace namespace) {
        return this.f.getAttributesOf(namespace);
    }


    public Map<String, ApptimizeTestInfo> a() {
        return this.f.getTestInfos();
    }

    public Map<Long, Map<String, Object>> d() {
        return this.f.getEnrollmentData();
    }

    public void b(String deviceId) {
        FileLogger.logWithStack(q[7] + (deviceId == null ? q[6] : deviceId));
        AppDeviceUtils.storeAppKey(this.d, deviceId);
        this.f.changeUserId(deviceId);
    }

    public String j() {
        return this.f.getApiKey();
    }

    public String b() {
        return this.f.getCustomerUserId();
    }

    public RuntimeException a(String exp, ApptimizeTest defaultTest) {
        TestMethodSpec executor = null;
        try {
            String fid = Strings.qualify(q[9], null, exp);
            VariableValue val = this.f.getVariable(fid);
            if (val == null) {
                ApptimizeLogger.info(o, q[12] + exp + q[11]);
            } else {
                if (val instanceof TestMethodSpec) {
                    executor = (TestMethodSpec) val;
                } else {
                    ApptimizeLogger.debug(o, q[10] + exp + q[8]);
                }
            }
        } catch (Exception ex) {
            String error = q[13];
            ApptimizeLogger.error(o, error, ex);
            try {
                defaultTest.baseline();
            } catch (RuntimeException ex2) {
                return ex2;
            }
            return null;
        }


        return a(defaultTest, executor, exp, this.f);
    }

    public RuntimeException a(ApptimizeTest t, String exp, String methodName) {
        return a(t, new TestMethodSpec(exp, methodName, false, null, null), exp, f);
    }

    public static RuntimeException a(ApptimizeTest t, TestMethodSpec executor,
                                     String exp, ExperimentManager store) {
        String methodName = q[32];
        try {
            Method target;
            methodName = (executor != null) ? executor.getMethodName() : q[32];
            try {
                target = t.getClass().getMethod(methodName);
            } catch (NoSuchMethodException ex) {
                target = null;
                String configuredMethodName = methodName;

                String backupMethodName = null;
                if (methodName.contains(q[34])) {
                    backupMethodName = methodName.replace(q[46], q[24]);
                } else if (methodName.contains(q[20])) {
                    backupMethodName = methodName.replace(q[35], q[22]);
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
                    String error = q[23] + configuredMethodName + q[30] + exp + q[33];
                    ApptimizeLogger.warningTagged(o, error);
                    methodName = q[19];
                    t.baseline();
                    return null;
                }
            }
            if (executor != null) {
                ApptimizeLogger.debug(o, q[29] + exp + q[41] + methodName + q[27]);
            }
            for (Class<?> c: target.getExceptionTypes()) {
                if (!RuntimeException.class.isAssignableFrom(c)) {
                    String error = q[21] + methodName + q[39] + exp + q[42];
                    ApptimizeLogger.warningTagged(o, error);
                    methodName = q[36];
                    t.baseline();
                    return null;
                }
            }
            if (executor != null && store != null) {
                String logicalName = Strings.qualify(q[43], null, exp);
                store.runExperiment(logicalName);
            }
            try {
                target.invoke(t);
                return null;
            } catch (IllegalAccessException ex) {
                String error = q[44] + methodName + q[16] + exp + q[38];
                ApptimizeLogger.error(o, error, ex);
                methodName = q[47];
                t.baseline();
                return null;
            } catch (InvocationTargetException ex) {
                if (ex.getCause() instanceof RuntimeException) {
                    String error = q[18] + methodName + q[45] + exp + q[17];
                    ApptimizeLogger.error(o, error, ex);
                    return (RuntimeException) ex.getCause();
                }
                String error = q[31] + methodName + q[40] + exp + q[26];
                ApptimizeLogger.error(o, error, ex);
                return null;
            }
        } catch (RuntimeException ex) {
            String error = q[25] + methodName + q[28] + exp + q[37];
            ApptimizeLogger.error(o, error, ex);
            return ex;
        }
    }

    public static void c(Properties p) {
        try {
            Enumeration<?> names = p.propertyNames();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                String val = p.getProperty(name);
                if (val == null || !j.contains(name)) {
                    throw new i_(q[61] + name);
                }
                p.setProperty(name, val.trim());
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static String j(Properties p) {
        if (p.containsKey(q[58])) {
            return p.getProperty(q[60]);
        }
        return a(p, q[59], i);
    }

    public static String g(Properties p) {
        if (p.containsKey(q[3])) {
            return p.getProperty(q[5]);
        }
        return a(p, q[4], h);
    }

    public static String a(Properties p) {
        if (p.containsKey(q[55])) {
            return p.getProperty(q[53]);
        }
        return a(p, q[54], c);
    }

    private static String a(Properties p, String aptName, Map<String, String> mapTable) {
        try {
            if (p.containsKey(aptName)) {
                String r = p.getProperty(aptName);
                if (!mapTable.containsKey(r)) {
                    throw new i_(q[49] + aptName + q[48] + r);
                }
                return mapTable.get(r);
            }
            return null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static Long e(Properties p) {
        try {
            if (g(p) == null) { return null; }

            String r = p.getProperty(q[2]);
            if (r != null) {
                Long l = null;
                try {
                    l = Long.parseLong(r);
                } catch (NumberFormatException nex) {
                    throw new i_(q[0]);
                }
                if (l == null) { return null; }
                if (l < 3000L) {
                    l = 3000L;
                    ApptimizeLogger.warning(o, q[1]);
                }
                return l;
            }
            return null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static Long f(Properties p) {
        try {
            if (g(p) == null) { return null; }

            String r = p.getProperty(q[52]);
            if (r != null) {
                Long l = null;
                try {
                    l = Long.parseLong(r);
                } catch (NumberFormatException nex) {
                    throw new i_(q[51]);
                }
                if (l == null) { return null; }
                if (l < 3000L) {
                    l = 3000L;
                    ApptimizeLogger.warning(o, q[50]);
                }
                return l;
            }
            return null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static Boolean d(Properties p) {
        String r = p.getProperty(q[56]);
        return (r != null) ? Boolean.valueOf(r) : null;
    }

    public static String h(Properties p) {
        return p.getProperty(q[15]);
    }

    public static boolean i(Properties p) {
        String r = p.getProperty(q[14]);
        return (r != null) ? Boolean.valueOf(r) : false;
    }

    public static boolean b(Properties p) {
        String r = p.getProperty(q[57]);
        return (r != null) ? Boolean.valueOf(r) : false;
    }

    public void a(Apptimize.OnExperimentRunListener listener) {
        f.setExperimentRunListener(listener);
    }

    public void a(Apptimize.OnTestRunListener listener) {
        f.setTestRunListener(listener);
    }

    public void a(Apptimize.OnTestEnrollmentChangedListener listener) {
        f.setEnrollmentListener(listener);
    }

    public void a(Apptimize.OnExperimentsProcessedListener listener) {
        f.addProcessedListener(listener);
    }

    public void b(Apptimize.OnExperimentsProcessedListener listener) {
        f.removeProcessedListener(listener);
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
        throw (T) thrown;
    }
}
