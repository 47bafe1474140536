/*
 * Drives tuner TV input sessions against a local TunerDevice on loopback: tuning a channel must
 * leave the player connected to the URL built for it, a device with storage gets a fresh session
 * URL after the devices reload, rating changes block and unblock both outputs, a failed
 * attestation stores an error, and subtitles reach the overlay page as a dispatched DOM event.
 * Sessions tune on their own handler thread, so the helpers either wait for that thread to drain
 * or poll the player's fields. setUp registers the provider and builds an unstarted device;
 * tearDown releases the session and unpublishes everything.
 */
package com.syvanex.view.tif;

import static com.syvanex.view.tif.TifTests.channel;
import static com.syvanex.view.tif.TifTests.context;
import static com.syvanex.view.tif.TifTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.tv.ITvInputSessionCallback;
import android.media.tv.TvContentRating;
import android.media.tv.TvInputManager;
import android.media.tv.TvInputService;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Surface;

import com.syvanex.stub.TunerDevice;
import com.syvanex.stub.TvInputManagerService;
import com.syvanex.stub.TvProvider;
import com.syvanex.view.AppTest;
import com.syvanex.view.PlaybackController;
import com.syvanex.view.PlaybackListener;
import com.syvanex.view.R;
import com.syvanex.view.ViewUI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Tuner sessions: tuning a published channel connects the player to the URLs built for it; ratings; subtitles. */
@RunWith(RobolectricTestRunner.class)
public class SDTvInputServiceTest {
    private TunerDevice device;
    /**
     * Set by openSession; tearDown releases it only if a test opened one.
     */
    private TvInputService.Session session;

    @Before
    public void setUp() throws IOException {
        // Sets the discovery group address to loopback, where the local TunerDevice answers.
        System.setProperty("syvanex.ssdp.group", "127.0.0.1");
        TvProvider.register();
        // Built but not started, so each test chooses between start() and storage(...).start().
        device = new TunerDevice(0x1040A0B1, "auth-b").channel("5", "Bravo", "qam256", false);
    }

    @After
    public void tearDown() {
        if (session != null) {
            session.onRelease();
        }
        device.close();
        // Publishing no devices leaves none for the next test.
        TunerDevice.publish();
        TvInputManagerService.unregister();
    }

    /** A session with a surface, once its first channel load has run. */
    private void openSession() throws InterruptedException {
        // Published before the service exists, so the first channel load that idleTuneThread waits
        // for can find it.
        TunerDevice.publish(device);
        SDTvInputService service = Robolectric.buildService(SDTvInputService.class).create().get();
        session = service.onCreateSession(TifTests.INPUT);
        session.onSetSurface(new Surface(new SurfaceTexture(0)));
        idleTuneThread();
    }

