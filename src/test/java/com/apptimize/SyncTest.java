/*
 * Checks the pieces behind cross-process sync without a hub. A primary Tracker's outgoing Message
 * is replayed into a non-primary Tracker's invoker. Calls queued through ReflectiveMethodBuilder's
 * RequestQueue run later on the main looper. CodecUtil.adler32Of checksums ignore set order and
 * integer-versus-double type, but not list order or a fractional value.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private final File dir = RuntimeEnvironment.getApplication().getFilesDir();

    static Environment env(Tracker tracker) {
        return new Environment(new WorkQueue(), new DataStore(new SchedulerFactory()), tracker);
    }

    static StoredState state(Environment env) throws Exception {
        return new StoredState("app", "event", "user", "process", VariantStore.fromJson(new JSONObject().put("version", 3), env),
                new HashSet<Long>(Arrays.asList(7L, 9L)), 1234L, true);
    }

    @Test
    public void aChangeSentToAnotherProcessReachesItsBoundMethodThere() throws Exception {
        final List<Message> sent = new ArrayList<Message>();
        Tracker primary = new Tracker(new MessengerHolder() {
            @Override
            public void sendMessage(Message message) {
                // Message.obtain(message) takes a copy, so the Bundle stays readable after the
                // send returns.
                sent.add(Message.obtain(message));
            }
        }, true);
        // With a null holder, this Tracker only receives calls through invokerFor.
        Tracker other = new Tracker(null, false);
        Environment env = env(primary);
        RemoteConfigManager here = new RemoteConfigManager(new ConfigFile(new File(dir, "a"), null), env, false);
        RemoteConfigManager there = new RemoteConfigManager(new ConfigFile(new File(dir, "b"), null),
                env(other), false);

        here.setConfig(state(env));
        Bundle call = sent.get(0).getData();
        // Replays the call as the receiving process would: key picks the bound object, method and
        // args come from the Bundle, and the result is that side's checksum after applying the
        // change.
        long result = other.invokerFor(call.getString("key"))
                .invoke(call.getString("method"), (Object[]) call.getSerializable("args"));
        // The receiver's checksum must equal the one the sender put into the Bundle.
        assertEquals(call.getLong("checksum"), result);
        assertEquals(here.getChecksum(), there.getChecksum());
        assertEquals(here.getConfig().toJson().toString(), there.getConfig().toJson().toString());
    }

    static class Owner {
        final List<String> calls = new ArrayList<String>();

        void count(Integer n) {
            calls.add(n + " " + Looper.getMainLooper().isCurrentThread());
        }

        void name(String s) {
            calls.add(s + " " + Looper.getMainLooper().isCurrentThread());
        }
    }

    @Test
    public void queuedCallsRunOnTheSdkThreadInOrderEachByItsArguments() throws Exception {
        Owner owner = new Owner();
        final RequestQueue queue = new ReflectiveMethodBuilder(owner)
                .withMethod("", Owner.class.getDeclaredMethod("count", Integer.class))
                .withMethod("", Owner.class.getDeclaredMethod("name", String.class))
                .build(new Tracker());
        // Enqueues from a background thread; the empty calls list right after join shows nothing
        // runs until the main looper idles.
        Thread caller = new Thread(new Runnable() {
            @Override
            public void run() {
                queue.enqueue("", 2);
                queue.enqueue("", "x");
                // 2.5 is a Double, which neither registered method takes, and the assert shows it
                // produces no call.
                queue.enqueue("", 2.5);
            }
        });
        caller.start();
        caller.join();
        assertTrue(owner.calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // Both entries ran on the main looper, in enqueue order.
        assertEquals(Arrays.asList("2 true", "x true"), owner.calls);
    }

    @Test
    public void checksumsIgnoreOrderAndNumberTypesOnly() {
        // The same three longs in different iteration orders give one sum.
        assertEquals(CodecUtil.adler32Of(new HashSet<Long>(Arrays.asList(1L, 2L, 3L))),
                CodecUtil.adler32Of(new LinkedHashSet<Long>(Arrays.asList(3L, 1L, 2L))));
        Map<String, Object> a = new HashMap<String, Object>();
        a.put("n", 5);
        a.put("list", Arrays.asList(1, 2));
        Map<String, Object> b = new HashMap<String, Object>(a);
        b.put("n", 5.0);
        // Integer 5 and Double 5.0 sum alike, while a reordered list or 5.5 change the sum.
        assertEquals(CodecUtil.adler32Of(a), CodecUtil.adler32Of(b));
        b.put("list", Arrays.asList(2, 1));
        assertNotEquals(CodecUtil.adler32Of(a), CodecUtil.adler32Of(b));
        b.put("list", Arrays.asList(1, 2));
        b.put("n", 5.5);
        assertNotEquals(CodecUtil.adler32Of(a), CodecUtil.adler32Of(b));
    }
}
