package com.apptimize;

/** What ImageCache.newFetchTask() returns: a view of the cache's images. */
interface CacheIterator {
}
