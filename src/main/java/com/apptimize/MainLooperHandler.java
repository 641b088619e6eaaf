package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handler that passes each message to a MessageHandlingTask run through TaskScheduler.
 */
class MainLooperHandler extends Handler {

    final MessageHandler messageHandler;

    MainLooperHandler(MessageHandler messageHandler, Looper looper) {
        super(looper);
        this.messageHandler = messageHandler;
    }

    @Override
    public void handleMessage(final Message msg) {
        TaskScheduler.runSafely(MessageHandler.TAG, new MessageHandlingTask(this, msg));
    }

    // Gives other classes access to Handler's own handleMessage.
    static void superHandleMessage(MainLooperHandler handler, Message message) {
        handler.defaultHandleMessage(message);
    }

    void defaultHandleMessage(Message message) {
        super.handleMessage(message);
    }
}
