/*
 * Holds one Message and hands it to the message handler's handleMessage when run, so the message
 * is handled when the queue reaches this task.
 */
package com.apptimize;

import android.os.Message;

class QueuedMessageTask extends BaseTask {
    final MessageHandler messageHandler;
    final Message msg;

    QueuedMessageTask(MessageHandler messageHandler, Message msg) {
        this.messageHandler = messageHandler;
        this.msg = msg;
    }

    @Override
    public void run() {
        messageHandler.handleMessage(msg);
    }
}
