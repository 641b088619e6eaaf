/*
 * A MessageSender whose only working member is getMessenger. Checksum reports, incoming messages
 * and outgoing sends are all discarded.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

public class MessengerHolder extends MessageSender {

    private Messenger messenger = null;

    @Override
    public void reportChecksum(String key, long checksum) {    }

    @Override
    public Messenger getMessenger() {
        if (messenger == null) {
            // new Handler() binds to the calling thread's Looper, so the first call must come from
            // a thread that has one. Later calls reuse this Messenger.
            messenger = new Messenger(new Handler());
        }
        return messenger;
    }

    @Override
    public void handleMessage(Message msg) { }

    @Override
    public void sendMessage(Message message) { }
}
