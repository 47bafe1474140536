/*
 * Drives the App activity under Robolectric against TunerDevice instances published for discovery,
 * checking what it shows at start, how it answers the page's bridge calls, and how it reacts to
 * settings, keys, displays and permissions. Each test builds its activities through start(), which
 * records the controller so tearDown can destroy it, and its devices through device(), which
 * tearDown closes before publishing none. Work that discovery finishes on another thread is waited
 * for with await, which pumps the main looper. Bridge methods are called by reflection through
 * call, and their replies are read back from the last evaluated script with detail.
 */
package com.syvanex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.syvanex.hdhomerun_record.RecordService;
import com.syvanex.stub.TunerDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** The launcher activity from its start, with the tuner-device stand-in, and the page's bridge calls. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Every device started through device() is kept here so tearDown can close it, whether or not
     * the test published it.
     */
    private final List<TunerDevice> devices = new ArrayList<>();
    /**
     * Controllers of activities built through start(); tearDown winds each one down, so a test
     * that destroys one itself must remove it from here first, as
     * displayChangesAreFollowedUntilDestroyed does.
     */
    private final List<ActivityController<App>> started = new ArrayList<>();
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Set before any activity is built, so the value is already in place when App starts up in
        // each test.
        System.setProperty("syvanex.ssdp.group", "127.0.0.1");
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Only the permission is granted here; whether a connected network exists is left to
        // online(), and noNetworkDialogOkFinishes depends on not calling it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
    }

    @After
    public void tearDown() {
        for (ActivityController<App> controller : started) {
            // Pause, stop and destroy run in the order the lifecycle requires, and before the
            // devices are closed.
            controller.pause().stop().destroy();
        }
        for (TunerDevice device : devices) {
            device.close();
        }
        // Called with no devices once all are closed, so the next test starts with nothing
        // published, as the no-device dialog test needs.
        TunerDevice.publish();
    }

    private void online() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registers one connected, available wifi network with id 42 on the shadow connectivity
        // manager; tests that skip this start with no network.
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(42), ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private TunerDevice device(int id) throws IOException {
        // The second argument is "auth" followed by the id in decimal; the device is started
        // before it is returned and recorded for closing.
        TunerDevice device = new TunerDevice(id, "auth" + id).start();
        devices.add(device);
        return device;
    }

    private App start() {
        // setup() takes the activity through create, start and resume, so anything App does at
        // launch has already run when this returns.
        ActivityController<App> controller = Robolectric.buildActivity(App.class).setup();
        started.add(controller);
        return controller.get();
    }

    /** Starts App on a network with one tuner and waits for the views discovery brings up. */
    private App startWithDevice() throws Exception {
        online();
        TunerDevice.publish(device(0x1012ABCD));
        App activity = start();
        await(() -> activity.viewUi != null);
        return activity;
    }

    /** Runs the main looper until done holds; discovery runs on its own thread and posts back. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of draining the main looper and sleeping 10 ms, about five seconds of
        // waiting, before the final assert fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Calls a method of the page's bridge object "external", as the page's script does. */
    private static void call(App activity, String name, Object... args) throws Exception {
        Object external = shadowOf(activity.viewUi).getJavascriptInterface("external");
        for (Method method : external.getClass().getMethods()) {
            // Matches on name and argument count only, taking the first such public method; boxed
            // arguments such as 0.5 are unboxed by invoke into double parameters.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                method.invoke(external, args);
                // Idling after the call lets anything the bridge posted to the main thread run
                // before the caller checks results.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when no public method matches, so a misspelt bridge name fails the test.
        throw new NoSuchMethodException(name);
    }

    /** The detail of the last event the bridge sent to the page, which must be the named one. */
    private static Object detail(App activity, String event) throws Exception {
        String js = shadowOf(activity.viewUi).getLastEvaluatedJavascript();
        String head = "document.dispatchEvent(new CustomEvent('" + event + "', ";
        // Fails with the whole script as its message when the last event was not the named one.
        assertTrue(js, js.startsWith(head));
        // Drops the prefix and the three characters that close the call; for a volume event ending
        // in {"detail":0.5})); this leaves {"detail":0.5}, and get returns 0.5 as a Number, while
        // list events carry their JSON as a string to parse again.
        return new JSONObject(js.substring(head.length(), js.length() - 3)).get("detail");
    }

    /**
     * Returns the Value of the first entry whose Name matches, or null when none does, so a
     * missing setting fails the assertEquals that uses it.
     */
    private static String setting(JSONArray settings, String name) throws Exception {
        for (int i = 0; i < settings.length(); i++) {
            if (settings.getJSONObject(i).getString("Name").equals(name)) {
                return settings.getJSONObject(i).getString("Value");
            }
        }
        return null;
    }

    /** What native debug output prints for one message. */
    private static String debugOutput() {
        // System.err is swapped for a buffer only around the one native_debug_msg call and put
        // back in finally, even if the call throws; the print stream autoflushes, so out holds
        // everything written.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            SDAVSource.native_debug_msg("T", "m");
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }

    @Test
    public void devicesFoundShowPlayerAndPageAndDiscoverSendsThem() throws Exception {
        online();
        // The second device also reports storage "engine-1"; this order is the order the
        // assertions below expect in the debug prefix and in the discover list.
        TunerDevice.publish(device(0x1012ABCD), device(0x10A0BEEF).storage("engine-1"));
        App activity = start();
        await(() -> activity.viewUi != null);
        assertTrue(activity.findViewById(R.id.surfaceView1) instanceof SurfaceView);
        assertTrue(activity.findViewById(R.id.textView1) instanceof TextView);
        assertSame(activity.viewUi, activity.findViewById(R.id.webView1));
        SDAVSource.native_set_debug(true);
        // With debug on, each message starts with the IDs of the found devices joined by '|', then
        // the tag, a colon and the message.
        assertTrue(debugOutput().startsWith("1012ABCD|10A0BEEF:T: m"));

        // The surface arrives: the player is set up and the page is loaded.
        Surface surface = new Surface(new SurfaceTexture(false));
        // The fake holder hands out a Surface over a real SurfaceTexture instead of its own.
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        // Each callback App registered on the view's holder gets surfaceCreated, as the system
        // would call it once the surface exists.
        for (SurfaceHolder.Callback callback : shadowOf(activity.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        String url = shadowOf(activity.viewUi).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://ui."));
        assertTrue(url, url.contains("/ui/android.html?Platform=Android."));

        // The bridge first learns the event name to dispatch under; the discover reply then comes
        // from another thread, so it is waited for rather than read at once.
        call(activity, "RegisterDiscoverAsync", "discover");
        call(activity, "DiscoverAsync");
        await(() -> String.valueOf(shadowOf(activity.viewUi).getLastEvaluatedJavascript()).contains("'discover'"));
        // The detail is a string holding JSON array text, one object per found device, in the
        // order they were published.
        JSONArray found = new JSONArray((String) detail(activity, "discover"));
        assertEquals(2, found.length());
        assertEquals("1012ABCD", found.getJSONObject(0).getString("DeviceID"));
        assertEquals(devices.get(0).baseUrl(), found.getJSONObject(0).getString("BaseURL"));
        assertEquals("engine-1", found.getJSONObject(1).getString("StorageID"));
    }

    @Test
    public void noDeviceDialogRetrySearchesAgainAndExitFinishes() throws Exception {
        online();
        App first = start();
        // Discovery finds nothing on another thread before the dialog appears, so the dialog is
        // waited for.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_devs_found_title), shadowOf(dialog).getTitle().toString());
        // The negative button is the exit choice: it finishes this activity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isFinishing());

        // Clearing the shadow's record makes the next await wait for the second activity's own
        // dialog instead of returning on the first one.
        ShadowAlertDialog.reset();
        App activity = start();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The device is published only after the dialog is showing, so it is the retry from the
        // positive button that finds it and brings up the page view.
        TunerDevice.publish(device(0x1012ABCD));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> activity.viewUi != null);
    }

    @Test
    public void noNetworkDialogOkFinishes() {
        // Without online() there is no network, and the dialog is already showing when setup()
        // returns, so no waiting is needed.
        App activity = start();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.net_problem_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appSettingsAreStoredAndApplied() throws Exception {
        App activity = startWithDevice();
        call(activity, "RegisterAppSettingsAsync", "settings");
        call(activity, "GetAppSettingsAsync");
        JSONArray settings = new JSONArray((String) detail(activity, "settings"));
        assertEquals("OFF", setting(settings, "Send diagnostic information"));
        assertEquals("OFF", setting(settings, "Use this device for making recordings"));
        assertEquals("OFF", setting(settings, "Early access to new features"));

        // Empties the record of stopped services, so the stop checked below can only come from
        // switching recording off.
        while (shadowOf(app).getNextStoppedService() != null) {
        }
        call(activity, "SetAppSetting", "Use this device for making recordings", "ON");
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RecordService.class.getName(), service.getComponent().getClassName());
        // The extra defaults to 0 in this read, so -1 shows App set it.
        assertEquals(-1L, service.getLongExtra("debug_timeout_ms", 0));
        // A second read gives null only if switching recording on started the service a single
        // time.
        assertNull("started once", shadowOf(app).getNextStartedService());
        call(activity, "SetAppSetting", "Use this device for making recordings", "OFF");
        assertEquals(RecordService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        call(activity, "SetAppSetting", "Send diagnostic information", "ON");
        assertTrue(prefs.getBoolean(app.getString(R.string.preferences_send_diagnostic_info_key), false));
        // Ten days is 864,000,000 ms; the minute of slack covers the time between App computing
        // the deadline and this check.
        long tenDays = 10L * 24 * 60 * 60 * 1000;
        assertTrue(prefs.getLong("send_diagnostics_timeout_key", 0) >= System.currentTimeMillis() + tenDays - 60000);

        call(activity, "SetAppSetting", "Early access to new features", "ON");
        assertTrue(shadowOf(activity.viewUi).getLastLoadedUrl().startsWith("https://uibeta."));
        call(activity, "GetAppSettingsAsync");
        settings = new JSONArray((String) detail(activity, "settings"));
        assertEquals("ON", setting(settings, "Send diagnostic information"));
        assertEquals("ON", setting(settings, "Early access to new features"));
    }

    @Test
    public void ac3SettingIsOfferedWithAnAc3OutputAndDefaultsOn() throws Exception {
        // An HDMI output that takes AC3 (the builder leaves the port's encodings unset).
        AudioDeviceInfo hdmi = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_HDMI).build();
        // Sets mFormats on the device's mPort by reflection so the HDMI output lists only
        // ENCODING_AC3.
        ReflectionHelpers.setField(ReflectionHelpers.getField(hdmi, "mPort"), "mFormats", new int[]{AudioFormat.ENCODING_AC3});
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // This HDMI output is the only output device App can see.
        shadowOf(audio).setOutputDevices(Collections.singletonList(hdmi));
        App activity = startWithDevice();
        call(activity, "RegisterAppSettingsAsync", "settings");
        call(activity, "GetAppSettingsAsync");
        JSONArray settings = new JSONArray((String) detail(activity, "settings"));
        // With an AC3 output the setting is listed and reads ON though nothing stored it.
        assertEquals("ON", setting(settings, "Use AC3 passthrough when possible"));
        assertTrue(activity.getUserEnabledAc3State());
    }

    @Test
    public void volumeAndBacklightCallsSendTheNewValues() throws Exception {
        App activity = startWithDevice();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        call(activity, "RegisterVolumeAsync", "volume");
        call(activity, "SetVolumeAsync", 0.5);
        // Example: with a maximum of 15 this is 7, and the reply is 7/15, about 0.467.
        int half = (int) Math.floor(max * 0.5);
        assertEquals(half, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals((double) half / max, ((Number) detail(activity, "volume")).doubleValue(), 1e-9);
        // Asking again for 0.5, which lies between two steps, moves it one step up.
        call(activity, "SetVolumeAsync", 0.5);
        // In that example 7/15 is below 0.5, so the second request lands on 8.
        assertEquals(half + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        call(activity, "RegisterBacklightAsync", "backlight");
        call(activity, "SetBacklightAsync", 0.8);
        call(activity, "AdjustBacklightAsync", -0.2);
        // 0.8 is set, then -0.2 is applied to it, leaving 0.6 on the window's screenBrightness and
        // in the reply.
        assertEquals(0.6, activity.getWindow().getAttributes().screenBrightness, 1e-6);
        assertEquals(0.6, ((Number) detail(activity, "backlight")).doubleValue(), 1e-6);
        call(activity, "AdjustBacklightAsync", -1.0);
        // From 0.6, a change of -1.0 would give -0.4; the reply is exactly 0.0, so the result is
        // held at zero.
        assertEquals(0.0, ((Number) detail(activity, "backlight")).doubleValue(), 0);
    }

    @Test
    public void menuCallKeysAndPictureInPicture() throws Exception {
        App activity = startWithDevice();
        call(activity, "ShowApplicationMenu");
        Intent menu = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), menu.getComponent().getClassName());
        // Both extras are read with defaults App's values can't equal: no AC3 output was given
        // here, and recording is reported as 0.
        assertFalse(menu.getBooleanExtra("ac3_passthrough_supported", true));
        assertEquals(0, menu.getIntExtra("record_supported", -1));

        // So do 13 presses of a media key, each within two seconds of the one before.
        KeyEvent play = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        for (int i = 0; i < 12; i++) {
            activity.viewUi.dispatchKeyEvent(play);
        }
        // After 12 presses no activity has been started yet.
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.viewUi.dispatchKeyEvent(play);
        assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        call(activity, "ToggleFullscreen");
        // ToggleFullscreen puts the activity into picture-in-picture; the mode-change callbacks
        // below are called by hand, hiding the page view on entry and showing it again on exit.
        assertTrue(activity.isInPictureInPictureMode());
        activity.onPictureInPictureModeChanged(true);
        assertEquals(View.INVISIBLE, activity.viewUi.getVisibility());
        activity.onPictureInPictureModeChanged(false);
        assertEquals(View.VISIBLE, activity.viewUi.getVisibility());
    }

    @Test
    public void diagnosticsExpireAtStart() throws Exception {
        String key = app.getString(R.string.preferences_send_diagnostic_info_key);
        // Diagnostics on with a deadline of Long.MAX_VALUE, which no clock reaches, while native
        // debug is switched off.
        prefs.edit().putBoolean(key, true).putLong("send_diagnostics_timeout_key", Long.MAX_VALUE).commit();
        SDAVSource.native_set_debug(false);
        start();
        assertTrue(prefs.getBoolean(key, false));
        // Native debug output appears anyway, so an unexpired diagnostics setting turns debug on
        // at start.
        assertFalse(debugOutput().isEmpty());

        // A deadline 1 ms after the epoch is long past, so the next start clears the setting and
        // debug output stays empty.
        prefs.edit().putLong("send_diagnostics_timeout_key", 1).commit();
        start();
        assertFalse(prefs.getBoolean(key, true));
        assertEquals("", debugOutput());
        // Native debug is switched back on before the test ends.
        SDAVSource.native_set_debug(true);
    }

    @Test
    public void secureDisplayNeedsASecureWifiAndSecureDisplays() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The connected network "home" appears in the scan list with a WPA2 entry, and the default
        // display reports both secure output and protected buffers.
        shadowOf(info).setSSID("home");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        ScanResult scan = new ScanResult();
        scan.SSID = "home";
        scan.capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowOf(wifi).setScanResults(Arrays.asList(scan));
        shadowOf(ShadowDisplay.getDefaultDisplay()).setFlags(Display.FLAG_SECURE | Display.FLAG_SUPPORTS_PROTECTED_BUFFERS);
        App activity = startWithDevice();

        // On wifi without the location permission the scan list can't be read: it is asked for.
        assertFalse(activity.isDrmSupported());
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The answer re-checks; the result flips, so the page reloads.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED; the request code passed is 0.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{0});
        assertTrue(activity.isDrmSupported());
        // One reload shows the re-check changed the result the page was first loaded with.
        assertEquals(1, shadowOf(activity.viewUi).getReloadInvocations());
        // With only [ESS] left in the scan result's capabilities, the same network counts as not
        // secure.
        scan.capabilities = "[ESS]";
        assertFalse(activity.isWifiSecure());
    }

    @Test
    public void displayChangesAreFollowedUntilDestroyed() throws Exception {
        App activity = startWithDevice();
        // Clearing the field shows whether a display change makes App look up its views again.
        activity.surfaceView = null;
        ShadowDisplayManager.addDisplay("w640dp-h480dp");
        shadowOf(Looper.getMainLooper()).idle();
        // Adding a display and running the main looper puts surfaceView1 back in the field.
        assertSame(activity.findViewById(R.id.surfaceView1), activity.surfaceView);

        // Removed from started so tearDown doesn't wind this activity down a second time.
        ActivityController<App> controller = started.remove(0);
        controller.pause().stop().destroy();
        activity.surfaceView = null;
        ShadowDisplayManager.addDisplay("w640dp-h480dp");
        shadowOf(Looper.getMainLooper()).idle();
        // After destroy, a display change no longer touches the activity.
        assertNull(activity.surfaceView);
    }

    /** A device where the media library is missing: its first call fails to link. */
    @Implements(SDAVSource.class)
    public static class ShadowMissingLibrary {
        /**
         * Replaces SDAVSource's own static initializer with one that does nothing, so the class
         * loads in this test.
         */
        @Implementation
        protected static void __staticInitializer__() {
        }

        /**
         * Throws the error a call into an unloaded native library raises.
         */
        @Implementation
        protected static void native_debug_msg(String tag, String message) {
            throw new UnsatisfiedLinkError("no media library");
        }
    }

    @Test
    @Config(shadows = ShadowMissingLibrary.class)
    public void missingNativeLibraryShowsUnsupportedDevice() {
        // online() is not called, yet the latest dialog is the unsupported-device one, with the
        // library failure as its message.
        App activity = start();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.unsupported_dev), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.failed_native_lib), shadowOf(dialog).getMessage().toString());
        assertNull(activity.sdavSource);
    }

    /** A JWS whose payload is in the URL-safe alphabet, unpadded, and holds a '-'. */
    public static final String JWS = "h." + Base64.encodeToString("{\"nonce\":\"~~~~\"}".getBytes(),
            Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".s";

    /** Runs send with HTTPS requests going to a proxy on a closed local port, so they fail without leaving the machine. */
    public static void withNoServerReachable(Runnable send) throws IOException {
        // Port 0 asks for any free port; closing the socket at once leaves a local port number
        // nothing listens on, so connections to the proxy are refused.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        socket.close();
        // The proxy properties are cleared in finally, so later code in the same JVM connects
        // directly even if send throws.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(socket.getLocalPort()));
        try {
            send.run();
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    @Test
    public void attestationWithNoServerReachableStoresError() throws Exception {
        App activity = start();
        // The supplier hands App the JWS above; with the proxy refusing connections, sending
        // fails.
        withNoServerReachable(() -> activity.sendAttestation(() -> JWS));
        // The failure is recorded as "error" under DtcpActivation.
        assertEquals("error", prefs.getString("DtcpActivation", null));
    }
}
