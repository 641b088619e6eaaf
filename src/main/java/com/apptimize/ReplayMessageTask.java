/*
 * Holds one Message and passes it again to the message handler's handleMessage when run, on the
 * thread that runs the task.
 */
package com.apptimize;

import android.os.Message;

class ReplayMessageTask extends BaseTask {
    final MessageHandler messageHandler;
    final Message msg;

    ReplayMessageTask(MessageHandler messageHandler, Message msg) {
        this.messageHandler = messageHandler;
        this.msg = msg;
    }

    @Override
    public void run() {
        messageHandler.handleMessage(msg);
    }
}
