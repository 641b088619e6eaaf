/*
 * Gathers app, device and process facts for the SDK, caching the costly or once-per-launch ones in
 * static fields. A static initializer decodes a 49-entry string table and builds the certificate
 * rule set and main-thread handler before any method runs, and every method reads its keys,
 * messages and ABI patterns from that table. Stored values (install identifier, app key, last seen
 * version) go through ContextProvider. Launch state, debuggability and ABI are each computed on
 * first request and reused afterwards. ABI checks all derive from getCpuAbi, and isMainProcess
 * depends on getCurrentProcessName.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AppDeviceUtils {

    /**
     * Both launch flags stay null until the first isFirstLaunch or isVersionChanged call runs
     * checkVersionChange, which sets the two together.
     */
    private static Boolean firstLaunch = null;
    private static Boolean versionChanged = null;
    /**
     * Caches the isTrustedSignature result; written only inside the synchronized isDebuggable.
     */
    private static Boolean debuggable = null;
    /**
     * Null until getCpuAbi first resolves the ABI, then reused for every later ABI check.
     */
    private static String cpuAbi = null;
    /**
     * Null when getMainLooper returns null; runOnMainThread then falls back to the background
     * executor.
     */
    private static final Handler mainHandler;
    /**
     * Three table entries that must all appear among the pieces of a certificate subject for
     * isTrustedSignature to accept it.
     */
    private static final Set<String> requiredCertParts;

    public static final String tag = AppDeviceUtils.class.getSimpleName();

    /**
     * Filled once by the static block below and indexed by position throughout, so reordering
     * entries changes which key or message each method uses.
     */
    static final String[] strings;

    static {
        // Encoded string table; each entry is decoded with a repeating XOR key.
        String[] encoded = {
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", "",
                "", "", "", "", "", "", ""
        };
        // Sized to match the 49 encoded entries, so each index in encoded maps to the same index
        // here.
        String[] f = new String[49];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                // The key cycles with the character position modulo 5; for example, position 7
                // gives 7 % 5 = 2 and uses 115, and position 10 wraps back to 10.
                switch (i % 5) {
                    case 0:
                        key = 10;
                        break;
                    case 1:
                        key = 3;
                        break;
                    case 2:
                        key = 115;
                        break;
                    case 3:
                        key = 100;
                        break;
                    default:
                        key = 125;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            // Interning lets equal decoded entries share one instance.
            f[index] = new String(chars).intern();
        }

        strings = f;
        // Must run after strings is assigned, since it reads entries 46 to 48 from it.
        requiredCertParts = new HashSet<>(Arrays.asList(
                new String[]{strings[48], strings[46], strings[47]}));

        try {
            mainHandler = Looper.getMainLooper() != null
                    ? new Handler(Looper.getMainLooper())
                    : null;
        }
        catch (ClassCastException a) {
            throw a;
        }
    }

    @SuppressWarnings("ConstantConditions")
    public static String getStoredIdentifier(Context context, Environment env) {
        // Uses the application context so preference access does not depend on the lifetime of the
        // given context.
        Context appContext = context.getApplicationContext();
        // The reference lets GuidPreferenceUpdater hand back the value it writes during the edit,
        // so the code below reads one place whether the identifier was stored or newly created.
        final AtomicReference<String> guidRef = new AtomicReference<String>(null);

        try {
            guidRef.set(ContextProvider.getInstance().getString(appContext, strings[43], null));

            // A missing identifier triggers a preferences edit; later calls then find the stored
            // value and skip it.
            if (guidRef.get() == null) {
                GuidPreferenceUpdater updater = new GuidPreferenceUpdater(guidRef);
                ContextProvider.getInstance().edit(appContext, updater);
            }
        }
        catch (ClassCastException a) {
            throw a;
        }

        // Publishes whatever ended up in guidRef, which is the same value returned to the caller.
        InstallId.set(guidRef.get());
        return guidRef.get();
    }

    public static boolean isFirstLaunch(Context context, Environment env) {
        try {
            // Computing either flag computes both, so after the first call to either method
            // neither call reaches checkVersionChange again.
            if (firstLaunch == null) {
                checkVersionChange(context, env);
            }
        }
        catch (ClassCastException a) {
            throw a;
        }

        return firstLaunch;
    }

    public static boolean isVersionChanged(Context context, Environment env) {
        try {
            if (versionChanged == null) {
                checkVersionChange(context, env);
            }
        }
        catch (ClassCastException a) {
            throw a;
        }

        return versionChanged;
    }

    // Compares the current app version name and code with the stored one and stores the
    // current one when it differs. No stored value means this is the first launch.
    @SuppressWarnings("ConstantConditions")
    private static void checkVersionChange(Context context, Environment env) {
        // Both flags start false, so a failed package lookup below leaves them false rather than
        // null and stops callers from unboxing null.
        versionChanged = firstLaunch = false;

        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0);
        } catch (PackageManager.NameNotFoundException e) {
            ApptimizeLogger.error(tag, strings[19], e);
            return;
        }

        // Version name and code are joined with a space; for example, name 1.2 and code 12 give
        // "1.2 12", so a change to either one counts as a new version.
        String newVersion = packageInfo.versionName + " " + packageInfo.versionCode;
        String oldVersion = ContextProvider.getInstance().getString(context, strings[20],
                null);
        // Any stored value, even an outdated one, means this is not the first launch.
        firstLaunch = (oldVersion == null);

        // Writes only when the version differs, so a repeat launch of the same version leaves the
        // stored value and versionChanged false.
        if (oldVersion == null || !newVersion.equals(oldVersion)) {
            versionChanged = true;
            ContextProvider.getInstance().putString(context, strings[21],
                    newVersion);
        }
    }

    public static String getStoredAppKey(Context context) {
        return ContextProvider.getInstance().getString(context, strings[41], null);
    }

    public static void storeAppKey(Context context, String appKey) {
        // The write goes through ContextProvider.edit with an updater object rather than a direct
        // putString.
        AppKeyPreferenceUpdater setter = new AppKeyPreferenceUpdater(appKey);
        ContextProvider.getInstance().edit(context, setter);
    }

    public static boolean isMainThread() {
        try {
            // Compares looper identity; a thread with no looper gets null from myLooper and so is
            // never taken for the main thread.
            return Looper.getMainLooper() == Looper.myLooper();
        }
        catch (ClassCastException a) {
            throw a;
        }
    }

    public static boolean isActivityFocused(Context context) {
        // May use reflection when the context is not an Activity, and null from that lookup gives
        // false.
        Activity activity = getCurrentActivity(context);
        try {
            return activity != null && activity.hasWindowFocus();
        }
        catch (ClassCastException a) {
            throw a;
        }
    }

    public static Activity getCurrentActivity(Context context) {
        try {
            // If the Context passed in is an Activity, return it
            if (context instanceof Activity) {
                return (Activity) context;
            }

            // If the Context passed in is a wrapper of an Activity, return the base Context
            if (context instanceof ContextWrapper &&
                    ((ContextWrapper) context).getBaseContext() instanceof Activity) {
                return (Activity) ((ContextWrapper) context).getBaseContext();
            }

            // Otherwise look up the first record whose flag field is false through reflection
            Class<?> reflectedClass = Class.forName(strings[40]);
            Object instance = reflectedClass.getMethod(
                    strings[34]).invoke(null);
            // The field is made accessible before reading because it is private to the reflected
            // class; its value must be a Map of records whose values are scanned below.
            Field mapField = reflectedClass.getDeclaredField(strings[30]);
            mapField.setAccessible(true);
            Object mapValue = mapField.get(instance);
            // No map means there are no records to search, so no activity is returned.
            if (mapValue == null) {
                return null;
            }
            Map recordMap = (Map) mapValue;

            for (Object record : recordMap.values()) {
                Class<?> recordClass = record.getClass();
                Field flagField = recordClass.getDeclaredField(strings[32]);
                flagField.setAccessible(true);
                // The first record whose boolean field reads false supplies the result; records
                // are visited in the map's iteration order.
                if (!flagField.getBoolean(record)) {
                    Field activityField = recordClass.getDeclaredField(strings[31]);
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(record);
                }
                // When Apptimize.controlFlag is nonzero, only the first record is examined.
                if (Apptimize.controlFlag != 0) {
                    break;
                }
            }
        } catch (ClassNotFoundException e) {
            // Each reflection failure is logged with its own table message and then falls through
            // to return null, so callers only ever see an Activity or null.
            ApptimizeLogger.errorLocal(tag, strings[33], e);
        } catch (IllegalAccessException e) {
            ApptimizeLogger.errorLocal(tag, strings[28], e);
        } catch (InvocationTargetException e) {
            ApptimizeLogger.errorLocal(tag, strings[38], e);
        } catch (NoSuchFieldException e) {
            ApptimizeLogger.errorLocal(tag, strings[36], e);
        } catch (NoSuchMethodException e) {
            ApptimizeLogger.errorLocal(tag, strings[35], e);
        } catch (ClassCastException e) {
            ApptimizeLogger.errorLocal(tag, strings[37], e);
        } catch (NullPointerException e) {
            ApptimizeLogger.errorLocal(tag, strings[29], e);
        } catch (Exception e) {
            ApptimizeLogger.errorLocal(tag, strings[39], e);
        }

        // Reached when no record qualifies or any lookup step failed.
        return null;
    }

    public static synchronized boolean isDebuggable(Context context, Environment env) {
        try {
            // Computed once under the class lock; later calls return the cached value even if the
            // environment given differs.
            if (debuggable == null) {
                debuggable = isTrustedSignature(context, env);
            }
            return debuggable;
        } catch (ClassCastException e) {
            throw e;

        }
    }

    /**
     * Returns true if the application is debuggable or one of its signing certificates has a
     * subject containing all required parts. On debuggable builds, other certificates are
     * reported to the environment.
     */
    private static boolean isTrustedSignature(Context context, Environment env) {
        // Debuggable builds are always accepted.
        if ((context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return true;
        }

        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup counts as untrusted rather than propagating.
            ApptimizeLogger.warningTagged(tag, strings[24], e);
            return false;
        }

        CertificateFactory cf;
        try {
            cf = CertificateFactory.getInstance(strings[23]);
        } catch (CertificateException e) {
            ApptimizeLogger.warningTagged(tag, strings[25], e);
            return false;
        }

        // Each signing certificate is tried in turn; one match is enough to return true.
        for (Signature signature : packageInfo.signatures) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(signature.toByteArray());
                X509Certificate cert = (X509Certificate) cf.generateCertificate(bais);

                // The subject's distinguished name is split into a set so membership can be
                // checked regardless of order.
                Set<String> sigParts = new HashSet<>(Arrays.asList(
                        cert.getSubjectX500Principal().getName().split("")));

                // Requires every entry of requiredCertParts; extra pieces in the subject do not
                // matter.
                if (sigParts.containsAll(requiredCertParts)) {
                    return true;
                }

                // Report the certificate when the app is debuggable and an environment is given.
                if ((packageInfo.applicationInfo.flags &
                        ApplicationInfo.FLAG_DEBUGGABLE) != 0 && env != null) {
                    // Only non-matching certificates reach here, so a debuggable app reports each
                    // signer that failed the check.
                    env.getReporter().report(UpdateReason.DEBUG_CERTIFICATE,
                            new CertificateReport(cert));
                }
            } catch (CertificateException e) {
                ApptimizeLogger.warning(tag, strings[22], e);
            }
            // When Apptimize.controlFlag is nonzero the loop stops after the first signature with
            // false.
            if (Apptimize.controlFlag != 0) {
                return false;
            }
        }

        return false;
    }

    public static String getDeviceName(ApptimizeOptions apptimizeOptions, String identifier) {
        try {
            // A device name set in the options takes priority over the generated one.
            if (apptimizeOptions.getDeviceName() != null) {
                return apptimizeOptions.getDeviceName();
            }
        }
        catch (ClassCastException a) {
            throw a;
        }

        // Uses the first six characters of the identifier, so it must be at least six long; for
        // example, model Pixel 7 and identifier abcdef123 give "Pixel 7 abcdef".
        return Build.MODEL + " " + identifier.substring(0, 6);
    }

    public static JSONObject buildDeviceInfo(Context context, boolean versionChanged) throws JSONException {
        JSONObject output = new JSONObject();
        // Two fields are fixed table entries, and the rest are the OS release, the caller's
        // versionChanged flag and the app version name, which may be the fallback entry when the
        // lookup fails.
        output.put(strings[3], strings[0]);
        output.put(strings[1], strings[5]);
        output.put(strings[4], Build.VERSION.RELEASE);
        output.put(strings[2], versionChanged);
        output.put(strings[6], AppDeviceUtils.getAppVersionName(context));
        return output;
    }

    // Returns the primary ABI of the device, cached after the first call.
    public static String getCpuAbi() {
        try {
            if (cpuAbi != null) {
                return cpuAbi;
            }
        }
        catch (ClassCastException a) {
            throw a;
        }

        try {
            // Before Lollipop only the deprecated single-ABI field exists, so it is used there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                cpuAbi = Build.CPU_ABI;

                if (Apptimize.controlFlag == 0) {
                    return cpuAbi;
                }
            }
        }
        catch (ClassCastException a) {
            throw a;
        }

        // SUPPORTED_ABIS lists ABIs in order of preference, so index 0 is the primary one.
        try {
            // The first supported ABI is the preferred one.
            cpuAbi = Build.SUPPORTED_ABIS[0];
        }
        catch (ClassCastException a) {
            throw a;
        }
        return cpuAbi;
    }

    // True if the ABI has the expected prefix, is not the excluded value and is not in the
    // group matched by matchesAbiGroup().
    public static boolean isCompatibleAbi() {
        String abi = getCpuAbi();
        try {
            // Checks run in order: wrong prefix, the one excluded exact value, then the group; any
            // match rejects the ABI.
            if (!abi.startsWith(strings[13])) {
                return false;
            }

            // Excluded even though it passed the prefix test above.
            if (abi.equals(strings[14])) {
                return false;
            }

            // ABIs in the group checked by matchesAbiGroup are rejected even when they carry the
            // expected prefix.
            if (matchesAbiGroup()) {
                return false;
            }
        } catch (ClassCastException a) {
            throw a;
        }
        return true;
    }

    public static boolean matchesAbiGroup() {
        String abi = getCpuAbi();

        // Matches either one exact ABI or any ABI with the given prefix.
        if (abi.equals(strings[8]) || abi.startsWith(strings[7])) {
            return true;
        }

        return false;
    }

    public static boolean hasAbiSuffix() {
        // Tests the end of the cached ABI string against a table entry.
        return getCpuAbi().endsWith(strings[42]);
    }

    public static boolean isExactAbi() {
        return getCpuAbi().equals(strings[27]);
    }

    public static String getDeviceIdentifier(Context context) {
        // Below Ice Cream Sandwich no identifier lookup is tried and an empty string is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return "";
        }

        try {
            return DeviceIdentifierProvider.getIdentifier(context);
        }
        catch (ClassCastException a) {
            throw a;
        }
    }

    public static boolean isMainProcess(Context context) {
        try {
            // The manifest's application process name is the main process; it is compared with the
            // name of the process running this code.
            String mainProcessName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .applicationInfo.processName;
            // When getCurrentProcessName cannot find the process it returns an empty string, and
            // the comparison fails.
            return mainProcessName.equals(getCurrentProcessName(context));
        } catch (PackageManager.NameNotFoundException e) {
            ApptimizeLogger.errorTagged(tag, strings[26]);
            return false;
        }
    }

    /**
     * Determine if the current app contains any Activities which do not match the main process.
     */
    public static boolean isActivityInOtherProcess(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES);

            // A package with no declared activities has none in another process.
            if (info.activities == null) return false;
            for (ActivityInfo activity : info.activities) {
                // An activity with its own process attribute, for example ":remote", gets a
                // process name that differs from the application's, which returns true.
                if (!activity.processName.equals(info.applicationInfo.processName)) {
                    return true;
                }
                if (Apptimize.controlFlag != 0) {
                    return false;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            ApptimizeLogger.errorTagged(tag, strings[18]);
            // A failed lookup is treated as if some activity runs elsewhere.
            return true;
        }
        return false;
    }

    public static String getCurrentProcessName(Context context) {
        // getSystemService(Class) is only available from API 23.
        ActivityManager activityManager = context
                .getSystemService(ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager
                .getRunningAppProcesses();
        try {
            // A null process list cannot be searched, so an empty name is returned after logging.
            if (processes == null) {
                ApptimizeLogger.warningLocal(tag, strings[9]);
                return "";
            }
        }
        catch (ClassCastException a) {
            throw a;
        }

        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // The current process is found by matching its pid against the running processes.
            if (process.pid == android.os.Process.myPid()) {
                return process.processName;
            }
            if (Apptimize.controlFlag != 0) {
                break;
            }
        }

        ApptimizeLogger.warningLocal(tag, strings[11]);
        return "";
    }

    public static String getServiceProcessName(Context context, String className) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SERVICES);

            // Both the package info and its service list are checked for null before the scan.
            if (info != null && info.services != null) {
                for (ServiceInfo service : info.services) {
                    // Matches the service's declared class name exactly, so callers must pass the
                    // same fully qualified name as in the manifest.
                    if (service.name != null && service.name.equals(className)) {
                        return service.processName;
                    }
                    if (Apptimize.controlFlag != 0) {
                        break;
                    }
                }
            }

            // The warning embeds the class name between two table entries, and an empty string
            // signals that no process was found.
            ApptimizeLogger.warningLocal(tag, strings[17] + className + strings[16]);
            return "";
        }
        catch (PackageManager.NameNotFoundException e) {
            ApptimizeLogger.errorTagged(tag, strings[15]);
            return "";
        }
    }

    public static String getAppVersionName(Context context) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ApptimizeLogger.error(tag, strings[44], e);
            // A failed lookup returns a fixed table entry instead of null, so callers always get a
            // value.
            versionName = strings[45];
        }
        return versionName;
    }

    public static String getDeviceDescription() {
        String manufacturer = Build.MANUFACTURER;

        // Capitalize first letter of manufacturer
        try {
            // Needs a non-empty manufacturer; for example, samsung with model SM-G991B gives
            // "Samsung SM-G991B".
            if (Character.isLowerCase(manufacturer.charAt(0))) {
                manufacturer = Character.toUpperCase(manufacturer.charAt(0))
                        + manufacturer.substring(1);
            }
        }
        catch (ClassCastException a) {
            throw a;
        }

        return manufacturer + " " + Build.MODEL;
    }

    public static String getSdkVersion() {
        // Returns the API level as text, for example 33 gives "33".
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    /**
     * Check if an activity has explicitly opted into being monitored.
     */
    public static boolean isExplicitlyEnabled(Activity activity) {
        try {
            // Looks only at the activity's own class for the annotation, and a null activity
            // counts as not enabled.
            return activity != null &&
                    activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
        }
        catch (ClassCastException a) {
            throw a;
        }
    }

    /**
     * Run an arbitrary task on the main thread.
     */
    public static void runOnMainThread(BaseTask task) {
        TaskRunnable runnable = new TaskRunnable(task);

        // Post to the main looper when there is one; otherwise submit to the background executor.
        if (mainHandler != null) {
            // The task runs later on the main thread, not inside this call.
            mainHandler.post(runnable);
            if (Apptimize.controlFlag == 0) {
                return;
            }
        }
        // Reached when no main handler exists, so the task then runs on a worker thread rather
        // than the main thread.
        Workers.executor.submit(runnable);
    }

    public static File getStorageDirectory() {
        // Only builds the path under external storage; nothing here creates the directory.
        return new File(android.os.Environment.getExternalStorageDirectory(), strings[12]);
    }

}
