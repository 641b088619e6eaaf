/*
 * Process-wide store of boolean, long and string settings, read and written through a pluggable
 * Storage. Each public get or put wraps its work in a task object and hands it to runTransaction,
 * which opens the storage, runs the task and then closes it. Reads get their value back through an
 * AtomicReference that the task fills. Storage starts in memory and switches to a file once
 * initStorage is called. The synchronized accessors serialize transactions on the singleton, and
 * getInstance returns null until initialize has created it.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

public class ContextProvider {
    /**
     * Decoded once in the static block: index 0 is the preferences name prefix, 1 the storage file
     * name and 2 the error log message.
     */
    private static final String[] strings;
    private static final String TAG;

    private Environment dispatcher = null;
    private Storage storage;

    private static ContextProvider instance = null;

    /**
     * Only the first call creates the singleton; later calls keep the existing instance and ignore
     * their argument.
     */
    public static void initialize(Environment dispatcher) {
        if (instance == null) {
            instance = new ContextProvider(dispatcher);
        }
    }

    public static ContextProvider getInstance() {
        return instance;
    }

    private ContextProvider(Environment dispatcher) {
        this.dispatcher = dispatcher;
        storage = new MemoryStorage();
    }

    /**
     * From Honeycomb on, MODE_MULTI_PROCESS makes the preferences reload changes written by other
     * processes. Disk reads are allowed under StrictMode only for this lookup, and the caller's
     * policy is restored in finally even if the lookup throws.
     */
    final SharedPreferences getPreferences(Context context) {
        int prefsFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE;

        StrictMode.ThreadPolicy pol = StrictMode.allowThreadDiskReads();
        try {
            return context.getSharedPreferences(strings[0] + context.getPackageName(), prefsFlags);
        } finally {
            StrictMode.setThreadPolicy(pol);
        }
    }

    public synchronized boolean getBoolean(Context context, String key, boolean defValue) {
        context = context.getApplicationContext();
        AtomicReference<Boolean> res = new AtomicReference<>();
        runTransaction(new SharedPrefsBooleanReader(this, res, context, key, defValue));
        // The reference stays null if the reader never stored a value, for example when opening
        // storage failed, and the default is returned instead.
        return res.get() != null ? res.get() : defValue;
    }

    public synchronized void putBoolean(Context context, String key, boolean value) {
        context = context.getApplicationContext();
        edit(context, new BooleanWriteTask(this, key, value));
    }

    public synchronized long getLong(Context context, String key, long defaultValue) {
        context = context.getApplicationContext();
        AtomicReference<Long> res = new AtomicReference<>();
        runTransaction(new SharedPrefsLongReader(this, res, context, key, defaultValue));
        return res.get() != null ? res.get() : defaultValue;
    }

    public synchronized void putLong(Context context, String key, long value) {
        edit(context.getApplicationContext(), new LongWriteTask(this, key, value));
    }

    public synchronized String getString(Context context, String key, String defaultValue) {
        context = context.getApplicationContext();
        AtomicReference<String> res = new AtomicReference<>();
        runTransaction(new StringReadTask(this, res, context, key, defaultValue));
        return res.get();
    }

    public synchronized void putString(Context context, String key, String value) {
        edit(context.getApplicationContext(), new StringWriteTask(this, key, value));
    }

    public synchronized void edit(Context context, PreferencesEditor editor) {
        context = context.getApplicationContext();
        runTransaction(new PreferencesWriteTask(this, context, editor));
    }

    public synchronized void clear(Context context) {
        edit(context.getApplicationContext(), new ClearEditor(this));
    }

    /**
     * Until this runs, transactions use the in-memory storage created in the constructor. The file
     * goes under the app's files directory, with a StrictMode disk-write exemption that is undone
     * in finally.
     */
    public void initStorage(Context context) {
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            storage = new FileStorage(new File(context.getFilesDir(), strings[1]));
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    /**
     * close runs even if the task throws. An IOException from this sequence is logged with TAG and
     * not rethrown, so the caller only sees that no result was stored.
     */
    private void runTransaction(BaseTask task) {
        try {
            storage.open();
            try {
                task.run();
            } finally {
                storage.close();
            }
        } catch (IOException e) {
            ApptimizeLogger.error(TAG, strings[2], e);
        }
    }

    // XOR-decodes a string constant; the key cycles over five values
    private static String decode(String encoded) {
        // Each character is combined with a key chosen by its index modulo 5, and the result is
        // interned so equal constants share one instance.
        char[] chars = encoded.toCharArray();
        if (chars.length == 0) return "";
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 4;
                    break;
                case 1:
                    key = 15;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 121;
                    break;
                default:
                    key = 47;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    static {
        // Runs at class load, so strings and TAG are ready before any method reads them.
        String[] encoded = new String[]{"", "", ""};
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        strings = decoded;
        TAG = ContextProvider.class.getSimpleName();
    }
}
