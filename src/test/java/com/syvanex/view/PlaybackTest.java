/*
 * Starts App against a published tuner device on a simulated wifi network, hands its surface view
 * a surface, and fetches the page's "external" bridge object. Tests call bridge methods by name
 * through reflection, then pump the main looper and capture each script the app evaluates in the
 * web view into events. Helper methods wait either for a script containing a fragment or for a
 * position event matching a predicate. An audio listener sums the bytes written to every
 * AudioTrack, which shows whether sound is flowing.
 */
package com.syvanex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.accessibility.CaptioningManager;

import com.syvanex.stub.TunerDevice;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.LongPredicate;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;

/**
 * The page's playback jobs, driven through the started App's "external" bridge as the page drives
 * them, against the tuner device and native engine stand-ins serving a live channel.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Captures the seconds from a position event script; for example, 'pos',
     * {"detail":{"position":12 gives 12.
     */
    private static final Pattern POSITION = Pattern.compile("'pos', \\{\"detail\":\\{\"position\":(\\d+)");

    private TunerDevice device;
    private ActivityController<App> activity;
    private Object bridge;
    private ShadowWebView web;
    private final List<String> events = new ArrayList<>();
    /**
     * Atomic, because the audio listener and the test may run on different threads.
     */
    private final AtomicLong audioBytes = new AtomicLong();
    private final ShadowAudioTrack.OnAudioDataWrittenListener audioListener =
            (AudioTrack track, byte[] data, AudioFormat format) -> audioBytes.addAndGet(data.length);

    @Before
    public void startDevice() throws Exception {
        device = new TunerDevice(0x1234ABCD, "auth").channel("5.1", "News", "8vsb", false).start();
        TunerDevice.publish(device);
        ShadowAudioTrack.addAudioDataListener(audioListener);
    }

    @After
    public void stopAll() {
        if (activity != null) {
            // Only tests that launched App have an activity to take through pause, stop and
            // destroy.
            activity.pause().stop().destroy();
        }
        ShadowAudioTrack.removeAudioDataListener(audioListener);
        // Called with no arguments to undo the publish made in startDevice.
        TunerDevice.publish();
        device.close();
    }

    /** Starts App on a wifi network, gives it its video surface and registers the page's events. */
    private void launch(boolean systemCaptions) throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(CaptioningManager.class)).setEnabled(systemCaptions);
        // Robolectric starts with the music stream muted, which would switch subtitles on by itself.
        context.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // Grants the network state permission and leaves one connected wifi network, so App sees
        // wifi when it starts.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity = Robolectric.buildActivity(App.class).setup();
        App app = activity.get();
        // Discovery runs on its own thread, then the screen is built on the UI thread.
        pump(() -> app.viewUi != null, 5000);
        Surface surface = new Surface(new SurfaceTexture(0));
        // The fake holder returns a Surface backed by a SurfaceTexture. Each callback the app
        // registered on the surface view's holder is told that this surface was created.
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        for (SurfaceHolder.Callback callback : shadowOf(app.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // pump records scripts only once web is set, so events start with what follows the
        // registrations below.
        web = shadowOf(app.viewUi);
        bridge = web.getJavascriptInterface("external");
        // Gives the bridge the names pos, sub and track for the page's events; the tests match on
        // these prefixes.
        call("RegisterPositionAsync", "pos");
        call("RegisterSubtitleEvent", "sub");
        call("RegisterSubtitleTrackNotify", "track");
    }

    private void call(String name, Object... args) throws Exception {
        // The first public method with the given name is invoked. Overloads are not told apart, so
        // the arguments must fit that first match.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                // setAccessible allows the call even when the bridge's own class is not public.
                method.setAccessible(true);
                method.invoke(bridge, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs the UI thread's tasks one at a time, keeping each script sent to the page, until done. */
    private void pump(BooleanSupplier done, long ms) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + ms;
        // Scripts are compared by reference with !=, so a newly evaluated script is caught even
        // when its text equals the previous one.
        String last = web == null ? null : web.getLastEvaluatedJavascript();
        while (!done.getAsBoolean()) {
            // The failure message lists every script seen, so a timeout shows what the page did
            // receive.
            assertTrue("timed out; page got: " + events, System.currentTimeMillis() < end);
            if (looper.isIdle()) {
                // Other threads post tasks to the looper; a short sleep while it is idle waits for
                // them without spinning.
                Thread.sleep(5);
                continue;
            }
            looper.runOneTask();
            if (web != null && web.getLastEvaluatedJavascript() != last) {
                last = web.getLastEvaluatedJavascript();
                events.add(last);
            }
        }
    }

    private void awaitEvent(String fragment) throws InterruptedException {
        // Only events added after this call count, so an earlier script cannot satisfy the wait.
        int from = events.size();
        pump(() -> events.subList(from, events.size()).stream().anyMatch(e -> e.contains(fragment)), 8000);
    }

    /** Waits for a position event whose position (seconds) matches, and returns that position. */
    private long awaitPosition(LongPredicate match) throws InterruptedException {
        long[] found = {-1};
        int from = events.size();
        pump(() -> events.subList(from, events.size()).stream().map(POSITION::matcher)
                .anyMatch(m -> m.find() && match.test(found[0] = Long.parseLong(m.group(1)))), 8000);
        return found[0];
    }

    private void idleFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // The pump timeout is one second longer than the wait, so the timeout assertion fires only
        // if a looper task holds the thread too long.
        pump(() -> System.currentTimeMillis() >= end, ms + 1000);
    }

    @Test
    public void playFallsBackToTheNextUrlAndPlaysIt() throws Exception {
        launch(true);
        // The device serves only 5.1, so Play must move past the 9.9 URL to reach a stream.
        call("Play", (Object) new String[]{device.streamUrl("9.9"), device.streamUrl("5.1")});
        awaitPosition(p -> true);
        // With the system's captions on, the stream's subtitle line reaches the page.
        awaitEvent("'sub', {\"detail\":\"5.1 News\"}");
        // A nonzero byte count shows the stream's sound is playing as well.
        assertTrue(audioBytes.get() > 0);
    }

    @Test
    public void togglePausePausesAndResumesWhereItStopped() throws Exception {
        launch(false);
        call("Play", (Object) new String[]{device.streamUrl("5.1")});
        long paused = awaitPosition(p -> p >= 1);
        call("TogglePause");
        // The 300 ms idle lets any position event already under way arrive before the counts are
        // taken.
        idleFor(300);
        int eventsBefore = events.size();
        long bytesBefore = audioBytes.get();
        idleFor(1500);
        // Over the 1.5 s pause, no audio bytes may be written and no position event may reach the
        // page.
        assertEquals(bytesBefore, audioBytes.get());
        assertTrue(events.subList(eventsBefore, events.size()).stream().noneMatch(e -> e.contains("'pos'")));
        call("TogglePause");
        // Playback goes on from where it paused, not from where the wall clock has got to.
        long resumed = awaitPosition(p -> true);
        // paused + 1 allows for one second passing between the position seen and the pause taking
        // effect.
        assertTrue(resumed + " after pausing at " + paused, resumed <= paused + 1);
        awaitPosition(p -> p > resumed);
        assertTrue(audioBytes.get() > bytesBefore);
    }

    @Test
    public void setPositionSeeksToThatSecond() throws Exception {
        launch(false);
        call("Play", (Object) new String[]{device.streamUrl("5.1")});
        awaitPosition(p -> p >= 2);
        // Seeks back from at least 2 s to second 1.
        call("SetPositionAsync", 1);
        awaitPosition(p -> p == 1);
    }

    @Test
    public void toggleSubtitleTrackNamesTheTrack() throws Exception {
        launch(false);
        call("Play", (Object) new String[]{device.streamUrl("5.1")});
        awaitPosition(p -> true);
        call("ToggleSubtitleTrack");
        // The first toggle selects CC1, and the stream's subtitle text then reaches the page.
        awaitEvent("'track', {\"detail\":\"Subtitles: CC1\"}");
        awaitEvent("'sub', {\"detail\":\"5.1 News\"}");
        // Past the last track, subtitles go off.
        call("ToggleSubtitleTrack");
        awaitEvent("'track', {\"detail\":\"Subtitles: off\"}");
    }

    @Test
    public void mutingSwitchesSubtitlesOnUntilUnmuted() throws Exception {
        launch(false);
        call("Play", (Object) new String[]{device.streamUrl("5.1")});
        awaitPosition(p -> true);
        call("SetVolumeAsync", 0.0);
        awaitEvent("'track', {\"detail\":\"Subtitles: CC1\"}");
        // 0.0 counts as muted and switches subtitles on; 0.5 is audible again, and the track event
        // reports subtitles off.
        call("SetVolumeAsync", 0.5);
        awaitEvent("'track', {\"detail\":\"Subtitles: off\"}");
    }

    @Test
    public void playWithOnlyBadUrlsEndsWithTheErrors() throws Exception {
        launch(false);
        // The device serves neither URL as a channel stream, so the ended event carries the
        // connect failure text.
        call("Play", (Object) new String[]{device.streamUrl("9.9"), device.baseUrl() + "/discover.json"});
        awaitEvent("'PlayEnded', {\"detail\":\"Failed to connect\\n\"}");
    }
}
