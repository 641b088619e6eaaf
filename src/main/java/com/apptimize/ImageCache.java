/*
 * Caches drawables for image URIs named in session payloads, loading them from a disk cache, a
 * downloader or a registered listener. load and fetch resolve payloads to URIs through per-scheme
 * handlers, then enqueue starts a new generation, marks each uncached URI pending and routes it by
 * scheme. Finished bitmaps arrive through deliverBitmap or onImageData, are stored in the drawable
 * maps and cleared from pending. When the current generation has nothing pending, a GenerationTask
 * is posted to the dispatcher and the disk cache is trimmed. Most state changes are synchronized
 * on the instance.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageCache implements LifecycleListener, ImageSource {
    static final String TAG;

    private static final Set<String> SUPPORTED_SCHEMES;

    /**
     * Forward map from image URI to the drawable built for it; a URI present here is skipped by
     * enqueue and counts as cached in isCached.
     */
    Map<URI, Drawable> drawables;

    /**
     * Reverse lookup keyed weakly by drawable, so an entry drops out once its drawable is no
     * longer reachable elsewhere.
     */
    Map<Drawable, URI> uris;

    /**
     * URIs of the current generation still waiting for a bitmap; cleared at the start of every
     * enqueue.
     */
    private Set<URI> pending;

    /**
     * Generation under which each listener-requested URI was asked for, so onImageData can
     * complete the matching generation.
     */
    private Map<URI, Integer> requestIds;

    /**
     * Callbacks per generation; enqueue clears it, so callbacks of an earlier generation are
     * dropped once a new one starts.
     */
    Map<Integer, List<BaseTask>> callbacks;

    final Environment config;

    final Context context;

    private final ActivityTracker dispatcher;

    final ImageDownloader downloader;

    ImageListener listener;

    private Map<String, ResponseHandler<?, ?>> loaders;

    private UriCollector requestQueue;

    final DiskCache diskCache;

    TracedInvoker memoryCache;

    RequestQueue fetcher;

    /**
     * Incremented by each enqueue; completions carrying an older value are ignored by
     * completeGeneration.
     */
    private int generation;

    public static boolean verbose;

    private static final String[] strings;

    /**
     * Decodes the message table once at class load; log messages, JSON keys and scheme names below
     * are looked up in strings by index.
     */
    static
    {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++)
        {
            decoded[index] = decode(encoded[index]);
        }
        strings = decoded;
        TAG = ImageCache.class.getSimpleName();
        SUPPORTED_SCHEMES = Collections.unmodifiableSet(new SchemeSet());
    }

    /**
     * XORs every character with a repeating five-value key.
     */
    private static String decode(String value)
    {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            // The key cycles with index % 5, so the sixth character reuses the first key value.
            switch (index % 5)
            {
                case 0:
                    key = 66;
                    break;
                case 1:
                    key = 4;
                    break;
                case 2:
                    key = 99;
                    break;
                case 3:
                    key = 78;
                    break;
                default:
                    key = 73;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Plain membership test against the unmodifiable set built in the static block.
     */
    public static boolean isSupportedScheme(final String scheme)
    {
        return SUPPORTED_SCHEMES.contains(scheme);
    }

    /**
     * Marks the disk-cache entry for the URI as recently used; an unparsable string is logged and
     * nothing is touched.
     */
    private void cacheUri(String uri)
    {
        URI cacheUri = null;
        try
        {
            cacheUri = new URI(uri);
        }
        catch (URISyntaxException e)
        {
            ApptimizeLogger.warningTagged(TAG, strings[15], e);
        }
        if (cacheUri != null)
        {
            diskCache.touch(cacheUri);
        }
    }

    /**
     * Requests a single URI through enqueue after checking the calling thread, so it replaces
     * whatever generation was in progress.
     */
    private void loadUri(String payload)
    {
        config.getTracker().checkThread();
        URI destination = null;
        try
        {
            destination = new URI(payload);
        }
        catch (URISyntaxException e)
        {
            ApptimizeLogger.warningTagged(TAG, strings[16], e);
        }
        if (destination != null)
        {
            List<URI> uris = new LinkedList<URI>();
            uris.add(destination);
            enqueue(uris, new CacheLoadCallback(this));
        }
    }

    /**
     * Reports a fixed checksum of zero; the lifecycle methods below do nothing.
     */
    @Override
    public long getChecksum()
    {
        return 0L;
    }

    @Override
    public void start()
    {
    }

    @Override
    public void stop()
    {
    }

    @Override
    public void pushChecksum()
    {
    }

    public ImageCache(Context context, ActivityTracker dispatcher, ExecutorService threadPool,
            DownloaderSettings settings, Environment config)
    {
        boolean isVerbose = verbose;
        drawables = new HashMap<URI, Drawable>();
        uris = new WeakHashMap<Drawable, URI>();
        pending = new HashSet<URI>();
        requestIds = new HashMap<URI, Integer>();
        callbacks = new ConcurrentHashMap<Integer, List<BaseTask>>();
        diskCache = new DiskCache(this);
        generation = 0;
        // Holding the application context means the cache does not keep an activity alive.
        this.context = context.getApplicationContext();
        this.dispatcher = dispatcher;
        this.config = config;

        try
        {
            // Both bindings are set up against the environment's tracker; if a method cannot be
            // found the error is logged and the field stays null.
            memoryCache = new MethodBinder(this)
                    .addMethod(strings[19], ImageCache.class.getDeclaredMethod("", String.class))
                    .createBinding(config.getTracker());
            fetcher = new ReflectiveMethodBuilder(this)
                    .withMethod(strings[18], ImageCache.class.getDeclaredMethod("", String.class))
                    .build(config.getTracker());
        }
        catch (NoSuchMethodException e)
        {
            ApptimizeLogger.errorTagged(TAG, strings[20], e);
        }

        // The downloader reports back through a proxy around this cache and shares the same disk
        // cache.
        downloader = new ImageDownloader(new BitmapCacheProxy(this),
                                         context,
                                         threadPool,
                                         settings,
                                         diskCache);

        requestQueue = new UriCollector();
        loaders = new HashMap<String, ResponseHandler<?, ?>>();
        // One handler per supported scheme, each built around the shared requestQueue; when
        // verbose is set only the first scheme gets one.
        for (final String scheme : SUPPORTED_SCHEMES)
        {
            loaders.put(scheme, HandlerFactory.create(requestQueue));
            if (isVerbose)
                break;
        }
        // When BaseTask.flag is set, construction flips the static verbose flag relative to its
        // value at entry.
        if (!BaseTask.flag)
            return;
        verbose = !isVerbose;
    }

    /**
     * Returns the application's resources.
     */
    public Resources getResources()
    {
        return context.getResources();
    }

    /**
     * Register a listener that will receive events from this cache.
     * 
     * @param listener
     *            the {@link ImageListener} listener to register
     */
    public void setListener(final ImageListener listener)
    {
        this.listener = listener;
    }

    /**
     * Hands the payload to the loader when it is of the loader's number type and returns; any
     * other payload type, or a set verbose flag, ends in a JSONException naming the payload.
     */
    private static <S, T> void dispatchValue(final ResponseHandler<S, T> loader, final Object payload)
            throws JSONException, FetchException
    {
        if (loader.getNumberType().isInstance(payload))
        {
            loader.fromNumber(loader.getNumberType().cast(payload));
            if (!verbose)
                return;
        }
        throw new JSONException(strings[24] + payload);
    }

    /**
     * Flattens the payloads and feeds each ImageResponse whose key has a handler into it, then
     * returns the URIs gathered in requestQueue. The queue is reset first so earlier calls leave
     * nothing behind; a failing value stops the loop and is logged, but URIs gathered before it
     * are still returned.
     */
    private synchronized List<URI> resolveUris(final List<SessionPayload> items)
    {
        boolean isVerbose = verbose;
        final List<Binding> flattened = SessionPayload.flattenItems(items);
        requestQueue.reset();
        try
        {
            for (final Binding item : flattened)
            {
                if (item instanceof ImageResponse)
                {
                    final ImageResponse assignment = (ImageResponse) item;
                    if (loaders.containsKey(assignment.getKey()))
                    {
                        dispatchValue(loaders.get(assignment.getKey()), assignment.getValue());
                    }
                }
                if (isVerbose)
                    break;
            }
        }
        catch (final JSONException e)
        {
            ApptimizeLogger.warningTagged(TAG, strings[0], e);
        }
        catch (final FetchException e)
        {
            ApptimizeLogger.warningTagged(TAG, strings[1], e);
        }
        return requestQueue.getUris();
    }

    /**
     * Download the images and run the callback when complete. The callback
     * runs right away when there is nothing to download.
     */
    public void load(final List<SessionPayload> items, final BaseTask callback)
    {
        final List<URI> uris = resolveUris(items);
        // With nothing to download the callback runs at once and no generation is started.
        if (uris.isEmpty())
        {
            callback.run();
            if (!verbose)
                return;
        }
        enqueue(uris, callback);
    }

    private synchronized void enqueue(List<URI> requests, BaseTask changed)
    {
        boolean isVerbose = verbose;
        // Starting a new generation and clearing pending and callbacks abandons any earlier
        // request set; its late deliveries fail the generation check.
        generation++;
        this.pending.clear();
        this.callbacks.clear();
        for (final URI uri : requests)
        {
            if (drawables.containsKey(uri) && !isVerbose)
            {
                continue;
            }
            ApptimizeLogger.debugTagged(TAG, strings[7] + uri);
            this.pending.add(uri);
            final String scheme = uri.getScheme();
            handled:
            {
                // Listener requests record their generation first; without a listener the URI
                // stays pending.
                if (scheme.equals(strings[4]))
                {
                    if (listener == null)
                        break handled;
                    requestIds.put(uri, generation);
                    listener.requestImage(uri);
                    if (!isVerbose)
                        break handled;
                }
                if (scheme.equals(strings[3]) || scheme.equals(strings[5]))
                {
                    this.downloader.download(uri, generation);
                    if (!isVerbose)
                        break handled;
                }
                // URIs of this scheme are dropped from pending without being requested.
                if (scheme.equals(strings[2]))
                {
                    this.pending.remove(uri);
                    if (!isVerbose)
                        break handled;
                }
                // Any other scheme is logged and removed so it cannot hold the generation open.
                ApptimizeLogger.warningTagged(TAG, strings[6] + uri);
                this.pending.remove(uri);
            }
            if (isVerbose)
                break;
        }
        callbacks.put(generation, new ArrayList<BaseTask>());
        callbacks.get(generation).add(changed);
        // Checked right away so a request set that is entirely cached, or fully removed above,
        // completes without waiting for a delivery.
        completeGeneration(generation);
    }

    /**
     * Ignores stale generations; for the current one, fires only when no URI is left pending.
     */
    private synchronized void completeGeneration(int gen)
    {
        if (gen != generation)
        {
            return;
        }
        if (pending.isEmpty())
        {
            dispatcher.postCallback(new GenerationTask(this, gen));
            diskCache.trim();
        }
    }

    /**
     * Caller must hold the lock; updates both maps, refreshes the disk entry and clears the URI
     * from pending.
     */
    private synchronized void storeBitmap(URI uri, Bitmap bitmap)
    {
        final BitmapDrawable raw = new BitmapDrawable(context.getResources(), bitmap);
        diskCache.touch(uri);
        drawables.put(uri, raw);
        uris.put(raw, uri);
        pending.remove(uri);
    }

    /**
     * Stores the bitmap even when gen is stale, but only the current generation can complete from
     * it.
     */
    final synchronized void deliverBitmap(URI uri, Bitmap bitmap, int gen)
    {
        ApptimizeLogger.infoTagged(TAG, strings[17] + uri);

        storeBitmap(uri, bitmap);
        completeGeneration(gen);
    }

    private byte[] decodeDataUri(String uri) throws IOException
    {
        if (!uri.startsWith(strings[21]))
        {
            throw new IOException(strings[23] + uri);
        }
        // The prefix is checked against one constant and stripped by the length of another, and
        // the rest is decoded as Base64.
        return Base64.decode(uri.substring(strings[22].length()), Base64.DEFAULT);
    }

    /**
     * Handles image data delivered in JSON: one field holds the encoded image, another its URI.
     * The bytes go into the disk cache; the bitmap is delivered only if the URI was requested
     * through the listener, otherwise the arrival is just logged. JSON, decoding and URI errors
     * are logged at debug level.
     */
    public void onImageData(final JSONObject data)
    {
        try
        {
            final byte[] bytes = decodeDataUri(data.getString(strings[8]));
            final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            final URI uri = new URI(data.getString(strings[11]));
            diskCache.put(uri, bytes);
            if (requestIds.containsKey(uri))
            {
                this.deliverBitmap(uri, bitmap, requestIds.get(uri).intValue());
                if (!verbose)
                    return;
            }
            ApptimizeLogger.infoTagged(TAG, strings[10] + uri);
        }
        catch (final JSONException e)
        {
            ApptimizeLogger.debugTagged(TAG, strings[12], e);
        }
        catch (final IOException e)
        {
            ApptimizeLogger.debugTagged(TAG, strings[9], e);
        }
        catch (final URISyntaxException e)
        {
            ApptimizeLogger.debugTagged(TAG, strings[13], e);
        }
    }

    /**
     * Download all of the items in the batch.
     *
     * @param batch
     *            Contains the {@link SessionPayload} items to be downloaded
     * @param callback
     *            The method to be called when the download is complete
     */
    @Override
    public void fetch(final ImageBatch batch, final BaseTask callback)
    {
        load(batch.getPayloads(), callback);
    }

    /**
     * Store the bitmaps the downloader already holds for the batch, stopping
     * at the first missing one, then run the callback.
     * 
     * @param batch
     *            the set of Session Items to store
     * @param callback
     *            the callback to run afterwards
     */
    @Override
    public void prefetch(final ImageBatch batch, final BaseTask callback)
    {
        // Stops at the first URI the downloader has no bitmap for; when verbose is set, only the
        // first URI is handled. The callback runs either way.
        boolean isVerbose = verbose;
        for (final URI uri : resolveUris(batch.getPayloads()))
        {
            final Bitmap bitmap = downloader.getCached(uri);
            if (bitmap == null)
            {
                ApptimizeLogger.warningTagged(TAG, String.format(strings[14], uri));
                if (!isVerbose)
                    break;
            }
            storeBitmap(uri, bitmap);
            if (isVerbose)
                break;
        }
        callback.run();
    }

    /**
     * Return a new {@link CacheIterator} over this cache.
     */
    public CacheIterator newFetchTask()
    {
        return new FetchTask(this);
    }

    /**
     * True only if every resolved URI already has a drawable, so an empty resolution counts as
     * cached.
     */
    public synchronized boolean isCached(final List<SessionPayload> payload)
    {
        boolean isVerbose = verbose;
        for (final URI current : this.resolveUris(payload))
        {
            if (!this.drawables.containsKey(current))
            {
                return false;
            }
            if (isVerbose)
                break;
        }
        return true;
    }
}
