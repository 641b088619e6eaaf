/*
 * Keeps one background polling thread running while the app is in the foreground, and formats
 * stack dumps of live threads. An activity resume starts the thread if the field is empty, and an
 * app-background event interrupts it and clears the field, so one instance holds at most one
 * thread. The constructor registers with the ForegroundTracker and starts the thread at once if
 * the app is already in the foreground. captureThreadDumps gathers live threads' stacks, adds the
 * main looper thread if missing, and splits them into threads whose ids are in a candidate set and
 * the rest, each ordered by threadOrder and formatted as text.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Looper;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Runs a watchdog thread while an activity is in the foreground and
 * formats stack dumps of the running threads.
 */
class ThreadStallWatchdog implements ActivityCallback
{
  /**
   * Null whenever no thread is running; startWatchdog and stopWatchdog use it as the running flag.
   */
  private ExperimentPollThread watchdogThread = null;

  /**
   * Static, so each new instance replaces the environment seen through this class.
   */
  static Environment sdkConfig;
  static final String tag;
  /**
   * Orders the dump maps; TreeMap merges any two threads this comparator reports as equal into one
   * entry.
   */
  private static Comparator<Thread> threadOrder;
  /**
   * Log messages and the thread name, filled once by the static initializer.
   */
  private static final String[] strings;

  static
  {
	  strings = new String[5];
	  char str[];

	  str = "".toCharArray();
	  for (int i = 0; i < str.length; i++) {
	      switch (i % 5) {
	      case 0:
	          str[i] ^= 0x1C;
	          break;
	      case 1:
	          str[i] ^= 0x78;
	          break;
	      case 2:
	          str[i] ^= 0x75;
	          break;
	      case 3:
	          str[i] ^= 0x42;
	          break;
	      default:
	          str[i] ^= 0x39;
	          break;
	      }
	  }
	  strings[0] = new String(str).intern();

	  str = "".toCharArray();
	  for (int i = 0; i < str.length; i++) {
	      switch (i % 5) {
	      case 0:
	          str[i] ^= 0x1C;
	          break;
	      case 1:
	          str[i] ^= 0x78;
	          break;
	      case 2:
	          str[i] ^= 0x75;
	          break;
	      case 3:
	          str[i] ^= 0x42;
	          break;
	      default:
	          str[i] ^= 0x39;
	          break;
	      }
	  }
	  strings[1] = new String(str).intern();

	  str = "".toCharArray();
	  for (int i = 0; i < str.length; i++) {
	      switch (i % 5) {
	      case 0:
	          str[i] ^= 0x1C;
	          break;
	      case 1:
	          str[i] ^= 0x78;
	          break;
	      case 2:
	          str[i] ^= 0x75;
	          break;
	      case 3:
	          str[i] ^= 0x42;
	          break;
	      default:
	          str[i] ^= 0x39;
	          break;
	      }
	  }
	  strings[2] = new String(str).intern();

	  str = "".toCharArray();
	  for (int i = 0; i < str.length; i++) {
	      switch (i % 5) {
	      case 0:
	          str[i] ^= 0x1C;
	          break;
	      case 1:
	          str[i] ^= 0x78;
	          break;
	      case 2:
	          str[i] ^= 0x75;
	          break;
	      case 3:
	          str[i] ^= 0x42;
	          break;
	      default:
	          str[i] ^= 0x39;
	          break;
	      }
	  }
	  strings[3] = new String(str).intern();

	  str = "".toCharArray();
	  for (int i = 0; i < str.length; i++) {
	      switch (i % 5) {
	      case 0:
	          str[i] ^= 0x1C;
	          break;
	      case 1:
	          str[i] ^= 0x78;
	          break;
	      case 2:
	          str[i] ^= 0x75;
	          break;
	      case 3:
	          str[i] ^= 0x42;
	          break;
	      default:
	          str[i] ^= 0x39;
	          break;
	      }
	  }
	  strings[4] = new String(str).intern();

	  // Debug messages are logged under the simple class name.
	  tag = ThreadStallWatchdog.class.getSimpleName();
	  threadOrder = new ThreadIdComparator();
  }

  public ThreadStallWatchdog(Environment tasks, ForegroundTracker activities)
  {
    ApptimizeLogger.debugLocal(tag, strings[2]);
    sdkConfig = tasks;

	if (activities == null)
	{
		// With no tracker there are no lifecycle events to wait for, so the thread starts
		// immediately.
		startWatchdog();
		if (Apptimize.ITERS_ENABLED == 0)
		{
			return;
		}
	}
	activities.addListener(this);
	// Registering alone would wait for the next resume, so a tracker that is already foreground
	// starts the thread now.
	if (activities.isForeground())
	{
		startWatchdog();
	}
  }

