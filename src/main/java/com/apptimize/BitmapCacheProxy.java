/*
 * Hands a bitmap, its source URI and its sample size straight to an ImageCache's deliverBitmap.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

public class BitmapCacheProxy {
	final ImageCache cache;

	BitmapCacheProxy(ImageCache cache) {
		this.cache = cache;
	}

	public void storeBitmap(URI uri, Bitmap bitmap, int sampleSize) {
		cache.deliverBitmap(uri, bitmap, sampleSize);
	}
}
