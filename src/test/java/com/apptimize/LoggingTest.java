/*
 * Checks which logger calls reach the Android log, as captured by Robolectric's ShadowLog. The
 * tagged methods log when their level is at or above the one set. The untagged error and info
 * calls add nothing at either level tried. The level is static, so resetLevel restores VERBOSE
 * after each test.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;

import com.apptimize.ApptimizeOptions.LogLevel;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    @After
    public void resetLevel() {
        ApptimizeLogger.setLevel(LogLevel.VERBOSE);
    }

    /**
     * Collects only the message text of each captured entry, in order, so the assertions ignore
     * tags and throwables.
     */
    private static List<String> logged() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void releaseBuildLogsTaggedMessagesAtOrAboveTheLevel() {
        // At WARNING the verbose and info calls are dropped, the warning and local error pass, and
        // the untagged error adds nothing.
        ApptimizeLogger.setLevel(LogLevel.WARNING);
        ShadowLog.clear();
        ApptimizeLogger.verboseTagged("t", "verbose");
        ApptimizeLogger.infoTagged("t", "info", new RuntimeException());
        ApptimizeLogger.warningTagged("t", "warning");
        ApptimizeLogger.errorTaggedLocal("t", "error", new RuntimeException());
        ApptimizeLogger.error("t", "untagged");
        assertEquals(List.of("warning", "error"), logged());

        // At VERBOSE the verbose and debug calls pass, but the untagged info call still logs
        // nothing.
        ApptimizeLogger.setLevel(LogLevel.VERBOSE);
        ShadowLog.clear();
        ApptimizeLogger.verboseTagged("t", "verbose");
        ApptimizeLogger.debugTagged("t", "debug", new RuntimeException());
        ApptimizeLogger.info("t", "untagged");
        assertEquals(List.of("verbose", "debug"), logged());
    }
}
