/*
 * A CacheIterator implementation, constructed for a given ImageCache.
 */
package com.apptimize;

/** The CacheIterator over an ImageCache. */
class FetchTask implements CacheIterator {
    FetchTask(ImageCache cache) {
    }
}
