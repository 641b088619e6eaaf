/*
 * Tests ImageCache against a stub serving a generated PNG, and ScreenshotCompressor on generated
 * bitmaps. The cache test fetches a batch and downloads its image by hand. It then checks that a
 * second cache over the same Application finds the image after prefetch, even with the stub
 * stopped. The screenshot tests check scaling, the resulting rect, and that an unchanged frame
 * gives null from detectAndCrop.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ServerStub;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each cache has its own single-thread executor and Environment but the same Application, so a
     * second cache works over the same app storage.
     */
    private ImageCache newCache() {
        return new ImageCache(app, new ActivityTracker(), Executors.newSingleThreadExecutor(),
                new DownloaderSettings(5000, 1 << 20, 2048),
                new Environment(new WorkQueue(), new DataStore(new SchedulerFactory()), new Tracker()));
    }

    /**
     * Adapts a latch to the completion callback that fetch and prefetch take.
     */
    private static BaseTask countDown(final CountDownLatch latch) {
        return new BaseTask() {
            @Override
            public void run() {
                latch.countDown();
            }
        };
    }

    @Test
    public void configImageIsFetchedFromTheStubCachedAndThenServedFromTheCache() throws Exception {
        Path folder = Files.createTempDirectory("images");
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", new File(folder.toFile(), "a.png"));
        ServerStub stub = ServerStub.start(0, null, folder);
        URI uri = URI.create(stub.url("/images/a.png"));
        // A single image binding whose value is the stub's URL for a.png.
        Binding image = new ImageResponse(new JSONObject().put("key", "").put("value", uri.toString()));
        ImageBatch batch = ViewChangesTest.batch(1, new SessionPayload(Collections.singletonList(image),
                Collections.<ViewKey>emptyList()));
        List<SessionPayload> payloads = batch.getPayloads();

        ImageCache cache = newCache();
        CountDownLatch loaded = new CountDownLatch(1);
        // fetch must call its callback within 5 s without waiting for this image, which is still
        // not cached afterwards.
        cache.fetch(batch, countDown(loaded));
        assertTrue("a URI of a scheme the cache does not name must not hold the config back",
                loaded.await(5, TimeUnit.SECONDS));
        assertFalse(cache.isCached(payloads));

        // The download is started by hand on the cache's downloader; the loop then polls up to 400
        // × 50 ms = 20 s for the image to be cached.
        cache.downloader.download(uri, 1);
        for (int i = 0; i < 400 && !cache.isCached(payloads); i++) {
            Thread.sleep(50);
        }
        assertTrue(cache.isCached(payloads));
        stub.stop();

        // A fresh cache does not report the image as cached until prefetch has run.
        ImageCache restarted = newCache();
        assertFalse(restarted.isCached(payloads));
        CountDownLatch restored = new CountDownLatch(1);
        // prefetch has already called back when it returns (count 0), and it restores the stored
        // 40 px wide image without the stub.
        restarted.prefetch(batch, countDown(restored));
        assertEquals(0, restored.getCount());
        assertTrue(restarted.isCached(payloads));
        assertEquals(40, restarted.downloader.getCached(uri).getWidth());
    }

    @Test
    public void screenshotIsScaledAndCompressed() {
        // 1400×1000 is halved to 700×500, giving scale 0.5, and compressing with false marks the
        // image as whole screen.
        CompressedImage image = new ScreenshotCompressor().compress(Bitmap.createBitmap(1400, 1000, Bitmap.Config.ARGB_8888), false);
        assertEquals(0.5, image.scale, 1e-9);
        assertEquals(new Rect(0, 0, 700, 500), image.rect);
        assertTrue(image.isWholeScreen);
        assertTrue(image.stream.size() > 0);
    }

    @Test
    public void smallScreenshotIsNotUpscaledAndAnUnchangedFrameIsNotSentAgain() {
        ScreenshotCompressor compressor = new ScreenshotCompressor();
        Bitmap shot = Bitmap.createBitmap(350, 200, Bitmap.Config.ARGB_8888);
        // 350×200 keeps scale 1.0. detectAndCrop returns the full rect, not marked whole screen,
        // for the first frame, and null when the same bitmap comes again.
        assertEquals(1.0, compressor.compress(shot, true).scale, 1e-9);
        CompressedImage first = compressor.detectAndCrop(shot);
        assertEquals(new Rect(0, 0, 350, 200), first.rect);
        assertFalse(first.isWholeScreen);
        assertNull(compressor.detectAndCrop(shot));
    }
}
