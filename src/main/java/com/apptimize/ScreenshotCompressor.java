/*
 * Shrinks a bitmap so that its longer side is at most 700 pixels and encodes it as JPEG into an
 * in-memory CompressedImage. The image is either the whole scaled frame or a region found by
 * RectDetector. Both paths scale first, so the returned rect is in scaled coordinates and the
 * stored scale lets callers map it back.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class ScreenshotCompressor
{
    private RectDetector rectDetector = new RectDetector();

    private double computeScale(Bitmap bitmap)
    {
        // Example: a 1080x2400 bitmap gives 700/2400 ≈ 0.2917, while one already within 700 pixels
        // keeps 1.0, so images are never enlarged.
        return Math.min(1.0, 700.0 / Math.max(bitmap.getWidth(), bitmap.getHeight()));
    }

    private Bitmap scaleBitmap(Bitmap bitmap, double scale)
    {
        // Adding 0.5 before truncation rounds to the nearest pixel, e.g. width 1080 × 0.2917 ≈
        // 315.
        int h = (int) (bitmap.getHeight() * scale + 0.5);
        int w = (int) (bitmap.getWidth() * scale + 0.5);

        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    private CompressedImage buildResult(Bitmap bitmap, double scale, Rect rect, boolean isWholeScreen, int quality)
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality runs from 0 to 100; the encoded bytes stay in the stream, which the result
        // keeps.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);

        CompressedImage result = new CompressedImage(this);
        result.stream = stream;
        result.rect = rect;
        result.scale = scale;
        result.isWholeScreen = isWholeScreen;

        return result;
    }

    public CompressedImage compress(Bitmap bitmap, boolean fastCompress)
    {
        boolean shouldToggle = CompressedImage.shouldToggle;
        double scale = computeScale(bitmap);
        // Fast mode uses JPEG quality 30 instead of 80, trading detail for size.
        int quality = fastCompress ? 30 : 80;

        Bitmap scaledBitmap = scaleBitmap(bitmap, scale);
        CompressedImage result = buildResult(scaledBitmap, scale, new Rect(0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight()), true, quality);
        if (shouldToggle)
        {
            BuildFlags.value = !BuildFlags.value;
        }
        return result;
    }

    public CompressedImage detectAndCrop(Bitmap bitmap)
    {
        double scale = computeScale(bitmap);
        Bitmap scaledBitmap = scaleBitmap(bitmap, scale);

        Rect rect = rectDetector.detect(scaledBitmap);
        // When no region is detected, the caller gets null rather than a full-screen image.
        if (rect == null)
        {
            return null;
        }

        return buildResult(cropBitmap(scaledBitmap, rect), scale, rect, false, 80);
    }

    private Bitmap cropBitmap(Bitmap bitmap, Rect rect)
    {
        // Width and height come from the rect edges, so the rect must lie inside the scaled bitmap
        // or createBitmap throws.
        return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
    }
}
