/*
 * Sends this process's messages to the hub through the hub's Messenger and hands the hub its own
 * Messenger for replies. register sends the join message straight away. Every later message goes
 * through sendMessage, which holds it in a deferred list until flushPending marks the registration
 * as taken, and from then on schedules it on TaskScheduler. An incoming change goes to a
 * RequestQueue when another process hands a call on, or else to a TracedInvoker whose resulting
 * checksum is compared with the sender's. An incoming checksum is compared with this copy's own.
 */
package com.apptimize;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * This process's client of the hub that keeps the app's processes in step: it sends the changes and checksums of
 * this process (its Tracker's hub) to the hub, and applies those the hub passes on from the other processes.
 */
class MessageHandler extends MessageSender {
    static final String TAG = MessageHandler.class.getSimpleName();
    // The keys Tracker writes a change under.
    static final String KEY = "key";
    static final String METHOD = "method";
    static final String CHECKSUM = "checksum";
    static final String ARGS = "args";
    static final String PID = "pid";
    final Context context;
    final WorkQueue scheduler;
    /**
     * Sent at registration and compared with the PID of each incoming change, so this process
     * skips its own changes when they come back.
     */
    private final int pid = android.os.Process.myPid();
    /**
     * The reply address given to the hub; its handler is built with the main looper.
     */
    private final Messenger messenger = new Messenger(new MainLooperHandler(this, Looper.getMainLooper()));
    /**
     * Messages sent before registration, in the order they were sent; read and changed only under
     * this object's lock.
     */
    private final List<DeferredMessageTask> deferred = new ArrayList<DeferredMessageTask>();
    private Messenger hub;
    private Tracker tracker;
    /**
     * Set once by flushPending and never cleared here.
     */
    private boolean registered = false;
    /**
     * When true, sendMessage drops every message, including ones that would have been deferred;
     * messages already deferred are still scheduled by flushPending.
     */
    boolean disabled = false;

    /** Work waiting for the hub's cross-process lock; nothing asks for the lock, so it stays null. */
    interface PendingQueue {
        void release();

        void drain();
    }

    PendingQueue pendingQueue;

    MessageHandler(Context context, WorkQueue scheduler) {
        this.context = context;
        this.scheduler = scheduler;
    }

    /** Joins the hub; what is sent before the hub answers waits for it. tracker: this process's objects. */
    void register(Messenger hub, Tracker tracker) {
        // register must run before any message is sent: handleMessage uses hub, and a null hub
        // throws NullPointerException.
        this.hub = hub;
        this.tracker = tracker;
        Message message = Message.obtain();
        message.what = 4;
        message.replyTo = messenger;
        message.getData().putInt(ProcessMessageHub.decodedString(9), pid);
        // handleMessage, not sendMessage: sendMessage would defer this message until the
        // registration is taken, and that can happen only after this very message reaches the hub.
        handleMessage(message);
    }

    @Override
    Messenger getMessenger() {
        return messenger;
    }

    @Override
    void reportChecksum(String key, long checksum) {
        Message message = Message.obtain();
        message.what = 1;
        message.getData().putString(KEY, key);
        message.getData().putLong(CHECKSUM, checksum);
        // Goes through sendMessage, so a checksum reported before registration waits in the
        // deferred list.
        sendMessage(message);
    }

    /** Sends a message of this process to the hub, once the hub has taken this process's registration. */
    @Override
    synchronized void sendMessage(Message msg) {
        if (disabled) {
            return;
        }
        if (registered) {
            TaskScheduler.run(TAG, new DispatchMessageTask(this, msg));
        } else {
            deferred.add(new DeferredMessageTask(this, msg));
        }
    }

    @Override
    void handleMessage(Message msg) {
        try {
            // On RemoteException the message is logged and dropped, with no retry.
            hub.send(msg);
        } catch (RemoteException e) {
            ApptimizeLogger.errorTaggedLocal(TAG, "Hub unreachable", e);
        }
    }

    /** The hub took the registration: sends what waited for it. */
    synchronized void flushPending() {
        // registered is set before the loop, and both run under the lock sendMessage takes, so no
        // message lands in the deferred list after the flush, and deferred messages are scheduled
        // in send order, ahead of any newer one.
        registered = true;
        for (DeferredMessageTask task : deferred) {
            TaskScheduler.run(TAG, task);
        }
        deferred.clear();
    }

    /** Another process's checksum of an object: compared with this process's. */
    void processMessage(Message msg) {
        String name = msg.getData().getString(ProcessMessageHub.decodedString(1));
        // A missing name or an unknown one gives no invoker, and the message is ignored.
        TracedInvoker invoker = name == null ? null : tracker.invokerFor(name);
        if (invoker != null) {
            // Carries the sender's checksum and this copy's checksum as read at this moment.
            TaskScheduler.run(TAG, new ChecksumTask(this, name, msg.getData().getLong(ProcessMessageHub.decodedString(0)),
                    invoker.getTarget().getChecksum()));
        }
    }

    /** A change of another process: applied here, then this copy's checksum is compared with the sender's. */
    void handleMessageInternal(Message msg) {
        Bundle data = msg.getData();
        String key = data.getString(KEY);
        RequestQueue queue = key == null ? null : tracker.queueFor(key);
        // A queue for the key and a sender other than this process send the call to the queue, and
        // no checksum is compared.
        if (queue != null && data.getInt(PID) != pid) {
            // A call another process hands on to the main process: run here, with no checksum to compare.
            queue.enqueue(data.getString(METHOD), (Object[]) data.getSerializable(ARGS));
            return;
        }
        TracedInvoker invoker = key == null ? null : tracker.invokerFor(key);
        // This process's own changes coming back, and keys with no invoker, stop here.
        if (data.getInt(PID) == pid || invoker == null) {
            return;
        }
        // invoke applies the change here and returns the long that is compared with the sender's
        // checksum.
        long result = invoker.invoke(data.getString(METHOD), (Object[]) data.getSerializable(ARGS));
        TaskScheduler.run(TAG, new ChecksumTask(this, key, data.getLong(CHECKSUM), result));
        // runPending follows the applied change, as ImageSource expects; the comparison was only
        // scheduled, so it may run before or after this.
        invoker.getTarget().runPending();
    }
}
