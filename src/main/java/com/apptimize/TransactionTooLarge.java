/*
 * Holds a public, reassignable reference to Android's TransactionTooLargeException class.
 */
package com.apptimize;

import android.os.TransactionTooLargeException;

class TransactionTooLarge {

    public static Class<TransactionTooLargeException> transactionTooLargeClass = TransactionTooLargeException.class;

}
