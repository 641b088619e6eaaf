/*
 * Builds per-process state at construction from cached response files, a cache file and stored ID
 * sets, then exposes flags that gate logging and event reporting. The constructor resolves the
 * process name first, because every file name getter depends on it. It then takes the primary
 * response, reads the fallback, and reads the cache file. When a reset reason is found,
 * persistIdentity records the install ID. The opted-out and force-enabled sets are loaded from
 * preferences and matched against InstallId. Later, applyServerConfig can force-enable this
 * instance, and flushPending reports the captured responses through the Environment's reporter.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApptimizeConfigCache {

    private static final String logTag = ApptimizeConfigCache.class.getSimpleName();

    /**
     * Every log text, preference key and file name prefix in the class is an index into this
     * table, so reordering entries changes behavior.
     */
    private static final String[] strings;

    static {
      // Encoded string table, decoded once when the class is loaded
      String[] encoded = {
          "", "", "", "", "", "", "", "", "", "",
          "", "", "", "", "", "", "", "", "", "",
          "", "", "", "", "", "", "", "", "", "",
          "", "", "", "", "", "", "", "", "", ""
      };
      strings = new String[encoded.length];
      for (int i = 0; i < encoded.length; i++) {
        // Each entry is decoded into the same index, so both arrays have equal length.
        strings[i] = decode(encoded[i]);
      }
    }

    /**
     * Stays null when the constructor returns early, so readCacheFile, writeCache and clearCache
     * rely on the full constructor path having run.
     */
    private final File cacheFile;
    private final boolean persistent;
    private final Context applicationContext;
    private final boolean optedOut;
    /**
     * Stays empty unless forceRead is set and a running process matches this pid; the name getters
     * treat empty as the case for the unsuffixed names.
     */
    private String processName = "";

    /**
     * Cleared by flushPending once its event is recorded, so that event goes out at most once per
     * instance.
     */
    CachedFile primaryResponse = null;
    CachedFile fallbackResponse = null;
    /**
     * A non-null value is a reset reason; flushPending reports it as STATE_RESET.
     */
    private String cachedData = null;
    private boolean enabled = false;
    private boolean forced = false;

  /**
   * XORs each char with keyAt of its position and interns the result. An empty input yields an
   * empty string.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] = (char) (chars[i] ^ keyAt(i));
    }
    return new String(chars).intern();
  }

  private static int keyAt(int index) {
    // The key repeats every five positions: index 7 gives 7 % 5 = 2, the same key as index 2.
    switch (index % 5) {
      case 0:
        return 45;
      case 1:
        return 118;
      case 2:
        return 61;
      case 3:
        return 73;
      default:
        return 91;
    }
  }

  public ApptimizeConfigCache(Context context, Environment asyncTasks, boolean forceRead, boolean persistent) {
    // Only the application context is kept; later preference access uses it.
    applicationContext = context.getApplicationContext();
    this.persistent = persistent;

    // When neither persistent nor forced, all file and preference work is skipped and the instance
    // starts enabled.
    if (!persistent && !forceRead) {
      cacheFile = null;
      optedOut = false;
      cachedData = null;
      forced = false;
      enabled = true;
      return;
    }

    // Below KitKat the same early state applies, with a log message added.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      cacheFile = null;
      optedOut = false;
      cachedData = null;
      forced = false;
      enabled = true;
      Apptimize.logMessage(strings[22]);
      return;
    }

    // Look up the name of the current process
    if(forceRead) {
      // Any failure here, such as a null service or process list, is swallowed and processName
      // stays empty.
      try {

        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(strings[27]);
        List l = am.getRunningAppProcesses();
        Iterator i = l.iterator();
        while(i.hasNext()) {
          ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo)(i.next());
          if (info.pid == pid) {
            processName = info.processName;
            break;
          }
        }
      }
      catch (Exception e) {
      }
    }

    // These names depend on processName, so they must be built after the lookup; the primary uses
    // takeCachedFile while the fallback uses readCachedFile.
    primaryResponse = CacheFiles.takeCachedFile(context, asyncTasks, getPrimaryFileName());
    if(primaryResponse != null)
    {
      ApptimizeLogger.debugLocal(logTag,strings[17] +primaryResponse.getDate().getTime()+" "+primaryResponse.getDate()+strings[21]+primaryResponse.getContents());
    }

    fallbackResponse = CacheFiles.readCachedFile(context, asyncTasks, getFallbackFileName());
    if(fallbackResponse != null)
    {
      ApptimizeLogger.debugLocal(logTag,strings[24] +fallbackResponse.getDate().getTime()+" "+fallbackResponse.getDate());
    }

    // Disk reads on this thread are permitted only for this block; the old policy is restored even
    // if reading throws.
    StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
    try {
      cacheFile = new File(context.getCacheDir(), getCacheFileName());

      cachedData = readCacheFile();
    } finally {
      StrictMode.setThreadPolicy(oldPolicy);
    }

    // Once its contents are recorded as a reset reason, the file is deleted so the next
    // construction does not see it again.
    if (cachedData != null) {
      persistIdentity();
      cacheFile.delete();
    }

    if(primaryResponse != null && primaryResponse.getContents() != null && primaryResponse.getContents().length() > 0) {
      String[]split = primaryResponse.getContents().split("");
        // When the first piece matches a marker string, a fixed reason overwrites any value taken
        // from the cache file, and the ID is recorded again.
        if(split.length > 0 && split[0].equals(strings[25])) {
          cachedData = strings[20];
          persistIdentity();
        }
      }

      // The primary response is not at least a minute newer than the fallback
      if (cachedData == null && primaryResponse != null && fallbackResponse != null) {
        // Example: primary at 100000 ms and fallback at 50000 ms gives 100000 < 110000, so a
        // reason is set; this check runs only when no earlier reason exists.
        if (primaryResponse.getDate().getTime() < fallbackResponse.getDate().getTime() + 60 * 1000) {
          cachedData = strings[16];
          persistIdentity();
        }
      }

      final Set<String> optedOutUsers = loadIdSet(strings[19]);
      final String userId = InstallId.get();
      // optedOut is final and fixed here; later changes to the stored set do not affect this
      // instance.
      optedOut = optedOutUsers.contains(userId);
      ApptimizeLogger.debugLocal(logTag, strings[23] + optedOut + strings[18] + optedOutUsers);

      Set<String> forceEnabledUsers = loadIdSet(strings[26]);
      forced = forceEnabledUsers.contains(InstallId.get());
      // On this path enabled starts equal to forced, unlike the early returns, which start it
      // true.
      enabled = forced;
    }

  /**
   * Requires cacheFile to be non-null. Returns only the first token under the table's delimiter; a
   * missing file gives null, and an empty file makes next() throw, which is caught and also gives
   * null.
   */
  public String readCacheFile() {
    if (!cacheFile.exists()) {
      return null;
    }

    Scanner s = null;
    try {
      s = new Scanner(cacheFile, strings[2]).useDelimiter(strings[4]);
      return s.next();
    } catch (Exception e) {
      ApptimizeLogger.debugLocal(logTag, strings[3] + e);
      return null;
    } finally {
      if (s != null) {
        s.close();
      }
    }
  }

  /**
   * Reads the set under one key and writes the grown set under another index; being a HashSet, a
   * repeated ID is stored once.
   */
  private void persistIdentity() {
    final String installId = InstallId.get();

    ApptimizeLogger.warningTagged(logTag, strings[36] + cachedData);

    final Set<String> users = loadIdSet(strings[37]);
    users.add(installId);
    storeValue(strings[35], new JSONArray(users).toString());
  }

  /**
   * The forced set is stored first. The finally block then marks this instance forced when the
   * current ID is listed, even if storing threw.
   */
  public void applyServerConfig(JSONObject response) {
    final Set<String> optedOutUsers = parseStringSet(response, strings[11]);
    final Set<String> forceEnabledUsers = parseStringSet(response, strings[10]);

    try {
      storeValue(strings[12], new JSONArray(forceEnabledUsers).toString());
    } finally {
      final String userId = InstallId.get();
      if (forceEnabledUsers.contains(userId)) {
        // Notify only when the flag was not already set
        boolean shouldEnableAnalytics = true;

        // The check and set share one lock, so only a call that finds enabled false reaches the
        // call below, which runs outside the lock.
        synchronized (this) {
          if (enabled) {
            shouldEnableAnalytics = false;
          }

          enabled = true;
          forced = true;
        }

        if (shouldEnableAnalytics) {
          Apptimize.disable();
        }
      }
    }
  }

  private String getCacheFileName() {

    // With processName "p" the name is strings[0] + "p" + the install ID; with an empty name it is
    // strings[1] + the install ID.
    return processName.equals("") ?  strings[1] + InstallId.get() : strings[0] + processName + "" + InstallId.get();
  }


  private String getPrimaryFileName() {

    return processName.equals("") ?  strings[13] : strings[14] +  processName;
  }

  private String getLegacyFileName() {

    return strings[30];
  }

  private String getFallbackFileName() {
    return processName.equals("") ?  strings[28] : strings[29] + processName;
  }

  /**
   * Synchronized so that flag changes made by applyServerConfig on another thread are visible
   * here.
   */
  public synchronized boolean isEnabled() {
    return enabled;
  }

  public String getPrimaryFilePath(Context context) {
    return CacheFiles.getFile(context, getPrimaryFileName()).getAbsolutePath();
  }

  public String getLegacyFilePath(Context context) {
    // A build flag chooses between the storage directory and the CacheFiles location.
    return (BuildConfig.useStorageDirectory ? new File(AppDeviceUtils.getStorageDirectory(), getLegacyFileName())
            : CacheFiles.getFile(context, getLegacyFileName())).getAbsolutePath();
  }

  public synchronized void setEnabled(boolean newValue) {
    enabled = newValue;
  }

  /**
   * Returns false and logs nothing when disabled. The prefix prefers forced, then persistent; any
   * other level logs nothing but still returns true.
   */
  public boolean log(ApptimizeOptions.LogLevel level, String tag, String message) {
    if (!isEnabled()) {
      return false;
    }

    String prefix = forced ? strings[32] + InstallId.get() + strings[31]
            : persistent ? strings[34] : strings[33];

    String fullMessage = prefix + message;

    switch (level) {
      case VERBOSE:
        ApptimizeLogger.verboseTaggedLocal(tag, fullMessage);
        break;
      case DEBUG:
        ApptimizeLogger.debugTaggedLocal(tag, fullMessage);
        break;
      case INFO:
        ApptimizeLogger.infoTaggedLocal(tag, fullMessage);
        break;
      case WARNING:
        ApptimizeLogger.warningTaggedLocal(tag, fullMessage);
        break;
      case ERROR:
        ApptimizeLogger.errorTaggedLocal(tag, fullMessage);
        break;
    }

    return true;
  }

  public synchronized boolean writeCache(String cacheString) {
    final StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
    try {
      FileOutputStream fileStream = null;
      try {
        // Opening without append truncates, so each call replaces the whole file.
        fileStream = new FileOutputStream(cacheFile);

        // An unknown charset name throws UnsupportedEncodingException, an IOException, so the
        // method returns false.
        final byte[] contentsBytes = cacheString.getBytes(strings[5]);
        fileStream.write(contentsBytes, 0, contentsBytes.length);
        fileStream.flush();
      } catch (IOException e) {
        return false;
      } finally {
        if (fileStream != null) {
          try {
            fileStream.close();
          } catch (IOException e) {
            // A return in this finally replaces the outcome of the try, so a failed close reports
            // false even after a good write.
            return false;
          }
        }
      }
    } finally {
      StrictMode.setThreadPolicy(old);
    }

    return true;
  }

  public synchronized void clearCache() {
    final StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
    try {
      // The delete result is ignored.
      cacheFile.delete();
    } finally {
      StrictMode.setThreadPolicy(old);
    }
  }

  public synchronized boolean isActive() {
    // True only when the user is neither opted out nor enabled.
    return !optedOut && !enabled;
  }

  /**
   * Returns a new mutable set, empty when the key is absent. A parse error stops the loop but
   * keeps entries added before it.
   */
  private synchronized Set<String> loadIdSet(String preferenceKey) {
    final Set<String> users = new HashSet<String>();

    final String rawArray = ContextProvider.getInstance().getString(applicationContext, preferenceKey, null);
    if (rawArray != null)
    {
      try {
        JSONArray list = new JSONArray(rawArray);
        for (int i = 0; i != list.length(); ++i)
        {
          users.add(list.getString(i));
        }
      } catch (JSONException e) {
        ApptimizeLogger.error(logTag, strings[15], e);
      }
    }

    return users;
  }

  private synchronized void storeValue(String preferenceKey, String rawContents) {
    final ContextProvider prefs = ContextProvider.getInstance();

    prefs.putString(applicationContext, preferenceKey, rawContents);
  }

  /**
   * Each element is read in its own try, so one bad entry is logged and skipped without losing the
   * rest; a missing or non-array key gives an empty set.
   */
  private static Set<String> parseStringSet(JSONObject object, String rootKey) {
    Set<String> values = new HashSet<String>();

    final JSONArray list = object.optJSONArray(rootKey);
    if (list != null) {
      for (int i = 0; i != list.length(); ++i) {
        try {
          values.add(list.getString(i));
        } catch (JSONException e) {
          ApptimizeLogger.error(logTag, strings[6], e);
        }
      }
    }

    return values;
  }

  public void flushPending(Environment asyncTasks) {
    if (primaryResponse != null) {
      final Map<String, Object> eventData = new HashMap<String, Object>();

      if (primaryResponse.getContents() != null && primaryResponse.getContents().length() > 0) {
        eventData.put(strings[38], primaryResponse.getContents());
      }

      asyncTasks.getReporter().recordEvent(EventType.RESPONSE_LOADED, eventData);
      primaryResponse = null;
    }
    // cachedData is not cleared, so every call re-sends STATE_RESET with the reason; without a
    // reason, opted-out users get a bare event.
    if (cachedData != null && cachedData.length() != 0) {
      final Map<String, Object> eventData = new HashMap<String, Object>();
      eventData.put(strings[39], cachedData);
      asyncTasks.getReporter().recordEvent(EventType.STATE_RESET, eventData);
    } else if (optedOut) {
      asyncTasks.getReporter().recordBareEvent(EventType.STATE_RESET);
    }
  }

  public static void cleanupOldFiles(Context context, Environment asyncTasks) {
    // listFiles returns null when the directory cannot be listed, which the check below handles.
    final File[] files = CacheFiles.getDirectory(context).listFiles();
    if (files != null && files.length > 0) {
      for (File f: files) {
        if(f.getName().startsWith((strings[7])) || f.getName().startsWith((strings[8])) || f.getName().startsWith((strings[9]))) {
          // The returned file is discarded; only the take call's effect on matching names matters.
          CacheFiles.takeCachedFile(context, asyncTasks, f.getName());
        }
      }
    }
  }

}
