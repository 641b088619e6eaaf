/*
 * Each download runs on the pool. The disk cache is checked first; otherwise, the image is fetched
 * over HTTP with timeouts and a size cap, and the bytes are stored. The bytes are then decoded
 * with downsampling. Whatever happens, the bitmap or null goes to the proxy along with the
 * generation, so the waiting load can finish. getCached decodes from disk only, on the calling
 * thread.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.concurrent.ExecutorService;

/**
 * Downloads images on the pool into the disk cache (a cached one is not downloaded again) and hands each bitmap,
 * with the load's generation, to the cache; a failed download hands null, so that the load still ends.
 */
class ImageDownloader {
    static final String TAG = ImageDownloader.class.getSimpleName();
    private final BitmapCacheProxy proxy;
    private final ExecutorService pool;
    private final DownloaderSettings settings;
    private final DiskCache disk;

    ImageDownloader(BitmapCacheProxy proxy, Context context, ExecutorService pool, DownloaderSettings settings, DiskCache disk) {
        this.proxy = proxy;
        this.pool = pool;
        this.settings = settings;
        this.disk = disk;
    }

    void download(final URI uri, final int generation) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    // Bytes already on disk skip the network entirely.
                    byte[] bytes = disk.get(uri);
                    if (bytes == null) {
                        bytes = fetch(uri);
                        // Stored before decoding, so later downloads and getCached read them from
                        // disk.
                        disk.put(uri, bytes);
                    }
                    bitmap = decode(bytes);
                } catch (IOException e) {
                    ApptimizeLogger.warning(TAG, "Cannot download " + uri, e);
                }
                // This call is outside the try, so a download that failed with IOException still
                // reports, with null, for its generation.
                proxy.storeBitmap(uri, bitmap, generation);
            }
        });
    }

    /** The bitmap of the URI from the disk cache, or null. */
    Bitmap getCached(URI uri) {
        byte[] bytes = disk.get(uri);
        // Null when the URI is not on disk; this never starts a download.
        return bytes == null ? null : decode(bytes);
    }

    private byte[] fetch(URI uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        // The same limit applies to connecting and to each read.
        connection.setConnectTimeout(settings.timeoutMillis);
        connection.setReadTimeout(settings.timeoutMillis);
        try {
            // Any status other than 200 is treated as an error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // Reads in 8 KB chunks, checking the size after each write. For example, with
                // maxBytes at 100000, a 150000-byte image read in full chunks fails after the 13th
                // chunk, at 106496 bytes.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                    if (body.size() > settings.maxBytes) {
                        throw new IOException("Image over " + settings.maxBytes + " bytes");
                    }
                }
            }
            return body.toByteArray();
        } finally {
            // Disconnecting in finally closes the connection on errors too.
            connection.disconnect();
        }
    }

    /** Decodes, sampled down by powers of two until no side is over the largest allowed. */
    private Bitmap decode(byte[] bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        options.inSampleSize = 1;
        // For example, a 4000x3000 image with maxDimension 1024 gives 4000, then 2000, then 1000,
        // so inSampleSize becomes 4. Bytes that cannot be decoded leave the sizes at -1, so the
        // loop does not run and the second decode returns null.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > settings.maxDimension) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }
}
