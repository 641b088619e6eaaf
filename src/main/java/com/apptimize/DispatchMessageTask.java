/*
 * Holds one Message and forwards it to the message handler's handleMessage when run, letting the
 * dispatch be queued as a task.
 */
package com.apptimize;

import android.os.Message;

class DispatchMessageTask extends BaseTask {
    final MessageHandler messageHandler;
    final Message msg;

    DispatchMessageTask(MessageHandler messageHandler, Message msg) {
        this.messageHandler = messageHandler;
        this.msg = msg;
    }

    @Override
    public void run() {
        messageHandler.handleMessage(msg);
    }
}
