/*
 * Node contract that adds lifecycle, update and refresh hooks to TrackableNode, including a notice
 * when an overridden method is called.
 */
package com.apptimize;

import java.lang.reflect.Method;

public interface TrackedNode extends TrackableNode {
  void onStart();
  void onStop();
  void update(TrackableNode child, Integer position);
  void freeze();
  void onMethodCalled(OverrideKey<?, ?, ?> overrideKey, Method superMethod);
  void refresh();
  void rebuild();
  void refreshChildren();
}
