/*
 * Keeps a tree of tracked nodes for the current activity's content view (android.R.id.content) and
 * applies each config's visual changes through it. Creating an activity stores it weakly, adds a
 * global layout listener to its decor view and rebuilds the tree. Fragment view changes ask for
 * one coalesced rebuild posted to the main handler. fetch records the expected config version
 * under styleState's lock, runs StyleUpdateCallback on the calling thread and only then runs done.
 * Destroying the current activity removes the listener and drops the tree and the tracked adapter
 * items.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The visual editor's view manager: keeps a tracked tree of the current activity's views, applies each config's
 * visual changes to it (as a LifecycleListener, before the config is applied) and keeps them applied as views come
 * and go (each global layout rebuilds the tree). The root of the tree: the activity.
 */
class Dispatcher implements TrackableNode, LifecycleListener {
    static final String TAG = Dispatcher.class.getSimpleName();
    static boolean flowFlag = false;
    final ActivityTracker tracker;
    final EventSink eventSink;
    final Registry registry = new Registry();
    final Refresher layoutMonitor = new Refresher();
    /**
     * The same object as layoutMonitor, so schedule() and refresh() share one scheduled flag.
     */
    final Refresher updater = layoutMonitor;
    final ItemLookup itemLookup = new ItemLookup();
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    final StyleState styleState = new StyleState();
    private final ComponentFactory factory;
    private final GlobalLayoutAdapter layoutAdapter = new GlobalLayoutAdapter(this);
    /**
     * Held weakly so a destroyed activity can still be collected. It starts empty, so getResult
     * and getPathKeys give empty results until an activity is created.
     */
    private WeakReference<Activity> activity = new WeakReference<Activity>(null);
    /**
     * Null until a refresh finds a content view, and reset on each create and on destroy.
     */
    private ItemInfo content;

    Dispatcher(ActivityTracker tracker, EventSink eventSink) {
        this.tracker = tracker;
        this.eventSink = eventSink;
        this.factory = new ComponentFactory(this);
    }

    /** Applies the config's visual changes to the current activity's views (or the next one shown), then runs done. */
    @Override
    public void fetch(ImageBatch batch, BaseTask done) {
        synchronized (styleState) {
            // Written under styleState's lock, the same lock that its synchronized getVersion
            // takes.
            styleState.expected = batch.getVersion();
        }
        // Runs synchronously, so done starts only after these changes have been handled.
        new StyleUpdateCallback(this, batch.getVersion(), batch.getPayloads()).run();
        done.run();
    }

    @Override
    public void prefetch(ImageBatch batch, BaseTask done) {
        // Prefetching applies the changes at once, exactly as fetch does.
        fetch(batch, done);
    }

    /** The tracked trees: the activity's content and the adapter items seen. */
    Iterable<ItemInfo> getItems() {
        // A copy, so callers can iterate while the weak map changes; the content tree, when
        // present, is put first at index 0.
        List<ItemInfo> items = new ArrayList<ItemInfo>(itemLookup.items.values());
        if (content != null) {
            items.add(0, content);
        }
        return items;
    }

