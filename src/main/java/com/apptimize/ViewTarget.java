/*
 * Wraps a weakly held Android view as one node of a tracked tree, keeping its parent node, its
 * index among the parent's children, its own child nodes, a map of property overrides and the last
 * matched VersionTracker result. refresh matches this view's key and snapshot against the parent's
 * result, then applyResult stores it, refreshes children, fires binding events and schedules a
 * view listener. applyOverrides writes override values back onto the view while the applying flag
 * makes onMethodCalled ignore those writes. toJson describes geometry, properties with override
 * values and all children recursively. Freezing keeps node and index fixed and stops unforced tree
 * refreshes.
 */
package com.apptimize;

import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTarget implements TrackedNode {
  static final String[] strings = {
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode("")
  };
  static final String tag = ViewTarget.class.getSimpleName();
  /**
   * Parent node; its result is matched against in buildResult and its path prefixes getPathKeys.
   */
  private TrackableNode node;
  /**
   * Position of the view within the parent ViewGroup, used to build this node's ViewKey.
   */
  private Integer index;
  /**
   * Held weakly so the view can be collected; every method checks for null and falls back to an
   * empty result.
   */
  private final WeakReference<View> viewRef;
  final PropertyReader propertyReader;
  private final ComponentFactory factory;
  private final ActivityTracker scheduler;
  private final EventSink eventSink;
  private boolean frozen = false;
  private Integer lastVersion = null;
  /**
   * Replaced by each applied result and scanned by onStart and onStop.
   */
  private List<BaseJsonModel> rules = new ArrayList<>();
  /**
   * Values applyOverrides writes to the view and applyAttributes reports in JSON.
   */
  Map<OverrideKey<?, ?, ?>, Object> overrides;
  private List<TrackedNode> children;
  VersionTracker lastResult;

  // Strings are stored XOR-masked with a five-step rotating key
  private static String decode(String masked) {
    char[] chars = masked.toCharArray();
    // For example, the character at index 6 uses mask 57 because 6 % 5 is 1.
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 42;
          break;
        case 1:
          mask = 57;
          break;
        case 2:
          mask = 20;
          break;
        case 3:
          mask = 17;
          break;
        default:
          mask = 64;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  public ViewTarget(View view, TrackableNode node, Integer index, ComponentFactory factory) {
    this.viewRef = new WeakReference<View>(view);
    this.node = node;
    this.index = index;
    this.overrides = new HashMap<OverrideKey<?, ?, ?>, Object>();
    this.factory = factory;
    // Reader, activity tracker and sink come from the factory; children stay empty until rebuild
    // or refreshChildren runs.
    this.propertyReader = factory.getPropertyReader();
    this.scheduler = factory.getActivityTracker();
    this.eventSink = factory.getEventSink();
    children = new ArrayList<TrackedNode>();
    this.lastResult = VersionTracker.empty();
  }

  @Override
  public void rebuild() {
    // Refreshes before building the new child list, so the refresh reaches only the current
    // children.
    refresh();
    children = collectChildren();
  }

  @Override
  public void update(TrackableNode node, Integer index) {
    // A frozen node keeps its original parent and index but is still refreshed.
    if (!frozen) {
      this.node = node;
      this.index = index;
    }
    refresh();
  }

  @Override
  public void freeze() {
    this.frozen = true;
  }

  private VersionTracker buildResult() {
    View view = viewRef.get();
    if (view == null) {
      return VersionTracker.empty();
    }
    ViewKey viewKey = createKey(view);
    // The parent's result is narrowed to entries matching this view's key and a snapshot of its
    // properties with overrides.
    return node.getResult().matchingChildren(viewKey, new ViewSnapshot(propertyReader, view, overrides));
  }

  @Override
  public void refresh() {
    applyResult(buildResult());
  }

  private void applyResult(VersionTracker result) {
    // Skips all work while nothing matched before or now; a non-empty result turning empty still
    // runs, so old state gets replaced.
    if (lastResult.isEmpty() && result.isEmpty()) return;
    FileLogger.logEntry(
        strings[6]
            + index
            + strings[8]
            + lastResult
            .allBindings()
            .size(),
        viewRef.get());

    // Must be stored before the children refresh, since each child built by collectChildren has
    // this node as parent and reads getResult in its own buildResult.
    lastResult = result;

    for (TrackedNode child : children) {
      child.refresh();
    }

    for (Binding binding : lastResult.allBindings()) {
      FileLogger.logValue(strings[7], binding);

      if (binding.getEvent() != null) {
        eventSink.trigger(binding.getEvent());
      }
    }
    rules = lastResult.jsonModels();
    scheduleViewListener();
    lastVersion = result.firstVersion();
  }

  @Override
  public JSONObject toJson() throws JSONException {
    return buildJson();
  }

  /**
   * Indices are positions in the ViewGroup including untracked siblings, so with children A, B, C
   * and B rejected by shouldTrack, A gets index 0 and C gets 2.
   */
  protected List<TrackedNode> collectChildren() {
    List<TrackedNode> result = new ArrayList<TrackedNode>();
    View view = viewRef.get();
    if (view == null) {
      return result;
    }
    if (view instanceof ViewGroup) {
      ViewGroup viewGroup = (ViewGroup) view;
      final int childCount = viewGroup.getChildCount();
      for (int i = 0; i < childCount; i++) {
        if (factory.shouldTrack(viewGroup.getChildAt(i))) {
          result.add(factory.createNode(viewGroup.getChildAt(i), this, i));
        }
      }
    }
    return result;
  }

  @Override
  public void refreshChildren() {
    List<TrackedNode> oldChildren = this.children;
    this.children = collectChildren();

    Set<TrackableNode> visibleChildren = new HashSet<TrackableNode>();
    // Every descendant of the new child list goes into the set, and old children not found in it
    // have their overrides reapplied by refreshTree.
    collectNodes(visibleChildren);

    for (TrackedNode oldChild : oldChildren) {
      oldChild.refreshTree(false, visibleChildren);
    }
  }

  @Override
  public void collectNodes(Set<TrackableNode> result) {
    // Depth-first, each child before its subtree; this node itself is not added.
    for (TrackedNode child : children) {
      result.add(child);
      child.collectNodes(result);
    }
  }

  private JSONObject buildJson() throws JSONException {
    scheduler.checkRunning();
    View view = viewRef.get();
    if (view == null) {
      return new JSONObject();
    }
    JSONObject description = describeView(view);
    JSONArray attributes = propertyReader.readProperties(view);
    // Fills each attribute's effective value in place before the attributes are attached to the
    // description.
    applyAttributes(view, attributes);
    if (attributes.length() == 0) {
      ApptimizeLogger.verboseTagged(
          tag, strings[23] + view.getClass().getName());
    }
    JSONArray childResult = new JSONArray();
    for (TrackedNode child : children) {
      childResult.put(child.toJson());
    }
    description.put(strings[25], childResult);
    description.put(strings[24], attributes);
    return description;
  }

  private void applyAttributes(View view, JSONArray attributes) throws JSONException {
    for (int i = 0; i < attributes.length(); i++) {
      JSONObject attribute = attributes.getJSONObject(i);
      OverrideKey<?, ?, ?> key =
          propertyReader.findKey(view, attribute.getString(strings[3]));
      // containsKey rather than a null check, so an override mapped to null still wins; for
      // example, an override of 5 for an attribute holding 3 reports 5.
      Object value =
          overrides.containsKey(key) ? overrides.get(key) : attribute.get(strings[4]);
      attribute.put(strings[5], value);
    }
  }

  @Override
  public VersionTracker getResult() {
    return lastResult;
  }

  @Override
  public List<ViewKey> getPathKeys() {
    View view = viewRef.get();
    if (view == null) {
      return new ArrayList<ViewKey>();
    }
    // Appends this view's key to the list the parent returns; a collected view yields an empty
    // list rather than the parent's path.
    List<ViewKey> keys = node.getPathKeys();
    keys.add(createKey(view));
    return keys;
  }

  protected ViewKey createKey(View view) {
    return ViewFinder.find(view.getClass(), strings[19], index);
  }

  private JSONObject describeView(View view) throws JSONException {
    // The offset is added to the view's left and top so reported positions include it.
    Point offset = ViewGeometry.getOffset(view);
    JSONObject result = new JSONObject();

    result.put(strings[9], view.getLeft() + offset.x);
    result.put(strings[13], view.getClass().getName());
    result.put(strings[17], ViewKey.toJson(getPathKeys()));
    result.put(strings[12], describeActions(view));
    result.put(strings[15], describeChildren(view));
    result.put(strings[11], view.getWidth());
    result.put(strings[10], view.getTop() + offset.y);
    result.put(strings[14], view.getHeight());
    result.put(strings[16], ViewGeometry.getMetrics(view));
    // Tree info needs API 18 (JELLY_BEAN_MR2) or newer and applies only to ViewGroups.
    if (view instanceof ViewGroup
        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      result.put(strings[18], ViewTreeUtils.getTreeInfo((ViewGroup) view));
    }
    return result;
  }

  private JSONObject describeChildren(View view) throws JSONException {
    return new ChildJsonBuilder(this, view);
  }

  protected JSONArray describeActions(View view) {
    JSONArray actions = new JSONArray();

    if (view.isClickable()) {
      actions.put(strings[2]);
    }
    return actions;
  }

  @Override
  public void refreshTree(boolean force, Set<TrackableNode> visibleNodes) {
    // force only applies here; children always get false, so frozen descendants are skipped, and a
    // node in the visible set skips applyAll but still walks its children.
    if (!frozen || force) {
      if (!visibleNodes.contains(this)) {
        applyAll();
      }
      for (TrackedNode child : children) {
        child.refreshTree(false, visibleNodes);
      }
    }
  }

  // Apply all overrides to view
  void applyAll() {
    // An empty exclusion set means every override is applied.
    applyOverrides(Collections.<OverrideKey>emptySet());
  }

  // Apply overrides to view, except those for the given keys
  private void applyOverrides(Collection<OverrideKey> keys) {
    scheduler.checkRunning();
    View view = viewRef.get();
    if (view == null) {
      return;
    }
    // Saves and restores the flag so a nested call leaves an outer call's true value intact, and
    // the finally resets it even if a write throws.
    boolean wasApplying = applying;
    applying = true;
    try {
      if (!overrides.isEmpty()) {
        for (Map.Entry<OverrideKey<?, ?, ?>, Object> override : overrides
            .entrySet()) {
          OverrideKey key = override.getKey();
          if (keys.contains(key)) {
            continue;
          }
          boolean isSame = false;
          try {
            // If reading the current value fails, isSame stays false and the override is written
            // anyway; equal values are not rewritten.
            isSame =
                ValueComparisons.deepEquals(key.read(view), override.getValue());
          } catch (FetchException e) {
            ApptimizeLogger.warning(
                tag, strings[20] + key.getName(), e);
          } catch (JSONException e) {
            ApptimizeLogger.warning(
                tag, strings[21] + key.getName(), e);
          }
          if (!isSame) {
            key.write(view, override.getValue());
          }
        }
      }
    } finally {
      applying = wasApplying;
    }
  }

  boolean applying = false;
  /**
   * Keys currently being handled by onMethodCalled; a reentrant call for the same key returns at
   * once.
   */
  private Set<OverrideKey<?, ?, ?>> pending = new HashSet<OverrideKey<?, ?, ?>>();

  private void scheduleOverride(final OverrideKey<?, ?, ?> key) {
    // Overrides may only be scheduled from the main thread.
    if (!AppDeviceUtils.isMainThread()) {
      throw new IllegalStateException(strings[22]);
    }
    // Keys without an override value have nothing to restore.
    if (!overrides.containsKey(key)) {
      return;
    }
    final View view = viewRef.get();
    if (view == null) {
      return;
    }
    scheduler.runSafely(
        new ScheduleOverrideTask(this, key, view));
  }

  private void scheduleViewListener() {
    final View view = viewRef.get();
    if (view == null) {
      return;
    }
    scheduler.runOnViewThread(
        view, new ViewListenerTask(this, view));
  }

  @Override
  public void onMethodCalled(OverrideKey<?, ?, ?> key, Method method) {
    if (applying) return;
    // The finally removes the key even if scheduling or refresh throws, so later calls for it are
    // not blocked.
    if (pending.contains(key)) return;
    try {
      pending.add(key);
      if (BuildConfig.debugEnabled) {
        CallRecorder.record(key, method);
      }
      scheduleOverride(key);
      refresh();
    } finally {
      pending.remove(key);
    }
  }

  protected WeakReference<View> getViewRef() {
    return viewRef;
  }

  @Override
  public void onStart() {
    for (BaseJsonModel rule : rules) {
      // onStart fires the names of rules whose value equals strings[0]; onStop does the same for
      // strings[1].
      if (rule.getValue().equals(strings[0])) {
        eventSink.trigger(rule.getName());
      }
    }
  }

  @Override
  public void onStop() {
    for (BaseJsonModel rule : rules) {
      if (rule.getValue().equals(strings[1])) {
        eventSink.trigger(rule.getName());
      }
    }
  }
}
