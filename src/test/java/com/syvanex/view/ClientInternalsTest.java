/*
 * Tests how AvailabilityCompleteListener completes a zzw client from a finished
 * TaskCompletionSource, and how CallbackHandler runs an ApiAvailabilityTask. Every client shares
 * one ClientCallbacks that writes each connect or failure report into reports, so the tests check
 * outcomes both on the client's fields and in that list. client() gives each key a zzv in a and
 * sets n before any listener runs, and done() supplies an already finished task.
 */
package com.syvanex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.ClientCallbacks;
import com.google.android.gms.common.api.internal.zzag;
import com.google.android.gms.common.api.internal.zzbd;
import com.google.android.gms.common.api.internal.zzh;
import com.google.android.gms.common.api.internal.zzv;
import com.google.android.gms.common.api.internal.zzw;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

@RunWith(RobolectricTestRunner.class)
public class ClientInternalsTest {

    /**
     * Filled by the callbacks in call order; JUnit makes a new test instance per test, so each
     * test starts with it empty.
     */
    final List<String> reports = new ArrayList<>();
    final ClientCallbacks callbacks = new ClientCallbacks() {
        @Override
        public void zzb(Bundle connectionHint) {
            // A connect is logged as "connected " plus the hint, which reads "connected null" when
            // no hint is passed.
            reports.add("connected " + connectionHint);
        }

        @Override
        public void zzc(ConnectionResult result) {
            reports.add("failed " + result.getErrorCode());
        }
    };

    /**
     * Each client gets its own new ReentrantLock; n is set true after the keys are added.
     */
    zzw client(zzh<?>... keys) {
        zzw client = new zzw(new ReentrantLock(), callbacks);
        for (zzh<?> key : keys) {
            client.a.put(key, new zzv<>(key));
        }
        client.n = true;
        return client;
    }

    /**
     * The task is finished before it is returned, with an empty map on success or the given
     * exception otherwise.
     */
    static TaskCompletionSource<Map<zzh<?>, String>> done(Exception failure) {
        TaskCompletionSource<Map<zzh<?>, String>> task = new TaskCompletionSource<>();
        if (failure == null) {
            task.setResult(Collections.emptyMap());
        } else {
            task.setException(failure);
        }
        return task;
    }

    @Test
    public void successfulAvailabilityTaskRecordsEveryApiAsSuccessAndSignalsWaiters() throws Exception {
        zzh<Object> maps = new zzh<>();
        zzh<Object> cast = new zzh<>();
        zzw client = client(maps, cast);
        AtomicBoolean queuedCallRan = new AtomicBoolean();
        // A queued runnable that records whether the listener ran it.
        client.queued.add(() -> queuedCallRan.set(true));

        CountDownLatch waiting = new CountDownLatch(1);
        AtomicReference<Map<zzh<?>, ConnectionResult>> seen = new AtomicReference<>();
        Thread waiter = new Thread(() -> {
            client.f.lock();
            try {
                waiting.countDown();
                // The latch is counted down while f is held, and o is checked before each wait, so
                // a result that lands before the wait starts is still seen; each wait gives up
                // after five seconds.
                while (client.o == null && client.i.await(5, TimeUnit.SECONDS)) {
                }
                seen.set(client.o);
            } catch (InterruptedException ignored) {
            } finally {
                client.f.unlock();
            }
        });
        waiter.start();
        assertTrue(waiting.await(5, TimeUnit.SECONDS));

        // A success carrying an empty map must still yield RESULT_SUCCESS for both keys.
        new AvailabilityCompleteListener(client, null).onComplete(done(null));
        waiter.join(5000);

        assertEquals(2, seen.get().size());
        assertSame(ConnectionResult.RESULT_SUCCESS, seen.get().get(maps));
        assertSame(ConnectionResult.RESULT_SUCCESS, seen.get().get(cast));
        assertTrue(queuedCallRan.get());
        assertEquals(Collections.singletonList("connected null"), reports);
    }

    @Test
    public void otherFailureReportsCode8AndLaterCompletionsAreIgnored() {
        zzw client = client(new zzh<>());
        AvailabilityCompleteListener listener = new AvailabilityCompleteListener(client, null);

        listener.onComplete(done(new Exception("no service")));
        // A second, successful completion after the failure must leave everything as the first one
        // set it.
        listener.onComplete(done(null));

        assertTrue(client.o.isEmpty());
        assertEquals(8, client.r.getErrorCode());
        assertFalse(client.n);
        assertEquals(Collections.singletonList("failed 8"), reports);

        // results the client holds in p are merged in and decide the overall result
        zzh<Object> key = new zzh<>();
        zzw overridden = client(key);
        // The failure alone would give 8, as above; the entry for key in p turns it into 4.
        overridden.p = Collections.singletonMap(key, new ConnectionResult(4));
        new AvailabilityCompleteListener(overridden, null).onComplete(done(new Exception("no service")));
        assertEquals(4, overridden.r.getErrorCode());
        assertEquals(List.of("failed 8", "failed 4"), reports);
    }

    @Test
    public void guardedTaskRunsOnlyWhileItsClientIsCurrent() {
        zzbd manager = new zzbd(callbacks);
        zzag connected = new zzag(manager);
        CallbackHandler handler = new CallbackHandler(manager, Looper.getMainLooper());

        manager.k = connected;
        // Message what 1 carries the task; with manager.k equal to the zzag the task names, it
        // runs and reports a connect.
        handler.obtainMessage(1, new ApiAvailabilityTask(connected, connected)).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("connected null"), reports);

        // Replacing manager.k with another zzag makes the same kind of message do nothing.
        manager.k = new zzag(manager);
        handler.obtainMessage(1, new ApiAvailabilityTask(connected, connected)).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, reports.size());
    }
}
