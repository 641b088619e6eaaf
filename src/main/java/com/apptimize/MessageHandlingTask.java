/*
 * Routes a message by msg.what. Code 1 processes it, 2 handles it internally, and 4 flushes
 * pending work. Code 3 releases or drains the pending queue, and 5 marks the handler disabled and
 * disables Apptimize. Any other code goes to the main looper handler's default handling.
 */
package com.apptimize;

import android.os.Message;

class MessageHandlingTask extends BaseTask {
    final MainLooperHandler mainLooperHandler;
    final Message msg;

    MessageHandlingTask(MainLooperHandler mainLooperHandler, Message msg) {
        this.mainLooperHandler = mainLooperHandler;
        this.msg = msg;
    }

    @Override
    public void run() {
        // When DebugFlags.enabled is true, no case breaks after its own work, so control runs on
        // into each following case down to the default handler.
        boolean debug = DebugFlags.enabled;
        while (true) {
            switch (msg.what) {
                case 1: {
                    mainLooperHandler.messageHandler.processMessage(msg);
                    if (!debug) break;
                }

                case 2: {
                    mainLooperHandler.messageHandler.handleMessageInternal(msg);
                    if (!debug) break;
                }

                case 4: {
                    mainLooperHandler.messageHandler.flushPending();
                    if (!debug) break;
                }

                case 3: {
                    // A null pending queue ends handling here, whatever the debug flag is.
                    if (mainLooperHandler.messageHandler.pendingQueue == null) break;
                    // A nonzero arg1 releases the queue and zero drains it; with arg1 = 1, drain
                    // also runs only when debug is on.
                    if ((msg.arg1) != 0) {
                        mainLooperHandler.messageHandler.pendingQueue.release();
                        if (!debug) break;
                    }
                    mainLooperHandler.messageHandler.pendingQueue.drain();
                    if (!debug) break;
                }

                case 5: {
                    // The flag is set before Apptimize.disable is called.
                    mainLooperHandler.messageHandler.disabled = true;
                    //	Let Apptimize know that we've been disabled
                    Apptimize.disable();
                    if (!debug) break;
                }

                default: {
                    mainLooperHandler.defaultHandleMessage(msg);
                    break;
                }
            }
            break;
        }
    }
}
