/*
 * Writes debug diagnostics as JSON records to a file in the app's private files directory. It is
 * active only in debug builds, and only after setup supplies an environment and context and enable
 * turns logging on. The log methods each build a JSONObject, some adding the current thread's
 * stack trace, and pass it to writeRecord. writeRecord opens an appending writer on first use,
 * pretty-prints the record and writes each line with the session id and a running entry counter in
 * front of it. All state is static and shared, and close writes a final stack record before it
 * disables logging and releases the writer.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileLogger
{
    /**
     * Table of unmasked literals used as JSON keys, messages and filters, addressed by fixed index
     * throughout the class.
     */
    private static final String[] strings = decode(new String[] {
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "" });
    private static final String tag = FileLogger.class.getSimpleName();
    private static Environment session = null;
    private static Context context = null;
    private static boolean enabled = false;
    /**
     * Opened lazily by writeRecord and reset to null by close; null means no file is currently
     * open.
     */
    private static OutputStreamWriter writer = null;
    /**
     * Incremented once per written line rather than once per record, and never reset, so numbering
     * continues across close and reopen.
     */
    private static int entryCounter = 0;
    /**
     * Captured from the session tracker when the file is opened and stamped onto every line
     * written afterwards.
     */
    private static int sessionId = 0;

    // Literals are stored masked: each char is XOR-ed with a key that repeats every five chars
    private static String[] decode(String[] encoded)
    {
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++)
        {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++)
            {
                int mask;
                // Characters at positions 0, 5, 10… share one key, positions 1, 6, 11… the next,
                // and so on.
                switch (i % 5)
                {
                    case 0:
                        mask = 77;
                        break;
                    case 1:
                        mask = 49;
                        break;
                    case 2:
                        mask = 21;
                        break;
                    case 3:
                        mask = 28;
                        break;
                    default:
                        mask = 4;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            // Interning lets each decoded literal share one instance with equal strings in the
            // pool.
            decoded[n] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * The references are stored only in debug builds, so in release builds context stays null and
     * writeRecord never opens a file.
     */
    public static void setup(Environment session, Context context)
    {
        if (BuildConfig.debug)
        {
            FileLogger.session = session;
            FileLogger.context = context;
        }
    }

    public static void enable()
    {
        enabled = true;
    }

    public static void close()
    {
        // Logged while still enabled, so the closing marker reaches the file before logging is
        // switched off.
        logWithStack(strings[19]);
        enabled = false;

        if (writer != null)
        {
            try
            {
                writer.close();
            }
            catch (IOException e)
            {
                // ignored
            }
            finally
            {
                // Cleared in finally so that even a failed close leaves writer null, and a later
                // record reopens the file.
                writer = null;
            }
        }
    }

    public static void logValue(String key, Object value)
    {
        if (!BuildConfig.debug || !enabled)
        {
            return;
        }

        // A null value is written as a fixed literal rather than skipped.
        String valueString = (value == null) ? strings[2] : value.toString();

        // Values containing either filter literal are dropped without writing anything.
        if (valueString.contains(strings[1]) || valueString.contains(strings[0]))
        {
            return;
        }

        try
        {
            writeRecord("", new JSONObject().put(key, valueString));
        }
        catch (JSONException e)
        {
            // If the JSON build fails, an empty object is still written so the call leaves a line
            // in the file.
            writeRecord("", new JSONObject());
        }
    }

    public static void logEntry(String key, Object value)
    {
        if (!BuildConfig.debug || !enabled)
        {
            return;
        }

        String valueString = (value == null) ? strings[4] : value.toString();

        if (valueString.contains(strings[5]))
        {
            return;
        }

        try
        {
            // Stores the pair together with the full current stack trace, rendered as one string
            // by Arrays.toString.
            writeRecord("", new JSONObject().put(key, valueString).put(strings[3], Arrays.toString(Thread.currentThread().getStackTrace())));
        }
        catch (JSONException e)
        {
            writeRecord("", new JSONObject());
        }
    }

    public static void logWithStack(String message)
    {
        if (!BuildConfig.debug || !enabled)
        {
            return;
        }

        try
        {
            writeRecord("", new JSONObject().put(strings[17], message).put(strings[18], Arrays.toString(Thread.currentThread().getStackTrace())));
        }
        catch (JSONException e)
        {
            writeRecord("", new JSONObject());
        }
    }

    public static void logList(String name, List<SessionPayload> payloads)
    {
        // Read before the enabled check; when it is true, the loop below serializes only the first
        // payload.
        boolean addSuccess = ApptimizeLogger.enabled;

        if (!BuildConfig.debug || !enabled)
        {
            return;
        }

        try
        {
            JSONArray payloadsJson = new JSONArray();

            for (SessionPayload p : payloads)
            {
                payloadsJson.put(p.toJson());
                if (addSuccess)
                {
                    break;
                }
            }

            JSONObject jso = new JSONObject()
                    .put(strings[21], name)
                    .put(strings[22], Arrays.toString(Thread.currentThread().getStackTrace()))
                    .put(strings[20], payloadsJson);

            writeRecord("", jso);
        }
        catch (JSONException e)
        {
            writeRecord("", new JSONObject());
        }
    }

    /**
     * Synchronized on the class so that concurrent callers do not interleave lines or open the
     * writer twice.
     */
    public static synchronized void writeRecord(String otherTag, JSONObject record)
    {
        if (!BuildConfig.debug || !enabled || context == null)
        {
            return;
        }

        // the output file is opened lazily on the first record
        if (writer == null)
        {
            try
            {
                ApptimizeLogger.infoLocal(tag, strings[8] + context.getFilesDir().getAbsolutePath());

                File outputFile = new File(context.getFilesDir().getAbsolutePath(), strings[6]);

                // Opened in append mode, so records from earlier runs stay in the file.
                writer = new OutputStreamWriter(new FileOutputStream(outputFile, true), strings[11]);

                System.out.println(strings[13] + writer + strings[16] + outputFile);

                sessionId = session.getTracker().getSessionId();
                // This re-enters writeRecord on the same thread, which the class lock allows;
                // because writer is already set, the session-start record is written before the
                // caller's record.
                logWithStack(strings[12] + sessionId);
            }
            catch (Exception e)
            {
                // Any failure while opening leaves writer null, so this record is dropped and the
                // next call tries to open the file again.
                ApptimizeLogger.warningTagged(tag, strings[9], e);
            }
        }

        if (writer != null)
        {
            try
            {
                // toString(4) pretty-prints with four-space indentation, and the split gives each
                // line its own prefix.
                String[] recordLines = record.toString(4).split(strings[14]);

                for (int i = 0; i < recordLines.length; i++)
                {
                    // The prefix is the tag, session id and counter followed by a separator
                    // literal, so lines of one record get consecutive counter values.
                    String lineEntry = "" + otherTag + sessionId + "" + entryCounter + strings[15] + recordLines[i];

                    entryCounter++;

                    if (writer != null)
                    {
                        try
                        {
                            // Write failures are swallowed per line, so the remaining lines are
                            // still attempted.
                            writer.write(lineEntry + "\n");
                        }
                        catch (Exception e)
                        {
                            //ignored
                        }
                    }
                }

                try
                {
                    // Flushed after every record so the file stays current even if close is never
                    // reached.
                    writer.flush();
                }
                catch (Exception e)
                {
                    //ignored
                }
            }
            catch (JSONException e)
            {
                ApptimizeLogger.warningTagged(tag, strings[7] + otherTag + strings[10] + record, e);
            }
        }
    }
}
