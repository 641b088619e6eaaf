/*
 * Connection factory that builds a SocketConnection from the URI, options and string pairs it
 * receives; it does not pass the stored InitWorkerTask on.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

class SocketConnectionFactory implements ConnectionFactory {
  final InitWorkerTask worker;

  SocketConnectionFactory(InitWorkerTask worker) {
    this.worker = worker;
  }

  @Override
  public Connection create(URI url, ConnectionOptions settings, List<Pair<String, String>> pairs) {
    return new SocketConnection(url, settings, pairs);
  }
}
