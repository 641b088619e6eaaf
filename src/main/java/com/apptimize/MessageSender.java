/*
 * Abstract contract for sending and handling Android Messages, exposing a Messenger and reporting
 * checksums by key.
 */
package com.apptimize;

import android.os.Message;
import android.os.Messenger;

abstract class MessageSender {

    abstract void reportChecksum(String key, long checksum);

    abstract Messenger getMessenger();

    abstract void sendMessage(Message msg);

    abstract void handleMessage(Message msg);

}
