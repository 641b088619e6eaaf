/*
 * One factory method; the request headers are passed as name-value pairs.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

/** Makes the dashboard connection (Connection) to an address, with these options and request headers. */
interface ConnectionFactory {
    Connection create(URI url, ConnectionOptions settings, List<Pair<String, String>> pairs);
}
