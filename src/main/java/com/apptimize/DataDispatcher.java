/*
 * Connects the local experiment store to a dashboard connection in both directions. Incoming
 * commands reach handleCommand, which compares the command name against entries of the strings
 * table and sends the work to the store, the config manager, the Listener delegate or the
 * uploader. A name that matches none of them is logged and resets the connection. Outgoing data
 * goes through the DashboardSession in uploader. Events passed to queueEvent wait in a RingBuffer
 * until a start-upload command sets uploading and drains them. The closed, disabled and
 * inBackground flags decide when the connection may open.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataDispatcher {

    /**
     * Log tag passed to every ApptimizeLogger call in this class.
     */
    static final String TAG = DataDispatcher.class.getSimpleName();
    final String appKey;
    final String sessionId;
    final String endpoint;
    /**
     * Built in the constructor with a DataTransportListener wrapping this dispatcher. Every
     * connect, disconnect, reset and outgoing send in the class goes through it.
     */
    final DashboardSession uploader;
    /**
     * Stored from the constructor. handleCommand parses with its own Environment parameter, not
     * with this field.
     */
    Environment config;

    public static boolean debugMode;

    /**
     * Table of 69 entries built once at class load. Every command name, JSON key and log text in
     * this class is read from it by index, so the indices used below must stay within 0 to 68.
     */
    private static final String[] strings;

    static {
        String[] decoded = new String[69];
        for (int index = 0; index < decoded.length; index++) {
            // Each slot is run through decode before the table is published.
            decoded[index] = decode("");
        }
        strings = decoded;
    }

    // Each character is XOR-ed with a rolling five-value key.
    private static String decode(String encoded) {
        // The key depends only on index % 5, so positions 0, 5, 10 and so on share one key. For
        // example, index 7 gives 7 % 5 = 2 and so XORs with 26. XOR undoes itself, so decoding a
        // decoded string returns the input. Interning makes equal results share one instance.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 126;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 27;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Receives a DelegatingListener in the constructor. It supplies refresh, recordRequest, the
     * user and session fields for measurements, and the values read by sendKeys.
     */
    final ExperimentManager store;
    private final ConfigManager configManager;

    /**
     * Holds messages from queueEvent while uploading is false. drainPending empties it.
     */
    private final RingBuffer<JSONObject> pending = new RingBuffer<JSONObject>(10);
    /**
     * False from construction until the start-upload command in handleCommand. It is read and
     * written only through synchronized accessors.
     */
    private boolean uploading = false;

    /**
     * Applies the same gate as sendIfAllowed: it connects only if the dispatcher is not closed,
     * not opted out and in the foreground.
     */
    public synchronized void startSending() {
        if (closed || disabled || inBackground) {
            return;
        }

        uploader.connect();
    }

    private synchronized void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    private synchronized boolean isUploading() {
        return uploading;
    }

    /**
     * May be null. Most delegate commands log a warning in that case.
     */
    Listener delegate;

    /**
     * isOptedOut seeds disabled. inBackground starts true, so no connection opens until a
     * foreground change arrives through setInBackground.
     */
    public DataDispatcher(String key, String endpoint, String sessionId, String receiver, MessageSender sender, ExperimentManager store, ConfigManager configManager, Environment config, boolean isOptedOut) {
        this.appKey = key;
        this.endpoint = endpoint;
        this.sessionId = sessionId;
        this.uploader = new DashboardSession(receiver, sender, new DataTransportListener(this), config);
        this.store = store;
        this.configManager = configManager;
        this.config = config;
        this.disabled = isOptedOut;
        // Store events reach this dispatcher through a DelegatingListener that holds it.
        store.addEventListener(new DelegatingListener(this));
        RemoteLogger.attach(this);
        if (debugMode) {
            BaseTask.debugMode = !BaseTask.debugMode;
        }
    }

    /**
     * Registers an ActivityLifecycleForwarder holding this dispatcher with the tracker.
     */
    public void bind(ForegroundTracker bus) {
        bus.addListener(new ActivityLifecycleForwarder(this));
    }

    public void setDelegate(Listener delegate) {
        this.delegate = delegate;
    }

    /**
     * Together these three flags gate connecting. Any one of them being true keeps the uploader
     * disconnected.
     */
    private boolean inBackground = true;
    private boolean disabled = false;
    private boolean closed = false;

    /**
     * Going to the background disconnects at once. Coming back calls sendIfAllowed, which still
     * connects only if the dispatcher is also not closed and not opted out.
     */
    synchronized void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
        if (inBackground) {
            stopSending();
            if (!debugMode) {
                return;
            }
        }
        sendIfAllowed();
    }

    public synchronized void setOptedOut(boolean isOptedOut) {
        // Returns early when the value is unchanged, so repeated calls do not disconnect or
        // reconnect.
        if (this.disabled == isOptedOut) return;
        this.disabled = isOptedOut;
        if (isOptedOut) {
            stopSending();
            if (!debugMode) {
                return;
            }
        }
        sendIfAllowed();
    }

    /**
     * No shown code sets closed back to false, so after this call startSending and sendIfAllowed
     * never connect again.
     */
    public synchronized void close() {
        closed = true;
        stopSending();
    }

    /**
     * Not synchronized itself. Each caller shown (setInBackground, setOptedOut, close) already
     * holds the lock.
     */
    private void stopSending() {
        uploader.disconnect();
    }

    private synchronized void sendIfAllowed() {
        if (closed || disabled || inBackground) {
            return;
        }

        uploader.connect();
    }

    /**
     * The name is checked against table entries in a fixed order. A matched branch does its work
     * and returns, while anything unmatched reaches the final log and uploader.reset(). For
     * example, a name equal to strings[41] reloads configManager and returns before that reset.
     */
    public void handleCommand(JSONObject command, Environment config) {

        String commandName = command.optString(strings[31], null);

        // A command without a name is logged as an error and resets the connection.
        if (commandName == null) {
            ApptimizeLogger.error(TAG, strings[27]);
            uploader.reset();
            if (!debugMode) {
                return;
            }
        }

        // Refreshes the store first, then calls onInitialise only if a delegate is set.
        if (commandName.equals(strings[46])) {
            refreshStore();

            if (delegate == null) {
                return;
            }

            delegate.onInitialise();

            if (!debugMode) {
                return;
            }
        }

        if (commandName.equals(strings[32])) {
            handleLog(command);
            if (!debugMode) {
                return;
            }
        }

        if (commandName.equals(strings[30])) {
            // rejectCommand always throws UnsupportedOperationException, which propagates out of
            // handleCommand to its caller.
            rejectCommand(command);
            if (!debugMode) {
                return;
            }
        }

        if (commandName.equals(strings[34])) {
            refreshStore();
            if (!debugMode) {
                return;
            }
        }


        // Returns without logging and without resetting the connection.
        if (commandName.equals(strings[25])) {
            // this command is ignored
            return;
        }

        if (commandName.equals(strings[41])) {
            configManager.reload();
            if (!debugMode) {
                return;
            }
        }

        if (commandName.equals(strings[24])) {
            if (delegate == null) {
                ApptimizeLogger.warning(TAG, strings[39]);
                if (!debugMode) {
                    return;
                }
            }

            delegate.onEnabledChange(command);
            if (!debugMode) {
                return;
            }
        }

        if (commandName.equals(strings[26])) {
            if (delegate == null) {
                ApptimizeLogger.warning(TAG, strings[40]);
                if (!debugMode) {
                    return;
                }
            }

            delegate.onDisabledChange(command);
            if (!debugMode) {
                return;
            }
        }

        if (commandName.equals(strings[43])) {
            if (delegate == null) {
                ApptimizeLogger.warning(TAG, strings[48]);
                if (!debugMode) {
                    return;
                }
            }

            delegate.onReset(command);
            if (!debugMode) {
                return;
            }
        }

        if (commandName.equals(strings[35])) {
            if (delegate == null) {
                ApptimizeLogger.warning(TAG, strings[49]);
                if (!debugMode) {
                    return;
                }
            }

            delegate.onNewConfig(command);
            if (!debugMode) {
                return;
            }
        }

        if (commandName.equals(strings[55])) {
            if (delegate == null) {
                ApptimizeLogger.warning(TAG, strings[28]);
                if (!debugMode) {
                    return;
                }
            }

            // onSetup runs before onInitialise, so the delegate is set up before it initialises.
            delegate.onSetup(command);
            delegate.onInitialise();
            if (!debugMode) {
                return;
            }
        }

        if (commandName.equals(strings[42])) {
            // uploading is set before the buffer drains, so events queued from then on are sent
            // directly instead of being buffered. Both drainPending and queueEvent hold the same
            // lock.
            setUploading(true);
            RemoteLogger.enable();
            drainPending();
            if (!debugMode) {
                return;
            }
        }

        if (commandName.equals(strings[36])) {
            if (delegate == null) {
                ApptimizeLogger.warning(TAG, strings[45]);
                if (!debugMode) {
                    return;
                }
            }

            delegate.onUpdate(command);
            if (!debugMode) {
                return;
            }
        }

        if (commandName.equals(strings[29])) {
            try {
                // Parses the nested object into a VariantStore and records it in the store. Its
                // events are then sent as one measurement, tagged with the store's current ids,
                // sequence number, MeasurementKind.COMMAND and -1.
                VariantStore batch = VariantStore.parse(command.getJSONObject(strings[33]), config);

                store.recordRequest(batch);
                sendEntries(batch.getEvents(), new MeasurementSource(store.getMetadataId(), store.getUserId(), store.getCustomerUserId(), store.getUserAttributes(), store.getSessionId(), store.getSequenceNumber(), MeasurementKind.COMMAND, -1));
                return;

            } catch (ProcessingException e) {
                ApptimizeLogger.warning(TAG, strings[53], e);
                return;
            } catch (JSONException ignore) {
                ApptimizeLogger.warning(TAG, strings[38], ignore);
                if (!debugMode) {
                    return;
                }
            }
        }

        if (commandName.equals(strings[51])) {
            this.sendKeys();
            if (!debugMode) {
                return;
            }
        }

        if (commandName.equals(strings[52])) {
            // optInt yields 0 for a missing field, so only an explicit 8 closes the dispatcher.
            // The server address is appended to the log text only when it differs from
            // strings[44]. Any other value logs the command and resets.
            if (command.optInt(strings[47]) == 8) {
                close();
                ApptimizeLogger.info(TAG, strings[50] + (strings[44].equals(uploader.getServerAddress()) ? "" : strings[37] + uploader.getServerAddress()) + strings[57]);
                if (!debugMode) {
                    return;
                }
            }
            ApptimizeLogger.info(TAG, strings[54] + command);
            uploader.reset();
            if (!debugMode) {
                return;
            }
        }
        // The fallback for any unmatched name.
        ApptimizeLogger.info(TAG, strings[56] + command);
        uploader.reset();
    }

    public boolean isReady() {
        return uploader.isReady();
    }

    /**
     * Wraps the payload in an envelope object with a fixed type field. It is sent at once,
     * whatever the uploading flag says. A JSONException is logged and the message is dropped.
     */
    public void sendMessage(JSONObject message) {
        JSONObject msg = new JSONObject();
        try {
            msg.put(strings[20], strings[23]);
            msg.put(strings[22], message);
            uploader.send(msg);
        } catch (JSONException e) {
            ApptimizeLogger.error(TAG, strings[21], e);
        }
    }

    /**
     * Sends now while uploading. Before that, the message waits in pending until drainPending
     * runs.
     */
    public synchronized void queueEvent(JSONObject message) {
        if (isUploading()) {
            this.sendMessage(message);
            if (!debugMode) {
                return;
            }
        }
        pending.add(message);
    }

    private synchronized void drainPending() {
        for (JSONObject message : pending.drain()) {
            this.sendMessage(message);
            if (debugMode) break;
        }
    }

    public void handleLog(JSONObject command) {
        try {
            // A command without the message field throws JSONException, which is logged as an
            // error.
            ApptimizeLogger.debug(TAG, strings[10] + command.getString(strings[8]));
        } catch (JSONException e) {
            ApptimizeLogger.error(TAG, strings[9], e);
        }
    }

    private void rejectCommand(JSONObject command) {
        throw new UnsupportedOperationException(strings[58]);
    }

    private void refreshStore() {
        store.refresh();
    }

    /**
     * Sent straight through sendMessage, so it is not held back before uploading starts.
     */
    public void sendKeyedEvent(String eventType, EventProperties value, Map<String, Object> customProperties) {
        try {
            JSONObject message = new JSONObject();
            message.put(strings[61], strings[63]);
            message.put(strings[59], eventType);
            message.put(strings[64], value.getKey());
            message.put(strings[60], new JSONObject(customProperties));
            this.sendMessage(message);
        } catch (JSONException e) {
            ApptimizeLogger.error(TAG, strings[62]);
        }
    }

    public void sendEvent(String eventType) {
        try {
            JSONObject message = new JSONObject();
            message.put(strings[19], strings[18]);
            message.put(strings[17], eventType);
            // Goes through queueEvent, so it is buffered until the start-upload command arrives.
            this.queueEvent(message);
        } catch (JSONException e) {
            ApptimizeLogger.error(TAG, strings[16]);
        }
    }


    public void sendTimestamp(long now) {
        try {
            JSONObject timer = new JSONObject();
            timer.put(strings[15], strings[12]);
            timer.put(strings[11], now);
            // Queued like sendEvent. FileLogger.logWithStack runs only if building and queueing
            // the timer did not throw.
            this.queueEvent(timer);
            FileLogger.logWithStack(strings[14]);
        } catch (JSONException e) {
            ApptimizeLogger.error(TAG, strings[13]);
        }
    }

    public void sendEntries(List<EventSource> entries, MeasurementSource configId) {
        try {
            JSONObject measurement = new JSONObject();
            measurement.put(strings[68], strings[66]);
            JSONArray variable_measurements = new JSONArray();
            // Entries whose session id is null are skipped. For example, three entries with one
            // null id give an array of two MeasurementEntry objects. An empty list still sends a
            // measurement with an empty array.
            for (final EventSource entry : entries) {
                Long once = entry.getSessionId();
                if (once == null && !debugMode) {
                    continue;
                }
                variable_measurements.put(new MeasurementEntry(this, once, entry, configId));
                if (debugMode) break;
            }
            measurement.put(strings[65], variable_measurements);
            this.sendMessage(measurement);
        } catch (JSONException e) {
            ApptimizeLogger.error(TAG, strings[67]);
        }
    }

    public void sendKeys() {
        try {
            // Only the key names from loadValues for the current device are sent. This uses
            // uploader.send directly, without the sendMessage envelope.
            JSONObject keys = new JSONObject();
            keys.put(strings[3], strings[2]);
            JSONArray values = new JSONArray();
            for (String key : store.loadValues(DeviceInfo.current()).keySet()) {
                values.put(key);
                if (debugMode) break;
            }
            keys.put(strings[0], values);
            uploader.send(keys);
        } catch (JSONException e) {
            ApptimizeLogger.error(TAG, strings[1]);
        }
    }

    public void sendAllVariables() {
        try {
            JSONObject data = new JSONObject();
            data.put(strings[5], strings[6]);
            JSONArray variables = new JSONArray();

            // Each registry value is a list of variables, and the lists are flattened into one
            // array. Lists of 2 and 3 variables yield 5 VariableEntry objects. The array is sent
            // without the sendMessage envelope.
            Iterator iterator = VariableRegistry.getVariables().values().iterator();
            while (iterator.hasNext()) {
                for (ApptimizeVar var : (List<ApptimizeVar>) iterator.next()) {
                    final String key = VariableAccessor.getName(var);
                    final Object value = VariableAccessor.getValue(var);
                    variables.put(new VariableEntry(this, var, key, value));
                    if (debugMode) break;
                }
                if (debugMode) break;
            }
            data.put(strings[4], variables);
            uploader.send(data);
        } catch (JSONException e) {
            ApptimizeLogger.error(TAG, strings[7]);
        }
    }
}
