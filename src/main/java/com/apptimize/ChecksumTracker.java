/*
 * Records timestamped id sets and start/end windows in a TimestampStore, and reports each accepted
 * entry with a checksum of the whole store through a reporter bound to the host's tracker. The
 * constructor gives an EventCache a change listener that holds this object and binds recordSet and
 * recordWindow by name so the reporter can call them reflectively. Store access goes through
 * synchronized methods, and stop and pushChecksum first call the host tracker's checkThread.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;
import java.util.zip.Adler32;

public class ChecksumTracker implements ImageSource {
  private static final String[] strings = {
      decode(""), decode(""), decode(""), decode(""), decode("")
  };
  static final String tag = ChecksumTracker.class.getSimpleName();
  TimestampStore timestamps = new TimestampStore();
  private Environment host;

  private EventCache tracker;
  private TracedInvoker reporter;

  // Strings are stored XOR-masked with a five-step rotating key
  private static String decode(String masked) {
    char[] chars = masked.toCharArray();
    // For example, the character at index 7 uses mask 95 because 7 % 5 is 2, and applying the same
    // mask again restores it.
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 66;
          break;
        case 1:
          mask = 37;
          break;
        case 2:
          mask = 95;
          break;
        case 3:
          mask = 75;
          break;
        default:
          mask = 36;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  public ChecksumTracker(ConfigSource configSource, Environment host) {
    this.host = host;
    tracker = new EventCache(this, configSource, host);
    tracker.addListener(EventCache.CHANGED, new RecordListener(this));

    try {
      // getDeclaredMethod is needed because both targets are private, and the parameter types must
      // match exactly, primitive long rather than Long, or the lookup throws.
      reporter = new MethodBinder(this)
          .addMethod(strings[4], ChecksumTracker.class.getDeclaredMethod("recordSet", Set.class, long.class))
          .addMethod(strings[3], ChecksumTracker.class.getDeclaredMethod("recordWindow", long.class, long.class, long.class))
          .createBinding(host.getTracker());
    } catch (NoSuchMethodException e) {
      ApptimizeLogger.error(tag, strings[2], e);
    }
    // Starting last means the cache runs only after its listener and the reporter binding exist.
    start();
  }

  @Override
  public synchronized long getChecksum() {
    // Both store views are hashed separately and fed in a fixed order, timestamps before windows,
    // so the result depends on that order; synchronization keeps both views from one state.
    Adler32 checksum = new Adler32();
    CodecUtil.updateWithLong(
        checksum, CodecUtil.adler32Of(timestamps.getTimestamps()));
    CodecUtil.updateWithLong(
        checksum, CodecUtil.adler32Of(timestamps.getWindows()));
    return checksum.getValue();
  }

  @Override
  public void stop() {
    host.getTracker().checkThread();
    tracker.stop();
  }

  @Override
  public void pushChecksum() {
    host.getTracker().checkThread();
    reporter.startTrace(getChecksum());
  }

  @Override
  public synchronized void start() {
    tracker.start();
  }

  @Override
  public void runPending() {
    tracker.schedule(50L);
  }

  protected synchronized void recordEvent(ExperimentState experimentState) {
    recordSet(
        experimentState == null ? null : experimentState.getIds(),
        System.currentTimeMillis());
  }

  private synchronized void recordSet(Set<Long> addressSet, long timestamp) {
    // Only an addition the store accepts is reported, and the checksum is taken after it so it
    // includes the new entry.
    if (timestamps.add(addressSet, timestamp)) {
      reporter.recordEvent(strings[1], getChecksum(), addressSet, timestamp);
    }
  }

  protected synchronized boolean recordRange(long startTime, long endTime) {
    return recordWindow(startTime, endTime, System.currentTimeMillis());
  }

  private synchronized boolean recordWindow(long startTime, long endTime, long timestamp) {
    boolean result = timestamps.addWindow(startTime, endTime, timestamp);
    if (result) {
      reporter.recordEvent(strings[0], getChecksum(), startTime, endTime, timestamp);
    }
    return result;
  }

  protected synchronized boolean isKnown(long timestamp) {
    return timestamps.contains(timestamp);
  }

  protected synchronized Map<Long, Long> getTimestamps() {
    return timestamps.getTimestamps();
  }
}
