/*
 * Holds a lock on a file from open until close and writes the current process id into it as text.
 */
package com.apptimize;

import android.os.Process;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import lombok.SneakyThrows;

/**
 * {@code Storage} that locks a file and writes the current process id into it.
 */
public class FileStorage extends Storage {
  private File file;
  private FileOutputStream stream;

  public FileStorage(File file) {
    this.file = file;
  }

  @Override
  @SneakyThrows
  public void open() {
    stream = new FileOutputStream(file);
    // FileChannel.lock() takes an exclusive lock on the whole file and blocks until it is granted;
    // the lock is released once the stream and its channel are closed.
    stream.getChannel().lock();
    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(stream);
    outputStreamWriter.write(String.valueOf(Process.myPid()));
    outputStreamWriter.flush();
  }

  @Override
  public void close() throws IOException {
    // Calling close without a prior open only logs an error; setting stream to null sends a second
    // close down that same path.
    if (stream == null) {
      ApptimizeLogger.error(TAG, ERROR_MESSAGE);
    } else {
      stream.close();
      stream = null;
    }
  }

  private static final String ERROR_MESSAGE = "".intern();
}
