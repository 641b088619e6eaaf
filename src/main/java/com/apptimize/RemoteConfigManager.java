/*
 * Keeps the current remote configuration and shares it through a traced binding. The constructor
 * builds an EventCache loader with two CHANGED listeners, binds updateConfigFromMap under a
 * decoded method name so incoming maps can replace the stored state, and then starts the loader.
 * setConfig stores a new state and records it with its checksum through the binding. getChecksum
 * derives an Adler-32 value from the state's JSON map, and pushChecksum sends it; getConfig,
 * setConfig and updateConfigFromMap synchronize on this instance.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;

public class RemoteConfigManager implements ImageSource {
    /**
     * Chooses which decoded prefix starts the binding's class name.
     */
    private boolean enabled;
    private final EventCache loader;
    static final String TAG;
    /**
     * Current state, null until setConfig runs or updateConfigFromMap parses a map; getChecksum
     * returns a fixed constant while it is null.
     */
    StoredState config;
    /**
     * Stays null if the reflective method lookup in the constructor fails.
     */
    private TracedInvoker client;
    private Environment settings;
    /**
     * Ten decoded strings used as log messages, binding names, an event name, a request name and
     * class-name prefixes.
     */
    private static final String[] strings;

    static {
        String[] table = new String[10];
        String[] target = table;
        int slot = 0;
        String encoded = "";
        int stage = -1;
        // Each pass decodes one entry into the current slot: the stage -1 pass fills slot 0, each
        // stage k from 0 to 7 fills slot k + 1, and the stage 8 pass fills slot 9, publishes the
        // table and only then sets TAG.
        decode: while (true) {
            int current = stage;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            // The loop alternates one XOR step per character with a check of position against
            // length, and stores the interned result once every character is done.
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int offset = position;
                    while (true) {
                        char ch = work[offset];
                        int key;
                        // Each character is XORed with a key chosen by its index modulo 5; indexes
                        // 3 and 4 share the same key.
                        switch (position % 5) {
                            case 0:
                                key = 25;
                                break;
                            case 1:
                                key = 64;
                                break;
                            case 2:
                                key = 13;
                                break;
                            case 3:
                                key = 116;
                                break;
                            default:
                                key = 116;
                                break;
                        }
                        work[offset] = (char) (ch ^ key);
                        position++;
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        offset = limit;
                    }
                    state = 1;
                    continue;
                }
                if ((limit = limit) <= position) {
                    String value = new String(buffer).intern();
                    int end = limit;
                    switch (current) {
                        case 0:
                            target[slot] = value;
                            target = table;
                            slot = 2;
                            encoded = "";
                            stage = 1;
                            continue decode;
                        case 1:
                            target[slot] = value;
                            target = table;
                            slot = 3;
                            encoded = "";
                            stage = 2;
                            continue decode;
                        case 2:
                            target[slot] = value;
                            target = table;
                            slot = 4;
                            encoded = "";
                            stage = 3;
                            continue decode;
                        case 3:
                            target[slot] = value;
                            target = table;
                            slot = 5;
                            encoded = "";
                            stage = 4;
                            continue decode;
                        case 4:
                            target[slot] = value;
                            target = table;
                            slot = 6;
                            encoded = "";
                            stage = 5;
                            continue decode;
                        case 5:
                            target[slot] = value;
                            target = table;
                            slot = 7;
                            encoded = "";
                            stage = 6;
                            continue decode;
                        case 6:
                            target[slot] = value;
                            target = table;
                            slot = 8;
                            encoded = "";
                            stage = 7;
                            continue decode;
                        case 7:
                            target[slot] = value;
                            target = table;
                            slot = 9;
                            encoded = "";
                            stage = 8;
                            continue decode;
                        case 8:
                            target[slot] = value;
                            strings = table;
                            TAG = RemoteConfigManager.class.getSimpleName();
                            break decode;
                        default:
                            target[slot] = value;
                            target = table;
                            slot = 1;
                            encoded = "";
                            stage = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }
    }

    /**
     * The loader must exist before listeners are added to it, and start runs last, after both
     * listeners and the binding have been set up.
     */
    public RemoteConfigManager(ConfigSource source, Environment settings, boolean enabled) {
        super();
        this.loader = new EventCache(this, source, settings);
        this.settings = settings;
        this.enabled = enabled;
        this.loader.addListener(EventCache.CHANGED, new ConfigListener(this, settings));
        this.loader.addListener(EventCache.CHANGED, new ConfigSyncListener(this, settings));
        try {
            // With enabled true the class name is decoded string 9 followed by this object's
            // runtime class name, otherwise string 7 followed by it, so a subclass changes the
            // name through getClass.
            String className = enabled ? RemoteConfigManager.strings[9] + this.getClass().getName() : RemoteConfigManager.strings[7] + this.getClass().getName();
            // Registers the private updateConfigFromMap, found reflectively by its single Map
            // parameter, under decoded name 8, and creates the binding from the environment's
            // tracker.
            this.client = new MethodBinder(this).addMethod(RemoteConfigManager.strings[8], RemoteConfigManager.class.getDeclaredMethod("updateConfigFromMap", Map.class)).setClassName(className).createBinding(settings.getTracker());
        }
        catch(NoSuchMethodException e) {
            // On a failed lookup the error is logged, client stays null, and construction still
            // goes on to start the loader.
            ApptimizeLogger.errorTagged(RemoteConfigManager.TAG, RemoteConfigManager.strings[6], e);
        }

        this.start();
    }

    /**
     * Returns the Adler-32 checksum of the state's JSON converted to a map, the fixed constant
     * when no state is held, and 0 when the JSON conversion fails, after logging the failure and
     * reporting it as CONFIG_ERROR.
     */
    @Override
    public long getChecksum() {
        long fallback = 334071097L;
        try {
            if(this.config == null) {
                return fallback;
            }

            return CodecUtil.adler32Of(JsonUtil.toMap(this.config.toJson()));
        }
        catch(JSONException e) {
            ApptimizeLogger.error(RemoteConfigManager.TAG, RemoteConfigManager.strings[5], e);
            this.settings.getReporter().report(EventType.CONFIG_ERROR, e);
            return 0;
        }
    }

    @Override
    public void start() {
        this.loader.start();
    }

    @Override
    public void stop() {
        this.loader.stop();
    }

    @Override
    public void pushChecksum() {
        // The checksum is computed at call time, so it reflects whatever state is held at that
        // moment.
        this.client.startTrace(this.getChecksum());
    }

    @Override
    public void runPending() {
        // Delegates to scheduleRefresh, so nothing happens unless the tracker is primary.
        this.scheduleRefresh();
    }

    void scheduleRefresh() {
        // Only the primary tracker schedules a load; 50 is passed to the loader's schedule.
        if(this.settings.getTracker().isPrimary()) {
            this.loader.schedule(50L);
        }
    }

    void requestSync() {
        // Asks the loader for a request named by decoded string 4.
        this.loader.request(RemoteConfigManager.strings[4]);
    }

    protected synchronized StoredState getConfig() {
        return this.config;
    }

    /**
     * Registered with the binding in the constructor; converts the incoming map to JSON and parses
     * a StoredState from it. On a JSON, format or state error the previous state is kept, and the
     * failure is logged under its own message and reported as CONFIG_ERROR. Unlike setConfig, it
     * records nothing through the binding.
     */
    private synchronized void updateConfigFromMap(Map<Object, Object> values) {
        try {
            if(false) {
                throw (ConfigFormatException) null;
            }
            this.config = StoredState.fromJson(JsonUtil.toJsonObject(values), this.settings);
        }
        catch(JSONException e) {
            ApptimizeLogger.warningTagged(RemoteConfigManager.TAG, RemoteConfigManager.strings[1], e);
            this.settings.getReporter().report(EventType.CONFIG_ERROR, e);
        }
        catch(ConfigFormatException | InvalidStateException e) {
            ApptimizeLogger.warningTagged(RemoteConfigManager.TAG, RemoteConfigManager.strings[0], e);
            this.settings.getReporter().report(EventType.CONFIG_ERROR, e);
        }
    }

    /**
     * Stores the state first, then records decoded event 3 with the fresh checksum and the map
     * form of the state. If the JSON conversion fails, the new state stays stored but nothing is
     * recorded.
     */
    protected synchronized void setConfig(StoredState config) {
        this.config = config;
        try {
            Map values = JsonUtil.toMap(this.config.toJson());
            this.client.recordEvent(RemoteConfigManager.strings[3], this.getChecksum(), values);
        }
        catch(JSONException e) {
            ApptimizeLogger.warningTagged(RemoteConfigManager.TAG, RemoteConfigManager.strings[2], e);
            this.settings.getReporter().report(EventType.CONFIG_ERROR, e);
        }
    }
}
