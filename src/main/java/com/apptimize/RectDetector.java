/*
 * Keeps the last frame's pixels and size and compares each new bitmap against them pixel by pixel,
 * returning the bounding rectangle of the differences.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

/** Finds what changed on screen: the bounds of the pixels that differ from the frame it saw last. */
class RectDetector {
    private int[] last;
    private int lastWidth;
    private int lastHeight;

    /** The changed region (the whole frame when its size changed or it is the first); null if nothing changed. */
    Rect detect(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // A fresh array on each call, so the stored frame is never overwritten while it is being
        // compared.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Rect changed = null;
        if (last == null || width != lastWidth || height != lastHeight) {
            changed = new Rect(0, 0, width, height);
        } else {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Row-major indexing: pixel (x, y) is at y * width + x.
                    if (pixels[y * width + x] != last[y * width + x]) {
                        if (changed == null) {
                            // Right and bottom are exclusive, so a single changed pixel at (3, 2)
                            // gives Rect(3, 2, 4, 3).
                            changed = new Rect(x, y, x + 1, y + 1);
                        } else {
                            changed.union(x, y);
                            // Extending by both corners keeps the far edge exclusive: adding pixel
                            // (5, 7) to Rect(3, 2, 4, 3) gives Rect(3, 2, 6, 8).
                            changed.union(x + 1, y + 1);
                        }
                    }
                }
            }
        }
        // Stored on every call, a size change included, so the next call compares against this
        // frame.
        last = pixels;
        lastWidth = width;
        lastHeight = height;
        return changed;
    }
}