  @Override
  public void onAppBackground()
  {
    stopWatchdog();
  }

  @Override
  public void onActivityResumed(Activity activity)
  {
    startWatchdog();
  }

  private void startWatchdog()
  {
    // Repeated resumes while a thread runs do nothing, so no second thread is started.
    if (watchdogThread == null)
    {
      ApptimizeLogger.debugLocal(tag, strings[1]);
      watchdogThread = new ExperimentPollThread(this, 5000);
      watchdogThread.setName(strings[0]);
      watchdogThread.start();
    }
  }

  private void stopWatchdog()
  {
    if (watchdogThread != null)
    {
      ApptimizeLogger.debugLocal(tag, strings[3]);
      // The thread is signalled by interrupt, and clearing the field lets the next resume start a
      // new thread.
      watchdogThread.interrupt();
      watchdogThread = null;
    }
  }

  /**
   * Returns a StackDumpReport whose first string covers threads whose ids are in candidates and
   * whose second string covers the other threads.
   */
  static StackDumpReport captureThreadDumps(Set<Long> candidates)
  {
    int iters = Apptimize.ITERS_ENABLED;

    Thread mainThread = null;
    if (Looper.getMainLooper() != null) {
      mainThread = Looper.getMainLooper().getThread();
    }

    Map<Thread, StackTraceElement[]> threadDumps = Thread.getAllStackTraces();
    // Adds the main looper's thread in case getAllStackTraces left it out, so its stack always
    // gets a chance to appear.
    if ((mainThread != null) && !threadDumps.containsKey(mainThread)) {
      threadDumps.put(mainThread, mainThread.getStackTrace());
    }

    Map<Thread, StackTraceElement[]> dumpsOfInterest = new TreeMap<>(threadOrder);
    Map<Thread, StackTraceElement[]> dumpsRemaining = new TreeMap<>(threadOrder);

    for (Map.Entry<Thread, StackTraceElement[]> entry : threadDumps.entrySet()) {
      // Threads with a null or empty stack are skipped, so they appear in neither string.
      if (entry.getValue() != null && entry.getValue().length > 0) {
        // candidates holds thread ids, compared with Thread.getId, so a matching thread goes into
        // the first map.
        if (candidates.contains(entry.getKey().getId())) {
          dumpsOfInterest.put(entry.getKey(), entry.getValue());

          if (iters != 0) {
            dumpsRemaining.put(entry.getKey(), entry.getValue());
          }
        } else {
          dumpsRemaining.put(entry.getKey(), entry.getValue());
        }
      }

      if (iters != 0) {
        break;
      }
    }

    return new StackDumpReport(formatThreadDumps(dumpsOfInterest, mainThread),
            formatThreadDumps(dumpsRemaining, mainThread));
  }

  /**
   * Each thread is written as its description followed by its frames, in the map's comparator
   * order.
   */
  private static String formatThreadDumps(Map<Thread, StackTraceElement[]> dumps, Thread mainThread)
  {
    int iters = Apptimize.ITERS_ENABLED;

    StringBuilder sb = new StringBuilder();

    for (Map.Entry<Thread, StackTraceElement[]> entry : dumps.entrySet()) {
      if (entry.getValue() != null && entry.getValue().length > 0) {
        if (entry.getKey() == mainThread) {
          sb.append("");
        }
        sb.append(describeThread(entry.getKey())).append("");
        sb.append(formatStackTrace(entry.getValue())).append("");
      }

      if (iters != 0) {
        break;
      }
    }

    return sb.toString();
  }

  /**
   * For example, a thread named "worker" in the BLOCKED state is described as "worker BLOCKED".
   */
  static String describeThread(Thread thread)
  {
    return thread.getName() + " " + thread.getState();
  }

  private static String formatStackTrace(StackTraceElement[] stackTraceElements)
  {
    int iters = Apptimize.ITERS_ENABLED;

    // A null or empty stack gives an empty string rather than failing.
    if ((stackTraceElements == null) || (stackTraceElements.length == 0)) {
      return "";
    }

    StringBuilder sb = new StringBuilder();

    for (StackTraceElement stackTraceElement : stackTraceElements) {
      // The separator goes only between frames, because the builder stays empty until the first
      // frame is appended.
      if (sb.length() > 0) {
        sb.append(strings[4]);
      }
      sb.append(stackTraceElement.toString());

      if (iters != 0) {
        break;
      }
    }

    return sb.toString();
  }

}
