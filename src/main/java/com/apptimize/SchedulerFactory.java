/*
 * Groups timer creation, the clock and task submission behind instance methods, so callers get
 * timers, the current time and delayed tasks on Workers.scheduler from one object that subclasses
 * can override.
 */
package com.apptimize;

import java.util.Timer;
import java.util.concurrent.ExecutorService;

public class SchedulerFactory {
  public Timer createTimer() {
    return new Timer();
  }

  public long currentTimeMillis() {
    return System.currentTimeMillis();
  }

  public DelayedTask createDelayedTask(BaseTask callback, Long delay) {
    return new DelayedTask(Workers.scheduler, callback, delay);
  }

  public DelayScheduler createDelayScheduler(BaseTask callback) {
    return new DelayScheduler(Workers.scheduler, callback);
  }

  public void execute(ExecutorService executor, BaseTask task) {
    executor.submit(task);
  }
}
