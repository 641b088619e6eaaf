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
    private final e7 f;
    private final dq m;
    private final kr b;
    private final Context d;
    private final String g;
    private final qc a;
    private final qc k;
    private final ApptimizeOptions e;
    private final Properties p;

    public pj(e7 store, dq syncer, kr runtime,
              Context context, String appKey, qc primaryCache,
              qc secondaryCache, ApptimizeOptions options,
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

    public static void a(qc primaryCache, qc secondaryCache, Context context, kr runtime) {
        a(primaryCache, secondaryCache);
        jz.a().c(context);
        b5.a(context, runtime);
        ic.b(h3.a(context));
    }

    public static void a(qc primaryCache, qc secondaryCache) {
        // Disk writes are allowed for the duration of the cache setup
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            primaryCache.a().b();
            secondaryCache.a().b();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public e7 f() {
        return this.f;
    }

    public dq i() {
        return this.m;
    }

    public wr e() {
        return this.b.a();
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
        this.f.b(userId);
    }

    public void b(String key, double value) {
        this.f.a(key, value);
    }

    public void a(String key, double value) {
        this.f.b(key, value);
    }

    public void a(String eventName, kw eventTrackingOptions, Map<String, Object> eventProperties) {
        this.f.a(eventName, eventTrackingOptions, new HashMap<String, Object>(eventProperties));
    }

    public <T> T a(ApptimizeVar<T> var) {
        Object defValue = mx.b(var);
        String name = mx.a(var);
        f8 value = this.f.d(name);

        if (value == null) {
            m5.e(o, q[64] + fz.a(name) + q[67]);
            return (T) defValue;
        }

        if (!value.c().equals(mx.d(var))) {
            m5.s(o, q[70] + fz.a(name) + q[63] + value.c() + q[71]);
            this.b.f().a(n.b);
            return (T) defValue;
        }

        String req = mx.c(var);
        if (req != null) {
            if (!(value instanceof gb)) {
                m5.s(o, q[73] + fz.a(name) + q[66]);
                this.b.f().a(n.b);
                return (T) defValue;
            }

            String actual = ((gb) value).i();

            if (!req.equals(actual)) {
                m5.s(o, q[68] + fz.a(name) + q[65] + actual + q[72]);
                this.b.f().a(n.b);
                return (T) defValue;
            }
        }

        this.f.e(name);
        T result;
        if (value.f()) {
            result = (T) defValue;
        } else {
            result = (T) value.h();
        }
        m5.m(o, q[69] + fz.a(name) + q[62] + result + "");
        return result;
    }

    public void a(Map<String, Object> attributes) {
        this.f.a(attributes);
        dq rp = this.i();
        if (rp != null) {
            rp.e();
        }
    }

    public void a(hy category, String field, Object value) {
        this.f.a(category, field, value);
        dq rp = this.i();
        if (rp != null) {
            rp.e();
        }
    }

    public void a(hy namespace, Map<String, Object> userAttributes) {
        this.f.a(namespace, userAttributes);
        dq rp = this.i();
        if (rp != null) {
            rp.e();
        }
    }

    public void b(hy namespace) {
        this.f.a(namespace);
        dq rp = this.i();
        if (rp != null) {
            rp.e();
        }
    }

    public Map<String, Object> a(hy namespace) {
        return this.f.b(namespace);
    }


    public Map<String, ApptimizeTestInfo> a() {
        return this.f.k();
    }

    public Map<Long, Map<String, Object>> d() {
        return this.f.j();
    }

    public void b(String deviceId) {
        qe.a(q[7] + (deviceId == null ? q[6] : deviceId));
        g6.b(this.d, deviceId);
        this.f.f(deviceId);
    }

    public String j() {
        return this.f.p();
    }

    public String b() {
        return this.f.u();
    }

    public RuntimeException a(String exp, ApptimizeTest defaultTest) {
        f7 executor = null;
        try {
            String fid = fz.a(q[9], null, exp);
            f8 val = this.f.d(fid);
            if (val == null) {
                m5.e(o, q[12] + exp + q[11]);
            } else {
                if (val instanceof f7) {
                    executor = (f7) val;
                } else {
                    m5.m(o, q[10] + exp + q[8]);
                }
            }
        } catch (Exception ex) {
            String error = q[13];
            m5.i(o, error, ex);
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
        return a(t, new f7(exp, methodName, false, null, null), exp, f);
    }

    public static RuntimeException a(ApptimizeTest t, f7 executor,
                                     String exp, e7 store) {
        String methodName = q[32];
        try {
            Method target;
            methodName = (executor != null) ? executor.j() : q[32];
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
                    m5.s(o, error);
                    methodName = q[19];
                    t.baseline();
                    return null;
                }
            }
            if (executor != null) {
                m5.m(o, q[29] + exp + q[41] + methodName + q[27]);
            }
            for (Class<?> c: target.getExceptionTypes()) {
                if (!RuntimeException.class.isAssignableFrom(c)) {
                    String error = q[21] + methodName + q[39] + exp + q[42];
                    m5.s(o, error);
                    methodName = q[36];
                    t.baseline();
                    return null;
                }
            }
            if (executor != null && store != null) {
                String logicalName = fz.a(q[43], null, exp);
                store.e(logicalName);
            }
            try {
                target.invoke(t);
                return null;
            } catch (IllegalAccessException ex) {
                String error = q[44] + methodName + q[16] + exp + q[38];
                m5.h(o, error, ex);
                methodName = q[47];
                t.baseline();
                return null;
            } catch (InvocationTargetException ex) {
                if (ex.getCause() instanceof RuntimeException) {
                    String error = q[18] + methodName + q[45] + exp + q[17];
                    m5.h(o, error, ex);
                    return (RuntimeException) ex.getCause();
                }
                String error = q[31] + methodName + q[40] + exp + q[26];
                m5.h(o, error, ex);
                return null;
            }
        } catch (RuntimeException ex) {
            String error = q[25] + methodName + q[28] + exp + q[37];
            m5.h(o, error, ex);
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
                    m5.k(o, q[1]);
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
                    m5.k(o, q[50]);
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
        f.a(listener);
    }

    public void a(Apptimize.OnTestRunListener listener) {
        f.a(listener);
    }

    public void a(Apptimize.OnTestEnrollmentChangedListener listener) {
        f.a(listener);
    }

    public void a(Apptimize.OnExperimentsProcessedListener listener) {
        f.b(listener);
    }

    public void b(Apptimize.OnExperimentsProcessedListener listener) {
        f.a(listener);
    }

    // Prepares a stored string for decoding; single-character entries get an extra XOR on their only char
    private static char[] a_3(String s) {
        char[] chars = s.toCharArray();
        if (chars.length >= 2) {
            return chars;
        }
        while (chars.length == 0) {
        }
        chars[0] ^= 0x24;
        return chars;
    }

    // Reverses the rolling five-key XOR applied to the stored strings
    private static String a(char[] chars) {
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
