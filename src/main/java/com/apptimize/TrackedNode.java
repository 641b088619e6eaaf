package com.apptimize;

import java.lang.reflect.Method;

public interface TrackedNode extends TrackableNode {
  void start();
  void stop();
  void attach(TrackableNode child, Integer position);
  void pause();
  <S, T, V> void register(OverrideKey<S, T, V> overrideKey, Method superMethod);
  void resume();
  void reset();
  void clear();
}
