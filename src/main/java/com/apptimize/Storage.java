/*
 * Abstract open and close pair for storage resources, with a shared log tag.
 */
package com.apptimize;

import java.io.IOException;

public abstract class Storage {
  public abstract void open();
  public abstract void close() throws IOException;
  final static String TAG = Storage.class.getSimpleName();
}
