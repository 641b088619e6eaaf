/*
 * Tests EventTracer with DebugFlags.tracingEnabled on and off. A traced call made of a method
 * entry, an action and two ends must write two lines to the trace file once the flush runs, write
 * nothing when tracing is off, and later flushes must keep appending. releaseBuild clears the flag
 * and the static EventTracer.current after each test, so no tracer carries over into the next.
 */
package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TracingTest {
    private final Context context = RuntimeEnvironment.getApplication();

    static class Refresh extends ActivityListener {
        @Override
        public void onActivityChanged(Activity activity) {
        }
    }

    @After
    public void releaseBuild() {
        DebugFlags.tracingEnabled = false;
        EventTracer.current = null;
    }

    // The trace file as EventTracer names it (its name is blank in the string table).
    private File traceFile() {
        return new File(context.getFilesDir().getAbsolutePath(), "");
    }

    // A hooked method whose body hands work to an activity listener, as the SDK traces them.
    private static Method tracedCall(EventTracer tracer) throws Exception {
        Method method = TracingTest.class.getDeclaredMethod("tracedCall", EventTracer.class);
        // The entries nest: the method at depth 1, the action inside it, and one traceEnd to close
        // each; the file lists the action line before the method line.
        tracer.traceMethod(method, 1);
        tracer.traceAction(new Refresh());
        tracer.traceEnd();
        tracer.traceEnd();
        return method;
    }

    private static void idleForFlush() {
        // Advances the main looper's clock by 5 s so the tracer's pending flush runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void tracingOnWritesTheEntriesOfATracedCallToItsFile() throws Exception {
        DebugFlags.tracingEnabled = true;
        traceFile();
        Method method = tracedCall(EventTracer.getInstance(context));
        idleForFlush();
        // Two lines, the Refresh action first, then one ending with the Method's toString.
        String[] lines = new String(Files.readAllBytes(traceFile().toPath()), "UTF-8").split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].endsWith(" Refresh"));
        assertTrue(lines[1], lines[1].endsWith(" " + method));
    }

    @Test
    public void tracingOffWritesNothing() throws Exception {
        traceFile();
        tracedCall(EventTracer.getInstance(context));
        EventTracer.logMessage("note");
        idleForFlush();
        // With tracing off, the path stays an empty directory, so nothing was written.
        assertTrue(traceFile().isDirectory());
        assertEquals(0, traceFile().list().length);
    }

    @Test
    public void flushingGoesOnAfterTheFirstFlush() throws Exception {
        DebugFlags.tracingEnabled = true;
        traceFile();
        EventTracer tracer = EventTracer.getInstance(context);
        tracedCall(tracer);
        idleForFlush();
        EventTracer.logMessage("second flush");
        idleForFlush();
        String text = new String(Files.readAllBytes(traceFile().toPath()), "UTF-8");
        // The text ends with the second message, so the second flush appended after the first one.
        assertTrue(text, text.endsWith("second flush\n"));
    }
}
