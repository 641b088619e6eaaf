package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;

/** The CacheIterator over an ImageCache's maps. */
class FetchTask implements CacheIterator {
    private final ImageCache cache;

    FetchTask(ImageCache cache) {
        this.cache = cache;
    }

    @Override
    public Drawable getDrawable(URI uri) {
        synchronized (cache) {
            return cache.drawables.get(uri);
        }
    }

    @Override
    public URI getUri(Drawable drawable) {
        synchronized (cache) {
            return cache.uris.get(drawable);
        }
    }
}
