/*
 * Routes every log call through two private methods, log and logWithThrowable, which first may
 * send the entry to RemoteLogger and then write it to Android's Log. The public wrappers only fix
 * two flags: the Tagged variants pass tagged=true, and the Local variants pass localOnly=true,
 * which skips the remote step. When BuildConfig.DEBUG is false, untagged calls return before
 * anything happens, the caller's tag is replaced by an entry from messages, and Android output is
 * filtered by the threshold from setLevel. Remote logging runs before that filter, so the
 * threshold never limits it.
 */
package com.apptimize;

import android.util.Log;

import com.apptimize.ApptimizeOptions.LogLevel;

public class ApptimizeLogger
{
    public static boolean enabled = false;
    /**
     * Threshold for Android output in non-debug builds, compared by enum ordinal: a call prints
     * only when its level's ordinal is at least this one's. It starts as VERBOSE and changes only
     * through setLevel.
     */
    private static ApptimizeOptions.LogLevel level;

    /**
     * Shared table of tags and message prefixes, filled once when the class loads. log uses
     * entries 6 to 11, and logWithThrowable uses entries 0 to 5.
     */
    private static final String[] messages;

    static {
        // Each entry is decoded in place, so every index keeps its position in messages.
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", ""};
        messages = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++)
            messages[index] = decode(encoded[index]);
        level = LogLevel.VERBOSE;
    }

    //xor the characters with a shifting number as the key
    private static String decode(String encoded)
    {
        // XOR with a fixed key is its own inverse, so the same method both encodes and decodes.
        // For example, the character at position 7 uses 7 % 5 = 2, which gives key 48.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 81;
                    break;
                default:
                    key = 34;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the canonical pooled instance of the decoded text.
        return new String(chars).intern();
    }

    /**
     * Affects only non-debug builds, since both private log methods check the threshold only when
     * BuildConfig.DEBUG is false.
     */
    public static void setLevel(ApptimizeOptions.LogLevel l) {
        level = l;
    }

    // cuts stack trace down to a single line. Ensures our logs to not get clogged
    private static Throwable trimStackTrace(Throwable t)
    {
        if (t == null)
        {
            return null;
        }

        Throwable nt = new Throwable(t.getMessage(), trimStackTrace(t.getCause()));
        // Indexing [0] on an empty trace would throw, so an empty trace stays empty.
        if (t.getStackTrace().length == 0)
        {
            nt.setStackTrace(new StackTraceElement[0]);
        }
        else
        {
            nt.setStackTrace(new StackTraceElement[] {t.getStackTrace()[0]});
        }
        return nt;
    }

    /**
     * Delegates to Android's Log helper to produce the full trace text, with no trimming.
     */
    public static String stackTraceToString(Throwable t)
    {
        return Log.getStackTraceString(t);
    }

    public static void debug(String tag, String message)
    {
        log(LogLevel.DEBUG, false, false, tag, message);
    }

    public static void debug(String tag, String message, Throwable t)
    {
        logWithThrowable(LogLevel.DEBUG, false, false, tag, message, t);
    }

    public static void error(String tag, String message)
    {
        log(LogLevel.ERROR, false, false, tag, message);
    }

    public static void error(String tag, String message, Throwable t)
    {
        logWithThrowable(LogLevel.ERROR, false, false, tag, message, t);
    }

    public static void info(String tag, String message)
    {
        log(LogLevel.INFO, false, false, tag, message);
    }

    public static void info(String tag, String message, Throwable t)
    {
        logWithThrowable(LogLevel.INFO, false, false, tag, message, t);
    }

    public static void verbose(String tag, String message)
    {
        log(LogLevel.VERBOSE, false, false, tag, message);
    }

    public static void warning(String tag, String message)
    {
        log(LogLevel.WARNING, false, false, tag, message);
    }

    public static void warning(String tag, String message, Throwable t)
    {
        logWithThrowable(LogLevel.WARNING, false, false, tag, message, t);
    }

    public static void debugTagged(String tag, String message)
    {
        log(LogLevel.DEBUG, true, false, tag, message);
    }

    public static void debugTagged(String tag, String message, Throwable t)
    {
        logWithThrowable(LogLevel.DEBUG, true, false, tag, message, t);
    }

    public static void errorTagged(String tag, String message)
    {
        log(LogLevel.ERROR, true, false, tag, message);
    }

    public static void errorTagged(String tag, String message, Throwable t)
    {
        logWithThrowable(LogLevel.ERROR, true, false, tag, message, t);
    }

    public static void infoTagged(String tag, String message)
    {
        log(LogLevel.INFO, true, false, tag, message);
    }

    public static void infoTagged(String tag, String message, Throwable t)
    {
        logWithThrowable(LogLevel.INFO, true, false, tag, message, t);
    }

    public static void verboseTagged(String tag, String message)
    {
        log(LogLevel.VERBOSE, true, false, tag, message);
    }

    public static void warningTagged(String tag, String message)
    {
        log(LogLevel.WARNING, true, false, tag, message);
    }

    public static void warningTagged(String tag, String message, Throwable t)
    {
        logWithThrowable(LogLevel.WARNING, true, false, tag, message, t);
    }

    public static void debugLocal(String tag, String message)
    {
        log(LogLevel.DEBUG, false, true, tag, message);
    }

    public static void debugLocal(String tag, String message, Throwable t)
    {
        logWithThrowable(LogLevel.DEBUG, false, true, tag, message, t);
    }

    public static void errorLocal(String tag, String message)
    {
        log(LogLevel.ERROR, false, true, tag, message);
    }

    public static void errorLocal(String tag, String message, Throwable t)
    {
        logWithThrowable(LogLevel.ERROR, false, true, tag, message, t);
    }

    public static void infoLocal(String tag, String message)
    {
        log(LogLevel.INFO, false, true, tag, message);
    }

    public static void infoLocal(String tag, String message, Throwable t)
    {
        logWithThrowable(LogLevel.INFO, false, true, tag, message, t);
    }

    public static void warningLocal(String tag, String message)
    {
        log(LogLevel.WARNING, false, true, tag, message);
    }

    public static void warningLocal(String tag, String message, Throwable t)
    {
        logWithThrowable(LogLevel.WARNING, false, true, tag, message, t);
    }

    public static void debugTaggedLocal(String tag, String message)
    {
        log(LogLevel.DEBUG, true, true, tag, message);
    }

    public static void errorTaggedLocal(String tag, String message)
    {
        log(LogLevel.ERROR, true, true, tag, message);
    }

    public static void errorTaggedLocal(String tag, String message, Throwable t)
    {
        logWithThrowable(LogLevel.ERROR, true, true, tag, message, t);
    }

    public static void infoTaggedLocal(String tag, String message)
    {
        log(LogLevel.INFO, true, true, tag, message);
    }

    public static void verboseTaggedLocal(String tag, String message)
    {
        log(LogLevel.VERBOSE, true, true, tag, message);
    }

    public static void warningTaggedLocal(String tag, String message)
    {
        log(LogLevel.WARNING, true, true, tag, message);
    }

    public static void warningTaggedLocal(String tag, String message, Throwable t)
    {
        logWithThrowable(LogLevel.WARNING, true, true, tag, message, t);
    }

    private static void log(LogLevel actualLevel, boolean tagged, boolean localOnly, String tag, String message)
    {
        // In non-debug builds an untagged call is dropped entirely, both remotely and locally.
        if (!BuildConfig.DEBUG)
        {
            if (!tagged)
            {
                return;
            }
            // The caller's tag is replaced before the remote step, so the remote side and Android
            // both receive this table entry.
            tag = messages[7];
        }

        // Log remotely
        if (!localOnly)
        {
            // The remote entry carries no throwable, and it is sent no matter what the threshold
            // is.
            RemoteLogger.log(actualLevel.getTag(), tag, message, null);
        }

        if (!BuildConfig.DEBUG)
        {
            // For example, with a threshold whose ordinal is 3, a call at ordinal 1 returns here,
            // while a call at ordinal 3 or 4 reaches the switch.
            if (level.ordinal() > actualLevel.ordinal())
            {
                return;
            }
        }

        // Each level adds its own prefix from messages and uses the matching Log method.
        switch (actualLevel)
        {
            case VERBOSE:
                Log.v(tag, messages[10] + message);
                break;
            case DEBUG:
                Log.d(tag, messages[6] + message);
                break;
            case INFO:
                Log.i(tag, messages[11] + message);
                break;
            case WARNING:
                Log.w(tag, messages[9] + message);
                break;
            case ERROR:
                Log.e(tag, messages[8] + message);
                break;
        }
    }

    private static void logWithThrowable(LogLevel actualLevel, boolean tagged, boolean localOnly, String tag, String message, Throwable t)
    {
        if (!BuildConfig.DEBUG)
        {
            if (!tagged)
            {
                return;
            }
            // A different table entry is used here than in log, so entries with a throwable carry
            // their own tag.
            tag = messages[5];
        }

        // Trimming happens before the remote step, so in this case both RemoteLogger and Android
        // receive the one-frame chain.
        if (HookManager.isReentrant() && !BuildConfig.DEBUG)
        {
            // Don't pollute local logging with deep stack traces
            t = trimStackTrace(t);
        }

        if (!localOnly)
        {
            RemoteLogger.log(actualLevel.getTag(), tag, message, t);
        }

        if (!BuildConfig.DEBUG)
        {
            // Same ordinal threshold as in log. It applies only to Android output, since the
            // remote call has already run.
            if (level.ordinal() > actualLevel.ordinal())
            {
                return;
            }
        }

        switch (actualLevel)
        {
            case VERBOSE:
                Log.v(tag, messages[2] + message, t);
                break;
            case DEBUG:
                Log.d(tag, messages[0] + message, t);
                break;
            case INFO:
                Log.i(tag, messages[1] + message, t);
                break;
            case WARNING:
                Log.w(tag, messages[3] + message, t);
                break;
            case ERROR:
                Log.e(tag, messages[4] + message, t);
                break;
        }
    }
}
