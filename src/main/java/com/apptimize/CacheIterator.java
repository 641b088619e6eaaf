package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;

/** Looks up the cache's images: the drawable of a URI and the URI a drawable came from. */
interface CacheIterator {
    Drawable getDrawable(URI uri);

    URI getUri(Drawable drawable);
}