    private void idleTuneThread() throws InterruptedException {
        // Reads the private handler of the session's tuneTask; a runnable posted to it runs only
        // after everything already queued, so the latch opening means earlier tune work has
        // finished.
        Handler handler = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "tuneTask"), "handler");
        CountDownLatch idle = new CountDownLatch(1);
        handler.post(idle::countDown);
        // Fails rather than hangs if the tune thread stays busy for 20 seconds.
        assertTrue(idle.await(20, TimeUnit.SECONDS));
    }

    /** Tunes to uri and returns the URLs the player connected to. */
    private List<String> tune(Uri uri) throws InterruptedException {
        PlaybackController player = ReflectionHelpers.getField(session, "player");
        // Keeps the old list reference; the wait below compares by reference, so the player must
        // install a new list rather than change the old one.
        List<String> before = player.connectUrls;
        session.onTune(uri);
        // Ready means a new, non-empty URL list and a state whose name starts with CONNECTED.
        waitFor(() -> player.connectUrls != before && !player.connectUrls.isEmpty()
                && String.valueOf(player.state).startsWith("CONNECTED"));
        return player.connectUrls;
    }

    @Test
    public void tuningAPublishedChannelConnectsToItsLineupUrl() throws Exception {
        device.start();
        Uri channel = channel("5");
        openSession();
        // A plain device is connected through the stream URL from its lineup, as a one-element
        // list.
        assertEquals(List.of(device.streamUrl("5")), tune(channel));

        // releasing the session ends its tune thread
        HandlerThread tuneThread = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "tuneTask"), "thread");
        // tearDown calls onRelease again, so a second release on the same session must not fail.
        session.onRelease();
        tuneThread.join(5000);
        // join waits at most five seconds; a thread still alive means release did not end it.
        assertFalse(tuneThread.isAlive());
    }

    @Test
    public void aRecordEngineIsAskedForTheLiveStreamOnceAfterEveryReload() throws Exception {
        // With storage configured, the expected URL changes from the lineup URL to the /auto/v5
        // form below.
        device.storage("storage-1").start();
        Uri channel = channel("5");
        Uri unknown = channel("99");
        openSession();
        // \Q...\E quotes the base URL literally; ClientID must be 36 hex digits or dashes, the
        // shape of a UUID string, and SessionID is 0x plus eight hex digits.
        String url = "\\Q" + device.baseUrl() + "/auto/v5?ClientID=\\E[0-9a-f-]{36}&SessionID=0x[0-9a-f]{8}";
        List<String> first = tune(channel);
        assertEquals(1, first.size());
        assertTrue(first.get(0), first.get(0).matches(url));

        // a channel missing from the lineup reloads the devices
        session.onTune(unknown);
        // An unknown channel never connects, so the test waits on the tune thread instead of the
        // player.
        idleTuneThread();
        List<String> second = tune(channel);
        // Again exactly one matching URL, and tune required a new list, so a fresh live-stream
        // request was made after the reload.
        assertEquals(1, second.size());
        assertTrue(second.get(0), second.get(0).matches(url));
    }

    @Test
    public void parentalControlsBlockAndAllowTheStreamsRating() throws Exception {
        TvInputManagerService.register();
        shadowOf(context().getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        TvInputManager manager = context().getSystemService(TvInputManager.class);
        manager.setParentalControlsEnabled(true);
        device.start();
        Uri channel = channel("5");
        openSession();
        // the framework's side of the session
        BlockingQueue<String> framework = new LinkedBlockingQueue<>();
        // Calls the hidden initialize method to give the session a framework callback; allowed and
        // blocked notices land in the queue as strings that waitFor polls.
        ReflectionHelpers.callInstanceMethod(session, "initialize", ReflectionHelpers.ClassParameter.from(
                ITvInputSessionCallback.class, new ITvInputSessionCallback.Default() {
                    @Override
                    public void onContentAllowed() { framework.add("allowed"); }

                    @Override
                    public void onContentBlocked(String rating) { framework.add("blocked " + rating); }
                }));
        tune(channel);
        PlaybackController player = ReflectionHelpers.getField(session, "player");
        waitFor(() -> framework.contains("allowed"));
        // Allowed content leaves both flags clear: the video output's audioBlocked and the audio
        // output's inputBlocked.
        waitFor(() -> !player.videoOut.audioBlocked && !player.audioOut.inputBlocked);

        TvContentRating tvG = TvContentRating.createRating("com.android.tv", "US_TV", "US_TV_G");
        manager.addBlockedRating(tvG);
        // The blocked notice carries the rating in flattened form, hence flattenToString.
        waitFor(() -> framework.contains("blocked " + tvG.flattenToString()));
        waitFor(() -> player.videoOut.audioBlocked && player.audioOut.inputBlocked);

        // Unblocking that rating on the session clears both flags although the manager still lists
        // it as blocked.
        session.onUnblockContent(tvG);
        waitFor(() -> !player.videoOut.audioBlocked && !player.audioOut.inputBlocked);
    }

    @Test
    public void attestationWithNoServerReachableStoresError() throws Exception {
        SDTvInputService service = Robolectric.buildService(SDTvInputService.class).create().get();
        // With no server reachable the attestation fails, and the service stores the string error
        // under DtcpActivation.
        AppTest.withNoServerReachable(() -> service.sendAttestation(() -> AppTest.JWS));
        assertEquals("error", PreferenceManager.getDefaultSharedPreferences(service).getString("DtcpActivation", null));
    }

    @Test
    public void subtitlesReachTheOverlayPage() throws Exception {
        device.start();
        openSession();
        ViewUI page = session.onCreateOverlayView().findViewById(R.id.webView);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWebView web = shadowOf(page);
        // The overlay loads the bundled subtitles page from the app's assets.
        assertEquals("file:///android_asset/subtitles.html", web.getLastLoadedUrl());
        // the page registers its event, as subtitles.html does
        ReflectionHelpers.callInstanceMethod(web.getJavascriptInterface("external"), "RegisterSubtitleEvent",
                ReflectionHelpers.ClassParameter.from(String.class, "subtitle"));
        ((PlaybackListener) session).showSubtitle("5 Bravo");
        // captions turned off before the text reaches the main thread
        session.onSetCaptionEnabled(false);
        // Idling runs the posted subtitle, and the assertion shows the event is still dispatched,
        // with JSON-encoded detail, after captions were turned off.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("document.dispatchEvent(new CustomEvent('subtitle', {\"detail\":\"5 Bravo\"}));",
                web.getLastEvaluatedJavascript());
    }
}
