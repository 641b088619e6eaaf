/*
 * Connects the app's processes over one Messenger. Remote processes register a reply messenger,
 * get an acknowledgement, and then receive the stored broadcasts or, after a flush, only the flush
 * code. Values reported by other processes are rechecked by running the named method through the
 * Tracker's invoker, and a differing result queues a MismatchTask. reportChecksum pushes a key's
 * checksum to the other processes and resets who reported it, while onCheck and onRelease keep a
 * single-holder lock by pid. The message codes are 1 for checksum, 2 for broadcast, 3 for lock
 * reply, 4 for registration acknowledgement and 5 for flush.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is receiving the messages over the {@code Messenger} and routes them
 * between the processes of the app.
 */
class ProcessMessageHub extends MessageSender {

    /**
     * Supplies a TracedInvoker per key. Reports for keys without one are ignored.
     */
    private final Tracker tracker;
    /**
     * This process's id, read once at construction. It separates local reports from remote ones
     * and keeps reportChecksum from sending to itself.
     */
    private final int pid;
    final Context context;
    /**
     * Work queue that receives a MismatchTask when another process reports a different result.
     */
    final WorkQueue config;
    /**
     * Pids registered through onRegister. Entries are pruned together with messengersByPid once
     * their process stops running.
     */
    private Set<Integer> registeredPids = new HashSet<Integer>();
    private Map<Integer, Messenger> messengersByPid = new HashMap<Integer, Messenger>();

    /**
     * The last broadcast Bundle per combined key-and-namespace string, for replay to late
     * registrants. A newer broadcast with the same pair replaces the older one.
     */
    private Map<String, Bundle> broadcastBundles = new HashMap<String, Bundle>();

    private Messenger messenger = null;
    private WorkerThread hubThread;
    /**
     * Set once by broadcastFlush. After that, registrants get code 5 instead of replayed
     * broadcasts.
     */
    private boolean released = false;
    /**
     * Per key, the pids that reported a value since the last reportChecksum for that key.
     */
    private Map<String, Set<Integer>> pidsByName = new HashMap<String, Set<Integer>>();

    static final String TAG = ProcessMessageHub.class.getSimpleName();

    public ProcessMessageHub(Tracker tracker, Context context, WorkQueue config) {
        this.tracker = tracker;
        this.context = context;
        this.config = config;
        this.pid = android.os.Process.myPid();
    }

    @Override
    public Messenger getMessenger() {
        // Created on the first call and reused afterwards. Messages sent to it are handled on the
        // shared WorkerThread's looper, not on the caller's thread.
        if (messenger == null) {
            hubThread = WorkerThread.getInstance();
            messenger = new Messenger(new HubHandler(this, hubThread.getLooper()));
        }
        return messenger;
    }

    /**
     * Set of process ids that reported a value for the given key.
     */
    private Set<Integer> pidsFor(String variableName) {
        // A missing key gets an empty set, so callers can add to the result directly. The stored
        // set is returned, so changes persist.
        if (!pidsByName.containsKey(variableName)) {
            pidsByName.put(variableName, new HashSet<Integer>());
        }
        return pidsByName.get(variableName);
    }