    void handleActivityCreated(Activity created) {
        activity = new WeakReference<Activity>(created);
        // Dropping the old tree makes the next refresh build a new one for this activity.
        content = null;
        created.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutAdapter);
        layoutMonitor.refresh();
    }

    void handleActivityStopped(Activity stopped) {
        // Only the tracked activity's stop counts; a stop of any other activity is ignored.
        if (activity.get() == stopped) {
            // A set, so each node gets onStop once even if reached twice.
            Set<TrackableNode> nodes = new HashSet<TrackableNode>();
            collectNodes(nodes);
            for (TrackableNode node : nodes) {
                ((TrackedNode) node).onStop();
            }
        }
    }

    void handleActivityDestroyed(Activity destroyed) {
        if (activity.get() == destroyed) {
            // The listener is removed from the same decor view's observer it was added to on
            // creation.
            destroyed.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutAdapter);
            activity = new WeakReference<Activity>(null);
            content = null;
            itemLookup.items.clear();
        }
    }

    void handleAttach(Object fragment, Activity host) {
        registry.attach(fragment, host);
    }

    void handleViewCreated(Object fragment, View view, Integer index) {
        ApptimizeLogger.verbose(TAG, "View of fragment " + index + " created");
        // Many fragment view changes before the main looper runs collapse into one rebuild.
        updater.schedule();
    }

    void handleDestroyView(Object fragment) {
        updater.schedule();
    }

    void handleDetach(Object fragment) {
        registry.detach(fragment);
    }

    private ViewKey rootKey(Activity current) {
        return ViewFinder.find(current.getClass(), "", null);
    }

    @Override
    public VersionTracker getResult() {
        Activity current = activity.get();
        // Without a live activity, the result is an empty tracker.
        if (current == null) {
            return VersionTracker.empty();
        }
        // The resolver gives null for every name it is asked about.
        return styleState.changes.matching(rootKey(current), new ValueResolver() {
            @Override
            public Object resolve(String name) {
                return null;
            }
        });
    }

    @Override
    public List<ViewKey> getPathKeys() {
        Activity current = activity.get();
        // The list is empty while no activity is tracked.
        return current == null ? new ArrayList<ViewKey>() : new RootViewKeyList(this, rootKey(current));
    }

    @Override
    public void refresh() {
        layoutMonitor.refresh();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // The result is an empty object while nothing is tracked.
        return content == null ? new JSONObject() : content.node.toJson();
    }

    @Override
    public void refreshTree(boolean force, Set<TrackableNode> visibleNodes) {
        if (content != null) {
            content.node.refreshTree(force, visibleNodes);
        }
    }

    @Override
    public void collectNodes(Set<TrackableNode> nodes) {
        // The content node is added first and then its descendants; nothing is added when there is
        // no tree.
        if (content != null) {
            nodes.add(content.node);
            content.node.collectNodes(nodes);
        }
    }

    /** Rebuilds the tree of the current activity's content view, on the UI thread as the tracker's work. */
    class Refresher {
        /**
         * Read and written only under the Refresher's lock.
         */
        private boolean scheduled;

        void refresh() {
            // Runs through tracker.runSafely, so the tree is changed only inside the tracker's
            // handling.
            tracker.runSafely(new BaseTask() {
                @Override
                public void run() {
                    Activity current = activity.get();
                    View root = current == null ? null : current.findViewById(android.R.id.content);
                    // No live activity, or no content view yet, drops the tree.
                    if (root == null) {
                        content = null;
                    } else if (content == null || content.node.getViewRef().get() != root) {
                        content = new ItemInfo(factory.createNode(root, Dispatcher.this, 0));
                    } else {
                        content.node.refreshChildren();
                    }
                }
            });
        }

        /** Refreshes once, soon, however often asked before then. */
        synchronized void schedule() {
            // Example: three view-created events before the main looper runs give one post and one
            // refresh.
            if (!scheduled) {
                scheduled = true;
                mainHandler.post(new TaskRunnable(new BaseTask() {
                    @Override
                    public void run() {
                        synchronized (Refresher.this) {
                            // Cleared before refresh runs, so a request arriving during the
                            // refresh schedules another one.
                            scheduled = false;
                        }
                        refresh();
                    }
                }));
            }
        }
    }

    /** The config version whose changes are wanted and the changes applied, by view path. */
    static class StyleState {
        /**
         * One instance, updated in place by setStyles and never replaced.
         */
        final VersionTracker changes = VersionTracker.empty();
        /**
         * Null until the first fetch.
         */
        Integer expected;

        synchronized Integer getVersion() {
            return expected;
        }

        void setStyles(List<SessionPayload> payloads) {
            changes.apply(payloads);
        }
    }

    /** The tracked adapter items, by the item object the adapter binds. */
    static class ItemLookup {
        /**
         * Keys are weak, so an item object the app no longer references drops its entry.
         */
        final Map<Object, ItemInfo> items = new WeakHashMap<Object, ItemInfo>();

        ItemInfo find(Object item) {
            return items.get(item);
        }
    }

    /** The attached fragments and their activities, in attach order. */
    static class Registry {
        /**
         * Insertion order is attach order; attaching a fragment that is already present keeps its
         * first position.
         */
        private final Map<Object, Activity> fragments = new LinkedHashMap<Object, Activity>();

        synchronized void attach(Object fragment, Activity host) {
            fragments.put(fragment, host);
        }

        synchronized void detach(Object fragment) {
            fragments.remove(fragment);
        }

        /** Each fragment's position among the fragments of its activity. */
        synchronized Index getIndex() {
            // Example: attaches of A to activity 1, B to activity 2 and C to activity 1 give A 0,
            // B 0 and C 1.
            Index index = new Index();
            // Counts how many fragments of each activity have been seen so far in the loop.
            Map<Activity, Integer> counts = new HashMap<Activity, Integer>();
            for (Map.Entry<Object, Activity> entry : fragments.entrySet()) {
                Integer count = counts.get(entry.getValue());
                index.positions.put(entry.getKey(), count == null ? 0 : count);
                counts.put(entry.getValue(), count == null ? 1 : count + 1);
            }
            return index;
        }
    }

    static class Index {
        final Map<Object, Integer> positions = new HashMap<Object, Integer>();

        /**
         * Null for a fragment that was not attached when the index was built.
         */
        Integer lookup(Object fragment) {
            return positions.get(fragment);
        }
    }
}
