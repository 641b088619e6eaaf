/*
 * Writes a per-thread nested trace of method calls, instances, values, results and actions to a
 * log file in the app's files directory, and does any of this only when DebugFlags.tracingEnabled
 * is set. Each trace call pushes a frame onto the calling thread's TimedSample stack through
 * pushEntry and pushFrame, and traceEnd pops it and writes one line with its depth, start offset
 * and duration. Frames deeper than maxDepth are written at once, with duration -1. Writes are
 * serialized on the writer, and each write posts a delayed flush to the main looper unless one is
 * already pending. Any exception inside a trace call goes to handleError, which sets the static
 * disabled flag so that every later trace call returns early.
 */
package com.apptimize;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EventTracer {

    /**
     * Constants looked up by index: log messages, the log file name, the charset name, separators
     * between output fields, the reflective method name used by describeObject and its fallback
     * text.
     */
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
    };
    static final String TAG = EventTracer.class.getSimpleName();
    public static int counter = 0;
    /**
     * Number of frames stored per thread; a push at this depth or deeper is written immediately
     * instead of waiting for traceEnd.
     */
    static int maxDepth = 4;
    static int maxEntries = 50;
    private static EventTracer instance = null;
    /**
     * Keyed by thread id; created only when tracing is enabled, and currentThreadState locks on it
     * while looking up or adding a thread's state.
     */
    private ThreadStateMap threadStates;
    /**
     * Static, so once handleError sets it, every trace method on any instance returns early.
     */
    private static boolean disabled = false;
    /**
     * Base for the microsecond offsets written on every line.
     */
    private long startNanos;
    OutputStreamWriter writer;
    /**
     * Set by scheduleFlush after posting a FlushTask, so further writes do not post another flush
     * while it stays true.
     */
    boolean flushScheduled;
    /**
     * Bound to the main looper, so the delayed flushes run on the main thread whichever thread
     * wrote the line.
     */
    private Handler handler;


    private Map<Method,String> methodNames; // Map of method objects to descriptions
    /**
     * A cached 1L means the method is traced and 0L means its name matched an excluded name;
     * isTraceable fills it the first time it sees each method.
     */
    private Map<Method,Long> methodFlags; // Map of methods to whether they should be logged
    /**
     * Per-class cache for callerLocation; it stays null when tracing is disabled, which makes
     * callerLocation return at once.
     */
    private static final ConcurrentHashMap<Class<?>, String> classNames;

    /**
     * Method names that isTraceable never traces; the first is taken from HookManager.label.
     */
    private static String excludedNameA = HookManager.label;
    private static String excludedNameB = decode("");
    private static String excludedNameC = decode("");
    private static String excludedNameD = decode("");
    /**
     * Category labels chosen in writeEntry: METHOD uses labelMethod, INSTANCE labelObjectEvent,
     * VALUE labelCallEvent, RESULT labelOtherEvent and ACTION labelValueEvent.
     */
    private static String labelMethod = decode("");
    private static String labelObjectEvent = decode("");
    private static String labelCallEvent = decode("");
    private static String labelOtherEvent = decode("");
    private static String labelValueEvent = decode("");
    /**
     * Set by getInstance; logMessage writes only through this reference and does nothing while it
     * is null.
     */
    public static EventTracer current;

    // XOR-decodes an obfuscated string constant
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles with period five, so indices 0, 5, 10 use the first key, indices 1,
            // 6, 11 the second, and so on; XOR with the same key twice gives back the original
            // character.
            switch (i % 5) {
                case 0:
                    key = 28;
                    break;
                case 1:
                    key = 120;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 100;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one String instance.
        return new String(chars).intern();
    }

    /**
     * Creates the tracer on the first call and returns that same one afterwards, so the context
     * only matters on the first call.
     */
    public static EventTracer getInstance(Context context) {
        if (current == null) {
            current = new EventTracer(context);
        }
        return current;
    }


    private EventTracer(Context context)
    {
        // Initialize member variables
        threadStates = DebugFlags.tracingEnabled ? new ThreadStateMap(this) : null;
        // These maps are built only when tracing is enabled; the methods that use them run only
        // behind a DebugFlags check, or, for writeLine, only when the writer exists.
        methodNames = DebugFlags.tracingEnabled ? new HashMap() : null;
        methodFlags = DebugFlags.tracingEnabled ? new HashMap() : null;
        writer = null;
        flushScheduled = false;
        handler = new Handler(Looper.getMainLooper());
        startNanos = System.nanoTime();

        // Initialize output stream
        if (DebugFlags.tracingEnabled) {
            try {
                ApptimizeLogger.infoLocal(TAG, STRINGS[13] + context.getFilesDir().getAbsolutePath());
                File logFile = new File(context.getFilesDir().getAbsolutePath(), STRINGS[12]);
                // Deleting first means the append-mode stream starts from an empty file each time
                // a tracer is constructed.
                logFile.delete();
                // the charset name is blank in the string table: the platform default then
                writer = STRINGS[9].isEmpty() ? new OutputStreamWriter(new FileOutputStream(logFile, true))
                        : new OutputStreamWriter(new FileOutputStream(logFile, true), STRINGS[9]);
                System.out.println(STRINGS[11] + writer + STRINGS[14] + logFile);
            } catch (Exception error) {
                // On failure the writer stays null, so writeLine and writeEntry write nothing
                // while trace calls still keep their frame counts.
                ApptimizeLogger.errorLocal(TAG, STRINGS[10], error);
            }
        }
    }


    /**
     * The arguments count is not read; the description comes from the cached Method.toString in
     * methodDescription.
     */
    public void traceMethod(Method method, int arguments) {
        try {
            if (!DebugFlags.tracingEnabled || disabled || method == null) {
                return;
            }
            if (!isTraceable(method)) {
                return;
            }
            pushEntry(TraceCategory.METHOD, methodDescription(method));
        } catch (Exception error) {
            handleError(error);
        }
    }


    /**
     * Like the other trace calls, the frame pushed here stays open until a traceEnd on the same
     * thread closes it.
     */
    public void traceInstance(Object instance) {
        try {
            if (!DebugFlags.tracingEnabled || disabled) {
                return;
            }
            pushEntry(TraceCategory.INSTANCE, describeObject(instance));
        } catch (Exception error) {
            handleError(error);
        }
    }


    public void traceValue(Object value) {
        try {
            if (!DebugFlags.tracingEnabled || disabled) {
                return;
            }
            pushEntry(TraceCategory.VALUE, describeObject(value));
        } catch (Exception error) {
            handleError(error);
        }

    }

    public void traceResult(Object object) {
        try {
            if (!DebugFlags.tracingEnabled || disabled) {
                return;
            }
            pushEntry(TraceCategory.RESULT, describeObject(object));
        } catch (Exception error) {
            handleError(error);
        }
    }

    /**
     * The pushed description comes from ActivityListener.getTag through describeObject.
     */
    public void traceAction(ActivityListener event) {
        try {
            if (!DebugFlags.tracingEnabled || disabled) {
                return;
            }
            pushEntry(TraceCategory.ACTION, describeObject(event));
        } catch (Exception error) {
            handleError(error);
        }
    }

    public static void logMessage(String message) {
        if (EventTracer.current != null) {
            EventTracer.current.writeLine(message);
        }
    }

    /**
     * The line holds the thread name, its timestamp, its current depth and the microseconds since
     * startNanos; for example 2,500,000 ns after construction the offset written is 2500.
     */
    private void writeLine(String line) {
        if (writer != null) {
            TimedSample state = currentThreadState();
            synchronized (writer) {
                try {
                    writer.write(state.name + ""
                            + state.timestamp + ""
                            + state.countA + " "
                            + (System.nanoTime() - startNanos) / 1000 + STRINGS[3]
                            + line + "\n");
                    scheduleFlush();
                } catch (Exception exception) {
                    ApptimizeLogger.errorTagged(TAG, STRINGS[4], exception);
                }
            }
        }
    }


    // Entry points for pushing events onto the trace stack


    private void pushEntry(TraceCategory event, String description)
    {
        // Get the current execution state for the thread
        TimedSample state = currentThreadState();

        // While tracing is suppressed on this thread, count nested entries instead of pushing them
        if (state.countB > 0) {
            // Counting each suppressed push lets traceEnd undo exactly as many, so pushes and ends
            // stay paired while suppression lasts.
            state.countB = state.countB + 1;
            return;
        }

        // Push the entry
        pushFrame(state, event, description, System.nanoTime());
    }


    public void traceEnd() {
        try {
            if (!DebugFlags.tracingEnabled || disabled) return;

            // Get the current thread state
            TimedSample state = currentThreadState();

            // While tracing is suppressed on this thread, decrement the suppressed count
            // and return without removing an entry from the stack.
            if (state.countB > 0) {
                state.countB = state.countB - 1;
                return;
            }

            // Bounds check and decrement
            if (state.countA <= 0) return;
            state.countA = state.countA - 1;
            // After the decrement countA indexes the frame being closed; levels at or beyond
            // maxDepth were written at push time, so nothing is stored for them. With maxDepth 4
            // and five pushes, the first traceEnd leaves 4 and returns, and the next leaves 3 and
            // writes samples[3].
            if (state.countA >= maxDepth) return;

            // Finalize statistics.
            long startTime = state.samples[state.countA].startTime;
            long now = System.nanoTime();
            // Nanoseconds; writeEntry divides it by 1000 for output.
            long duration = now - state.samples[state.countA].startTime;


            // The frame's start time goes into writeEntry's endTime slot, so the offset written is
            // when the frame began.
            writeEntry(state.name, state.timestamp,
                state.samples[state.countA].eventType, state.samples[state.countA].description,
                state.countA, startTime, duration);
        } catch (Exception error) {
            handleError(error);
        }
    }


    private void pushFrame(TimedSample state, TraceCategory event, String description, long startTime)
    {
        // Store the entry if it is within the depth limit:
        if (state.countA < maxDepth) {
            // Put sample into place
            if (state.samples[state.countA] == null) {
                // Entries are allocated lazily, one per level, and reused by every later push at
                // that level.
                state.samples[state.countA] = new TraceEntry(this);
            }
            state.samples[state.countA].eventType = event;
            state.samples[state.countA].description = description;
            state.samples[state.countA].startTime = startTime;
        } else {
            // Entry is too deep, trace as single event.
            writeEntry(
                    state.name,
                    state.timestamp,
                    event,
                    description,
                    state.countA,
                    System.nanoTime(),
                    -1);
        }

        // Push new execution level
        state.countA = state.countA + 1;
    }


    /**
     * Returns the calling thread's state, creating it with the thread's name on first use; the
     * returned object is then used without the map lock.
     */
    private TimedSample currentThreadState() {
        Long threadId = Thread.currentThread().getId();
        TimedSample state = null;
        synchronized (threadStates) {
            state = threadStates.get(threadId);
            if (state == null) {
                state = new TimedSample(this, threadId, Thread.currentThread().getName());
                threadStates.put(threadId, state);
            }
        }
        return state;

    }


    /**
     * Caches Method.toString per method, so the string is built once per method.
     */
    private String methodDescription(Method imp) {
        String description = null;
        synchronized (methodNames) {
            description = methodNames.get(imp);
            if (description == null) {
                description = imp.toString();
                methodNames.put(imp, description);
            }
        }
        return description;
    }


    /**
     * Any exception falls back to STRINGS[19]; a null object, for example, fails every instanceof
     * test and throws on getClass, and a reflective result that is not a String fails the cast.
     */
    private String describeObject(Object object) {
        String description = STRINGS[19];
        try {
            if (object instanceof BaseTask) {
                description = ((BaseTask)object).getName();
            } else if (object instanceof Describable) {
                description = ((Describable)object).describe();
            } else if (object instanceof ActivityListener) {
                description = ((ActivityListener)object).getTag();
            } else {
                // Other objects are described by reflectively calling a public no-argument method
                // whose name is STRINGS[18].
                description = (String) object.getClass().getMethod(STRINGS[18]).invoke(object);
            }
        } catch (Exception error) {}
        return description;
    }


    /**
     * Checks the method's name against the four excluded names once and caches the answer in
     * methodFlags.
     */
    private boolean isTraceable(Method method) {
        Long isTraced = null;
        synchronized (methodFlags) {
            isTraced = methodFlags.get(method);
            if (isTraced == null) {
                String description = method.getName();
                if (ValueComparisons.equalsNullSafe(excludedNameA, description)
                        || ValueComparisons.equalsNullSafe(excludedNameB, description)
                        || ValueComparisons.equalsNullSafe(excludedNameC, description)
                        || ValueComparisons.equalsNullSafe(excludedNameD, description)) {
                    isTraced = Long.valueOf(0L);
                } else {
                    isTraced = Long.valueOf(1L);
                }
                methodFlags.put(method, isTraced);
            }
        }
        return (isTraced == 1L);
    }


    private void writeEntry(String thread, long startTime, TraceCategory category, String description, int level, long endTime, long duration)
    {
        if (writer != null) {
            synchronized (writer) {
                try {
                    // Label used for a category none of the branches below matches.
                    String categoryName = STRINGS[6];
                    if (category == TraceCategory.METHOD) {
                        categoryName = labelMethod;
                    } else if (category == TraceCategory.INSTANCE) {
                        categoryName = labelObjectEvent;
                    } else if (category == TraceCategory.VALUE) {
                        categoryName = labelCallEvent;
                    } else if (category == TraceCategory.RESULT) {
                        categoryName = labelOtherEvent;
                    } else if (category == TraceCategory.ACTION) {
                        categoryName = labelValueEvent;
                    }

                    // Fields are thread name, timestamp, level, microseconds from startNanos to
                    // endTime, duration in microseconds, then label and description.
                    writer.write(thread + ""
                            + startTime + ""
                            + level + " "
                            + (endTime - startNanos) / 1000 + STRINGS[7]
                            + duration / 1000 + STRINGS[8]
                            + categoryName + " " + description + "\n");
                    // Both callers hold the writer lock here, so the check and set of
                    // flushScheduled happen under that lock.
                    scheduleFlush();
                } catch (Exception error) {
                    ApptimizeLogger.errorTagged(TAG, STRINGS[5], error);
                }
            }
        }
    }

    private void scheduleFlush()
    {
        if (!flushScheduled) {
            // Delaying five seconds lets many lines be written before one flush.
            handler.postDelayed(new FlushTask(this), 5000);
            flushScheduled = true;
        }
    }

    private void handleError(Exception error)
    {
        // Tracing stops for the rest of the process after the first error.
        disabled = true;
        try {
            if (writer != null) {
                synchronized(writer) {
                    try {
                        writer.write(STRINGS[16] + error.getMessage() + " " + ApptimizeLogger.stackTraceToString(error) + "\n");
                        // Flushed at once so the error reaches the file even if no later flush
                        // runs.
                        writer.flush();
                    } catch (Exception exception) {
                        ApptimizeLogger.errorTagged(TAG, STRINGS[17], exception);
                    }
                }
            }
            ApptimizeLogger.errorTagged(TAG, STRINGS[15], error);
        } catch (Exception exception) {}
    }


    /**
     * Returns a caller location for the object's class, cached per class: it finds the first stack
     * frame whose file name equals STRINGS[1], takes the frame two below it as file and line, then
     * prefixes the class and method of the next later frame from that same file whose class name
     * passes hasNumericSegment. If no frame matches, the default STRINGS[2] is cached.
     */
    public static String callerLocation(Object object) {
        if (classNames == null) return ("");
        String result = classNames.get(object.getClass());
        if (result == null) {
            try {
                result = STRINGS[2];
                StackTraceElement[] trace = Thread.currentThread().getStackTrace();
                for (int i = 0; i < trace.length; i++) {
                    // A frame with no file name throws here, and the catch returns STRINGS[0]
                    // without caching it.
                    if (!trace[i].getFileName().equals(STRINGS[1])) continue;
                    if (i + 2 < trace.length) {
                        result = trace[i + 2].getFileName() + "" + trace[i + 2].getLineNumber();
                        // Prefix with the first matching caller from the same source file
                        String sourceFile = trace[i + 2].getFileName();
                        // Searches only frames further from the top than the caller frame found
                        // above.
                        for (int j = i + 3; j < trace.length; j++) {
                            if (ValueComparisons.equalsNullSafe(sourceFile, trace[j].getFileName())) {
                                String className = trace[j].getClassName();
                                if (className != null && !hasNumericSegment(className)) {
                                    int index = className.lastIndexOf("");
                                    if (index != -1) {
                                        className = className.substring(index + 1);
                                    }

                                    result = className + ""
                                            + trace[j].getMethodName() + ""
                                            + result;
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                classNames.put(object.getClass(), result);
                return (result);
            } catch (Exception error) {
                result = STRINGS[0];
            }
        }
        return (result);
    }

    /**
     * Steps through the positions that indexOf finds from start, returning true once the character
     * after a position is a digit, and false when no position is found or the position is the last
     * character.
     */
    private static boolean hasNumericSegment(String name) {
        int start = 0;
        while (start < name.length()) {
            int index = name.indexOf("", start);
            if (index < 0 || index == name.length() - 1) return (false);
            if (name.charAt(index + 1) >= '0' && name.charAt(index + 1) <= '9') {
                return (true);
            }
            start = index + 1;
        }
        return (false);
    }


    static
    {
        // Created here only when tracing is enabled; otherwise callerLocation sees null and
        // returns before touching the stack.
        classNames = DebugFlags.tracingEnabled ? new ConcurrentHashMap() : null;
    }
}