    private void sendWithRetry(Messenger messenger1, Message message) {
        boolean halt = DebugFlags.haltLoops;
        boolean shouldRetry = true;
        // Makes at most three attempts, and only a too-large failure sets shouldRetry. For
        // example, two too-large failures followed by a success send on the third attempt after 60
        // ms of sleeping. Three too-large failures drop the message without a log.
        for (int i = 0; shouldRetry && i < 3; i++) {
            shouldRetry = false;
            try {
                messenger1.send(message);
            } catch (RemoteException e) {
                // The API check guards use of the too-large exception class, which exists only
                // from API level 15. Any other RemoteException is logged once and not retried.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && (TransactionTooLarge.transactionTooLargeClass.isAssignableFrom(e.getClass()))) {
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException te) {
                        if (halt)
                            ApptimizeLogger.errorTagged(TAG, decodedString(8), e);
                    }
                    shouldRetry = true;
                } else {
                    ApptimizeLogger.errorTagged(TAG, decodedString(8), e);
                }
            }
            if (halt)
                break;
        }
    }

    /**
     * Registers the reply messenger of a remote process. Stored and future
     * broadcasts will be sent to this messenger.
     */
    public void onRegister(Message message) {
        boolean halt = DebugFlags.haltLoops;
        // The registrant puts its pid in the data Bundle. Registering again with the same pid
        // replaces its messenger and triggers another replay.
        int pid = message.getData().getInt(decodedString(9));
        registeredPids.add(pid);
        messengersByPid.put(pid, message.replyTo);

        Message response = Message.obtain();
        // Code 4 acknowledges the registration before anything else is sent.
        response.what = 4;
        sendWithRetry(message.replyTo, response);

        // After a flush, the registrant is sent code 5 and gets no replayed broadcasts.
        if (released) {
            response = Message.obtain();
            response.what = 5;
            sendWithRetry(message.replyTo, response);
            if (!halt)
                return;
        }

        // send updates
        for (Map.Entry<String, Bundle> value : broadcastBundles.entrySet()) {
            response = Message.obtain();
            response.what = 2;
            response.setData(value.getValue());
            sendWithRetry(message.replyTo, response);
            if (halt)
                break;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle data = msg.getData();
        // Reads the key, method name, expected result, argument array and sender pid from the
        // Bundle.
        String key = data.getString(decodedString(7));
        String method = data.getString(decodedString(2));
        long expectedResult = data.getLong(decodedString(6));
        Object[] args = (Object[])data.getSerializable(decodedString(4));

        // A missing key, or a key the tracker has no invoker for, drops the message before the
        // sender is recorded.
        TracedInvoker tracedInvoker = key == null ? null : this.tracker.invokerFor(key);
        if (tracedInvoker == null) {
            return;
        }
        int remotePid = data.getInt(decodedString(5));
        // Mark reporting process
        pidsFor(key).add(remotePid);

        // Reports from this same process are only recorded. For other senders, the method is
        // re-run here with the same arguments and the two results are compared.
        if (remotePid != pid) {
            String logMessage;

            long result = tracedInvoker.invoke(method, args);

            // This check runs after the sender is recorded, so size 1 means it is the only
            // reporter since the last reset. Adding this process's pid raises the size to 2, which
            // blocks new mismatches for the key until reportChecksum clears it. Example: the set
            // is empty, pid 200 reports 5 and the local result is 7, so the set becomes {200}, a
            // mismatch is raised, and the set becomes {200, own pid}.
            if (pidsFor(key).size() == 1 && expectedResult != result) {
                pidsFor(key).add(pid);
                logMessage = String.format(decodedString(3), method, key, Arrays.toString(args), expectedResult, result);
                ApptimizeLogger.warning(TAG, logMessage);
                config.submit(UpdateReason.PROCESS_MISMATCH, new MismatchTask(this, key, method, args, expectedResult, result));

            }
        }
        // Runs the target's pending work whether or not a mismatch was found.
        tracedInvoker.getTarget().runPending();
    }

    @Override
    public void sendMessage(Message msg) {
        boolean halt = DebugFlags.haltLoops;
        // The copy is given code 2 while msg keeps its own code. Each registrant is sent a further
        // copy of it.
        Message response = Message.obtain(msg);
        response.what = 2;
        // Pruning first avoids sending to processes that have died.
        pruneDeadProcesses();
        for (Map.Entry<Integer, Messenger> messenger2 : messengersByPid.entrySet()) {
            sendWithRetry(messenger2.getValue(), Message.obtain(response));
            if (halt)
                break;
        }

        Bundle data = msg.getData();
        String namespace = data.getString(decodedString(11));
        // The two Bundle strings are joined into the replay key, so a newer broadcast for the same
        // pair overwrites the stored one.
        String bundleKey = data.getString(decodedString(10)) + "" + namespace;
        broadcastBundles.put(bundleKey, data);
    }

    final void onCheck(Message msg) {
        // Pruning first frees a lock whose holder process has died, so that holder cannot keep
        // refusing others.
        pruneDeadProcesses();
        Message response = Message.obtain();
        // Reply code 3 carries the result in arg1, with 1 meaning granted and 0 meaning refused.
        response.what = 3;
        response.arg1 = 0;

        // msg.arg1 is the requesting pid. The lock is granted when it is free or already held by
        // that pid. Example: when the lock is free, pid 200 is granted it, pid 300 is then
        // refused, and 300 can take it after 200 releases.
        if (lockHolderPid == msg.arg1 || lockHolderPid == 0) {
            lockHolderPid = msg.arg1;
            response.arg1 = 1;
        }

        sendWithRetry(msg.replyTo, response);
    }

    /**
     * Pid that holds the cross-process lock, or 0 when the lock is free.
     */
    private int lockHolderPid = 0;

    final void onRelease(Message msg) {
        // Only the holder can release. A release from any other pid is ignored.
        if (lockHolderPid == msg.arg1) {
            lockHolderPid = 0;
        }
    }

    final void broadcastFlush() {
        boolean halt = DebugFlags.haltLoops;
        // Runs once, and later calls do nothing. Processes registered now get code 5 here, and
        // later registrants get it in onRegister.
        if (!released) {
            released = true;
            final Message response = Message.obtain();
            response.what = 5;
            for (Map.Entry<Integer, Messenger> messenger2 : messengersByPid.entrySet()) {
                sendWithRetry(messenger2.getValue(), Message.obtain(response));
                if (halt)
                    break;
            }
        }
    }

    /**
     * Removing all processes which are not running anymore so that we don't
     * wait for replies when filling the store.
     */
    private void pruneDeadProcesses() {
        boolean halt = DebugFlags.haltLoops;
        ActivityManager activityManager = context.getSystemService(ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // When the process list is unavailable, nothing is pruned and the lock is kept.
        if (appProcesses == null) {
            ApptimizeLogger.warning(TAG, decodedString(12));
            return;
        }
        Set<Integer> activePids = new HashSet<Integer>();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            activePids.add(appProcess.pid);
            if (halt)
                break;
        }
        Iterator<Integer> iterator = registeredPids.iterator();
        while (iterator.hasNext()) {
            Integer registeredPid = iterator.next();
            // onRegister fills registeredPids and messengersByPid together, so removing from both
            // keeps them in step.
            if (!activePids.contains(registeredPid)) {
                iterator.remove();
                messengersByPid.remove(registeredPid);
            }
            if (halt)
                break;
        }
        // A lock held by a process that is no longer running is freed. When the lock is already
        // free, 0 is not a running pid and the reset changes nothing.
        if (!activePids.contains(lockHolderPid)) {
            lockHolderPid = 0;
        }
    }

    private boolean isOnlyHolder(int otherPid, String key) {
        // True only when otherPid is the single reporter of key since the last reset.
        return pidsFor(key).size() == 1
            && pidsFor(key).contains(otherPid);
    }

    @Override
    public void reportChecksum(String key, long checksum) {
        boolean halt = DebugFlags.haltLoops;
        pruneDeadProcesses();
        Bundle data = new Bundle();
        // Builds a code 1 message carrying the key and its checksum.
        data.putString(decodedString(1), key);
        data.putLong(decodedString(0), checksum);

        Message response = Message.obtain();
        response.what = 1;
        response.setData(data);
        for (Map.Entry<Integer, Messenger> messengerEntry : messengersByPid.entrySet()) {
            if (messengerEntry.getKey().equals(pid) && !halt) {
                // Skip the current process
                continue;
            }
            // A process that alone reported this key already has the value, so it is skipped.
            // Example: with reporters {200} and registered pids {own, 200, 300}, only 300 is sent
            // the checksum.
            if (isOnlyHolder(messengerEntry.getKey(), key) && !halt) {
                // Skip the process that is the only source of this value
                continue;
            }
            sendWithRetry(messengerEntry.getValue(), Message.obtain(response));
            if (halt)
                break;
        }
        // Clearing the reporters re-arms mismatch detection in handleMessage for the next round.
        pidsFor(key).clear();
    }

    // Encoded strings
    private static final String[] STRINGS;
    /**
     * Returns a table entry by index. The table has fourteen entries, indexes 0 to 13.
     */
    static String decodedString(int index) { return STRINGS[index]; }
    static {
        STRINGS = new String[] {
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode("")
        };
    }

    /**
     * XORs each character with a key that repeats every five characters, and interns the result.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // The do-while would read chars[0] on an empty array, so empty input returns at once.
        if (chars.length == 0) return "";
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 95;
                    break;
                case 1:
                    key = 120;
                    break;
                case 2:
                    key = 90;
                    break;
                case 3:
                    key = 110;
                    break;
                default:
                    key = 42;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}
