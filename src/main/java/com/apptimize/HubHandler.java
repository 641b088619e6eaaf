/*
 * Runs on the given looper and routes each message code to the matching hub method; unknown codes
 * get Handler's default handling.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Takes the messages the app's processes (MessageHandler) send to the hub: 1 a checksum report, 2 a change,
 * 3 a lock request, 4 a registration, 5 "disable the SDK everywhere", 6 a lock release.
 */
class HubHandler extends Handler {
    static final String TAG = HubHandler.class.getSimpleName();
    private final ProcessMessageHub hub;

    HubHandler(ProcessMessageHub hub, Looper looper) {
        super(looper);
        this.hub = hub;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // A checksum report carries its key and checksum in the message's data bundle.
                hub.reportChecksum(msg.getData().getString(MessageHandler.KEY), msg.getData().getLong(MessageHandler.CHECKSUM));
                break;
            case 2:
                // The hub handles the change first, and only then passes the message on through
                // sendMessage.
                hub.handleMessage(msg);
                hub.sendMessage(msg);
                break;
            case 3:
                hub.onCheck(msg);
                break;
            case 4:
                hub.onRegister(msg);
                break;
            case 5:
                hub.broadcastFlush();
                break;
            case 6:
                hub.onRelease(msg);
                break;
            default:
                super.handleMessage(msg);
        }
    }
}
