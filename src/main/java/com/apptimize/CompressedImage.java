/*
 * Plain holder whose mutable fields a screenshot compressor fills in; the constructor takes its
 * owner but stores nothing.
 */
package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

/** A screenshot as JPEG bytes: the part of the scaled screen it shows, the scale, and whether it is the whole. */
class CompressedImage {
    static boolean shouldToggle = false;
    ByteArrayOutputStream stream;
    Rect rect;
    double scale;
    boolean isWholeScreen;

    CompressedImage(ScreenshotCompressor owner) {
    }
}
