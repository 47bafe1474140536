/*
 * Each test starts a tuner device serving channel 5.1 and sets up a controller with a surface and
 * a recording listener; tearDown stops both. The shadowed engine puts every seek target on a
 * static queue and can return a chosen advisory or none, so tests can read what the controller
 * asked of it. The listener puts each callback on a queue, which await drains until it finds a
 * matching call or passes an 8 s deadline. setUp resets the static shadow state because that state
 * outlives each test.
 */
package com.syvanex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.tv.TvContentRating;
import android.media.tv.TvInputManager;
import android.os.Looper;
import android.view.Surface;
import android.view.View;

import com.syvanex.stub.ShadowSDAVSource;
import com.syvanex.stub.TunerDevice;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The rules playback rests on, driven through PlaybackController.setup/connect as the TV input
 * session drives it: seek targets, serials, the end of a stream, content ratings and the clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackControllerTest.RecordingSource.class)
public class PlaybackControllerTest {

    /** The native engine stand-in, also noting each seek target and able to report an advisory. */
    @Implements(SDAVSource.class)
    public static class RecordingSource extends ShadowSDAVSource {
        /**
         * Static because Robolectric creates the shadow instances, not the test. A blocking queue
         * lets the test wait for a seek made on the player thread.
         */
        static final BlockingQueue<Integer> seeks = new LinkedBlockingQueue<>();
        /**
         * advisory and noAdvisory are volatile because the test thread sets them while the
         * controller's threads read them.
         */
        static volatile String advisory;
        static volatile boolean noAdvisory;

        @Implementation
        @Override
        protected void native_seek_to(ByteBuffer source, int position) {
            seeks.add(position);
            super.native_seek_to(source, position);
        }

        @Implementation
        @Override
        protected String native_content_advisory_get(ByteBuffer source) {
            // noAdvisory takes precedence over advisory; with neither set, the base shadow's
            // answer is returned.
            if (noAdvisory) return null;
            return advisory != null ? advisory : super.native_content_advisory_get(source);
        }
    }

    /** Notes the calls the controller makes, as "name argument". */
    static class Listener implements PlaybackListener {
        final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        public void onConnectFailed(int serial, String errors) { calls.add("failed " + errors); }
        public void onPlaybackError(int serial, String errors) { calls.add("error " + serial + " " + errors); }
        public void onConnected() { calls.add("connected"); }
        public void onPositionUpdate(int serial, long duration, long position, long seekable) { calls.add("position " + serial); }
        public View getVideoView() { return null; }
        public void setScaledVideoSize(int width, int height) { }
        public void setVideoSize(int width, int height) { }
        public void onFormatChanged(int channels, int rate) { }
        public boolean isDrmSupported() { return false; }
        public void setContentRating(TvContentRating rating) { calls.add("rating " + rating.flattenToString()); }
        public void showSubtitle(String text) { }
        public void showMessage(String message) { }
        public boolean getUserEnabledAc3State() { return false; }

        String await(String prefix) throws InterruptedException {
            long end = System.currentTimeMillis() + 8000;
            // The poll timeout shrinks with each call taken, so the whole wait stays within 8 s.
            // Calls that don't match the prefix are consumed and dropped.
            for (String call; (call = calls.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                if (call.startsWith(prefix)) return call;
            }
            // A null from poll means the deadline passed without a matching call.
            throw new AssertionError("no call " + prefix);
        }
    }

    private TunerDevice device;
    private final PlaybackController controller = new PlaybackController(false);
    private final Listener listener = new Listener();
    private List<String> urls;

    @Before
    public void setUp() throws Exception {
        device = new TunerDevice(0x1234ABCD, "auth").channel("5.1", "News", "8vsb", true).start();
        urls = List.of(device.streamUrl("5.1"));
        RecordingSource.seeks.clear();
        RecordingSource.advisory = null;
        RecordingSource.noAdvisory = false;
        android.app.Application context = RuntimeEnvironment.getApplication();
        context.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // The SDAVSource callback ignores every response, so results reach the test only through
        // the listener and the shadow's queues.
        controller.setup(context, new SDAVSource(context, response -> { }), new Surface(new SurfaceTexture(0)), listener);
    }

    @After
    public void tearDown() {
        controller.stop();
        device.close();
    }

    private int connect() throws InterruptedException {
        // connect returns a fresh serial. Waiting for a position event carrying that serial shows
        // the new connection is playing before the caller goes on.
        int serial = controller.connect(urls);
        listener.await("position " + serial);
        return serial;
    }

    @Test
    public void seekTargetsCountFromTheClockAndTheLatestAbsolutePosition() throws Exception {
        // Connecting twice leaves old as the serial of an earlier connect, which is used below to
        // check that stale commands are ignored.
        int old = connect();
        int serial = connect();
        // 26 hours of 90 kHz ticks, past what an int holds: the target is still 10 s back.
        controller.clock.setPts(93600L * 90000);
        controller.seek(serial, -10);
        int target = RecordingSource.seeks.poll(8, TimeUnit.SECONDS);
        assertTrue("target " + target, target >= 93590 && target <= 93593);
        listener.await("position " + serial);
        // Offsets queued before the seek runs add up; an absolute position drops those queued
        // before it; commands carrying an earlier connect's serial are dropped.
        synchronized (controller.lock) {
            // The four calls are made while holding controller.lock, so the expected result
            // assumes none is acted on until all are queued. +7 is queued, seekTo 100 drops it,
            // the old serial's +30 is dropped, and +2 adds to 100, giving a single target of 102.
            controller.seek(serial, 7);
            controller.seekTo(serial, 100);
            controller.seek(old, 30);
            controller.seek(serial, 2);
        }
        // Only the first seek after the lock is released is read, and it must already be the
        // merged target.
        assertEquals(102, (int) RecordingSource.seeks.poll(8, TimeUnit.SECONDS));
    }

