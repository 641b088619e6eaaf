/*
 * Keeps a list of versioned item stores keyed by view keys. apply increments a version counter,
 * routes each payload's items down its attachment path to a store, and then drops stores whose
 * updateVersion returns false. matching and matchingChildren build new trackers that hold only
 * stores whose key scores zero or higher against a view key. They add those scores into a weight
 * map level by level and sort the result with ScoreComparator. The binding accessors then flatten
 * the items of the held stores in list order.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VersionTracker {
  private List<VersionedItemStore> stores;
  /**
   * Null for trackers built through empty; trackers built by matching or childStores map each
   * store they hold to its accumulated score.
   */
  private Map<VersionedItemStore, Integer> weights;
  private int currentVersion;

  private VersionTracker(List<VersionedItemStore> stores, Map<VersionedItemStore, Integer> weights) {
    this.stores = stores;
    this.weights = weights;
    this.currentVersion = 0;
  }

  private VersionTracker(List<VersionedItemStore> stores) {
    this(stores, null);
  }

  public static VersionTracker empty() {
    return new VersionTracker(new ArrayList<VersionedItemStore>());
  }

  public boolean isEmpty() {
    return stores.isEmpty();
  }

  public Integer firstVersion() {
    if (isEmpty()) {
      return null;
    } else {
      // Version of the first store in list order, which after matching is the first in
      // ScoreComparator order.
      return VersionedItemStore.versionOf(stores.get(0));
    }
  }

  public List<Binding> allBindings() {
    List<Binding> result = new ArrayList<Binding>();
    for (VersionedItemStore child : stores) {
      result.addAll(VersionedItemStore.itemsOf(child));
    }

    return result;
  }

  private <T extends Binding> List<T> filter(Class<T> filterClass) {
    List<T> result = new ArrayList<T>();
    for (Binding binding : allBindings()) {
      if (filterClass.isInstance(binding)) {
        result.add(filterClass.cast(binding));
      }
    }

    return result;
  }

  public List<ImageResponse> imageResponses() {
    return filter(ImageResponse.class);
  }

  public List<BaseJsonModel> jsonModels() {
    return filter(BaseJsonModel.class);
  }

  /**
   * Finds the store whose key equals path[index] and hands it the rest of the path from index + 1;
   * if none matches, a new store is built from the remaining subpath. For path [A, B] at index 0
   * with no A store, a store keyed A gets [B]. index must be less than path.size().
   */
  final void distributeItems(List<ViewKey> path, List<Binding> items, int index, int version) {
    ViewKey componentName = path.get(index);
    for (VersionedItemStore store : stores) {
      if (VersionedItemStore.keyOf(store).equals(componentName)) {
        store.distribute(path, items, index + 1, version);
        return;
      }
    }

    //Not found: create new store.
    stores.add(VersionedItemStore.create(path.subList(index + 1, path.size()), items, componentName, version));
  }

  private void distributeItems(List<ViewKey> path, List<Binding> items, int version) {
    distributeItems(path, items, 0, version);
  }

  boolean updateVersions(int version) {
    boolean hasChanges = false;
    List<VersionedItemStore> activeStores = new ArrayList<VersionedItemStore>();

    // Stores whose updateVersion returns false are dropped; a new list replaces the old one, so
    // the loop never edits the list it is iterating.
    for (VersionedItemStore child : stores) {
      if (child.updateVersion(version)) {
        activeStores.add(child);
        hasChanges = true;
      }
    }

    stores = activeStores;
    return hasChanges;
  }

  public void apply(List<SessionPayload> payloads) {
    // Incremented before distribution so every payload in this call gets the same new version,
    // which is then passed to updateVersions.
    currentVersion++;

    for (SessionPayload payload : payloads) {
      distributeItems(payload.attachments, payload.items, currentVersion);
    }

    updateVersions(currentVersion);
  }

  public VersionTracker matching(ViewKey key, ValueResolver valueResolver) {
    List<VersionedItemStore> matchedStores = new ArrayList<VersionedItemStore>();

    Map<VersionedItemStore, Integer> newWeights = new HashMap<VersionedItemStore, Integer>();
    if (!stores.isEmpty()) {
      for (VersionedItemStore store : stores) {

        int baseWeight = 0;
        if (weights != null) {
          // Unboxing needs a weight for every store. This holds for trackers built by matching or
          // childStores, since both put an entry for each store they keep.
          baseWeight = weights.get(store);
        }

        int score = VersionedItemStore.keyOf(store).matchScore(key, valueResolver);
        // A negative score means no match; a store with base weight 2 and score 3 carries weight 5
        // to the next level.
        if (score >= 0) {
          matchedStores.add(store);
          newWeights.put(store, baseWeight + score);
        }
      }

      Collections.sort(matchedStores, new ScoreComparator(this, newWeights));
    }

    return new VersionTracker(matchedStores, newWeights);
  }

  // Collects the children of every store, each carrying its parent's weight.
  private VersionTracker childStores() {
    List<VersionedItemStore> matchedStores = new ArrayList<VersionedItemStore>();

    Map<VersionedItemStore, Integer> newWeights = new HashMap<VersionedItemStore, Integer>();
    if (!stores.isEmpty()) {
      for (VersionedItemStore store : stores) {
        for (VersionedItemStore child : VersionedItemStore.childrenOf(store).stores) {
          matchedStores.add(child);
          // Each child inherits its parent's weight, so a later call to matching adds the child's
          // own score on top of it.
          newWeights.put(child, weights == null ? 0 : weights.get(store));
        }
      }
    }

    return new VersionTracker(matchedStores, newWeights);
  }

  public VersionTracker matchingChildren(ViewKey key, ValueResolver valueResolver) {
    return childStores().matching(key, valueResolver);
  }
  public static int loopBreakFlag = 0;
}