    @Test
    public void aStreamEndingAfterConnectIsAPlaybackError() throws Exception {
        int serial = connect();
        // Removing the channel ends the stream on the device while the controller is playing it.
        device.removeChannel("5.1");
        String error = listener.await("error ");
        // The error carries the serial of the connect that was playing, and its text starts with
        // "End of ".
        assertTrue(error, error.startsWith("error " + serial + " End of "));
    }

    @Test
    public void contentAdvisoriesBecomeTvRatings() throws Exception {
        // The advisory is set before connect so that the first rating sent already reflects it.
        RecordingSource.advisory = "USTV:TV-14:DLV";
        // The subtitle thread's first rating may come before the player thread's first position.
        controller.connect(urls);
        // TV-14 with D, L and V maps to the US_TV rating plus one sub-rating per letter, in the
        // order given.
        assertEquals("rating com.android.tv/US_TV/US_TV_14/US_TV_D/US_TV_L/US_TV_V", listener.await("rating"));
        RecordingSource.advisory = "USTV:TV-PG:FV";
        assertEquals("rating com.android.tv/US_TV/US_TV_PG/US_TV_FV", listener.await("rating"));
        RecordingSource.advisory = "CAFR:13+";
        // CAFR:13+ maps to the 13 rating of the CA_TV_FR system.
        assertEquals("rating com.android.tv/CA_TV_FR/CA_TV_FR_13", listener.await("rating"));
        // X has no rating of its own and counts as NC-17.
        RecordingSource.advisory = "MPA:X";
        assertEquals("rating com.android.tv/US_MV/US_MV_NC17", listener.await("rating"));
        // A changed blocked-ratings setting makes the last advisory go out again.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TvInputManager.ACTION_BLOCKED_RATINGS_CHANGED));
        // The broadcast is delivered on the main looper, so the looper must be idled before the
        // repeated rating can be sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("rating com.android.tv/US_MV/US_MV_NC17", listener.await("rating"));
        // While the advisory is still being detected the last rating stands; unknown ones are unrated.
        RecordingSource.advisory = "DETECTING";
        // 300 ms gives the checking thread time to read the DETECTING value. Earlier rating calls
        // were already consumed by await, so any rating call found now would be a new one.
        Thread.sleep(300);
        assertTrue(listener.calls.stream().noneMatch(call -> call.startsWith("rating")));
        RecordingSource.advisory = "MPA:NR";
        assertEquals("rating " + TvContentRating.UNRATED.flattenToString(), listener.await("rating"));
    }

    @Test
    public void aSubtitleCheckFailingOnEveryPassStillLetsPlaybackStop() throws Exception {
        // With no advisory ever returned, the subtitle check fails on every pass. stop runs on its
        // own thread so that a hang fails the assertion after 8 s instead of blocking the test.
        RecordingSource.noAdvisory = true;
        connect();
        Thread stopping = new Thread(controller::stop);
        stopping.start();
        try {
            stopping.join(8000);
            assertFalse(stopping.isAlive());
        } finally {
            // Reset in finally so that tearDown's stop and later tests see advisories again.
            RecordingSource.noAdvisory = false;
        }
    }

    @Test
    public void aStoppedSoftwareDecoderStartsAgainAfterConfigure() {
        // A codec made on the controller's clock is driven directly, without any connect.
        SdMediaCodec codec = new SdMediaCodec(controller.clock);
        codec.configure(null, null, null, 0);
        codec.start();
        // The sequence under test is stop followed by configure, before the second start.
        codec.stop();
        codec.configure(null, null, null, 0);
        codec.start();
        assertEquals(2, (int) codec.state);
        codec.release();
    }

    @Test
    public void clockStandsStillUntilStartedThenRunsAtItsRate() throws Exception {
        PlaybackClock clock = new PlaybackClock();
        // Before start, setPts fixes the position, and the 20 ms sleep shows that it does not
        // advance.
        clock.setPts(90000);
        Thread.sleep(20);
        assertEquals(90000, clock.getPts());
        long t0 = System.nanoTime();
        clock.start();
        clock.setRate(2.0);
        Thread.sleep(100);
        long ticks = clock.getPts() - 90000;
        // At double speed the clock gains two ticks for each tick of wall time.
        long twiceWall = (System.nanoTime() - t0) * 18 / 100000;
        assertTrue(ticks + " in " + twiceWall, ticks >= 18000 && ticks <= twiceWall);
        // A new position holds from the moment it is set, at the same rate.
        t0 = System.nanoTime();
        // After setPts(0) the count starts again from zero; 50 ms at double speed is at least 9000
        // ticks.
        clock.setPts(0);
        Thread.sleep(50);
        ticks = clock.getPts();
        twiceWall = (System.nanoTime() - t0) * 18 / 100000;
        assertTrue(ticks + " in " + twiceWall, ticks >= 9000 && ticks <= twiceWall);
    }
}
