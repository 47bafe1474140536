/*
 * Hosts video playback from network tuner devices in a full-screen activity. onCreate checks the
 * native library, the diagnostics setting and the network, then discovers devices on a background
 * thread; when devices are found it lists decoders, inflates the layout and wires the surface
 * callback and the web UI. Playback goes through a PlaybackController held in session, addressed
 * by sessionId and guarded by lock: UI commands snapshot the id and forward it, while controller
 * callbacks compare their id with the current one before posting to the UI thread. Surface
 * creation rebuilds the controller, and display, permission and focus events keep secureDisplay
 * and the window mode current.
 */
package com.syvanex.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.tv.TvContentRating;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.JsonReader;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.syvanex.hdhomerun_record.RecordService;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class App extends Activity implements PlaybackListener, DisplayManager.DisplayListener, ChannelPublishCallback {

    /**
     * Matches a literal double quote so isWifiSecure can strip the quotes WifiInfo.getSSID puts
     * around a network name before comparing it with scan results.
     */
    public static final Pattern QUOTE_PATTERN = Pattern.compile("\"", Pattern.LITERAL);
    /**
     * Monitor for sessionId, videoReady and audioOnly, which are written from playback callbacks
     * and read from UI-thread commands.
     */
    public final Object lock = new Object();
    public final SurfaceCallback surfaceCallback;
    /**
     * Replaced by restartPlayer with a fresh controller bound to the current surface; the instance
     * made in the constructor has not had setup called on it.
     */
    public PlaybackController session;
    /**
     * Id of the latest connect call, starting at 0; callbacks that carry any other id are ignored.
     */
    public Integer sessionId;
    // Flags
    public boolean videoReady;
    /**
     * Set by onFormatChanged; together with videoReady it decides whether the audio-only message
     * is visible.
     */
    public boolean audioOnly;
    public SurfaceView surfaceView;
    public ViewUI viewUi;
    public TextView messageView;
    public SurfaceHolder surfaceHolder;
    public Surface surface;
    public SDAVSource sdavSource;
    /**
     * Cached result of the last isSecureDisplay call, returned as is by isDrmSupported.
     */
    public boolean secureDisplay;

    /**
     * The controller, id and surface callback exist before onCreate, so commands or callbacks that
     * arrive before any surface always have a session to address.
     */
    public App() {
        super();
        session = new PlaybackController(false);
        sessionId = 0;
        surfaceCallback = new SurfaceCallback();
    }

    /**
     * Rethrows the given exception unchanged; the dialog argument is not read.
     */
    public static void throwDialogError(RuntimeException e, DialogInterface d) {
        throw e;
    }

    /**
     * Lets any throwable, checked or not, escape a method with no throws clause; the returned
     * value is never produced, because sneakyThrow always throws.
     */
    public static void rethrowDialogError(Throwable e, DialogInterface d) {
        throw App.<RuntimeException>sneakyThrow(e);
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable propagates with its real
        // type and is never wrapped.
        throw (T) thrown;
    }

    /**
     * Returns the diagnostics deadline in epoch milliseconds, or -1 when diagnostics are off, and
     * turns native debug logging on or off to match. With initial true it only honours a stored
     * deadline that is still in the future; with initial false it starts a new ten-day window.
     * Example: enabled, initial true, stored deadline an hour ahead gives that deadline and debug
     * on; stored deadline in the past turns the preference off and gives -1.
     */
    public long updateDiagnostics(boolean initial) {
        long cnow = System.currentTimeMillis();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // cset defaults to now, so on the initial path a missing stored deadline equals cnow,
        // fails the greater-than test and switches diagnostics off.
        long cset = cnow;
        String key = getString(R.string.preferences_send_diagnostic_info_key);
        // A disabled preference wins on both paths, so no deadline is read or written.
        if (!preferences.getBoolean(key, false)) {
            SDAVSource.native_set_debug(false);
            return -1L;
        }
        if (initial) {
            cset = preferences.getLong("send_diagnostics_timeout_key", cnow);
            if (cset > cnow) {
                SDAVSource.native_set_debug(true);
                logDeviceInfo();
                return cset;
            }
            // Clearing the preference makes later calls return -1 until the user enables
            // diagnostics again.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key, false);
            editor.apply();
            SDAVSource.native_set_debug(false);
            return -1L;
        } else {
            // Diagnostics stay enabled for ten days
            cset = cnow + (1000 * 60 * 60 * 24 * 10);
            // Ten days is 1000*60*60*24*10 = 864,000,000 ms, which still fits in an int before
            // being added to the long cnow; storing it lets the next initial call in onCreate keep
            // diagnostics on.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("send_diagnostics_timeout_key", cset);
            editor.apply();
            SDAVSource.native_set_debug(true);
            logDeviceInfo();
        }
        return cset;
    }

    /**
     * Sends a single native debug line with the installed version name, falling back to "Unknown"
     * when the package lookup fails, and the Build fields of the device.
     */
    public final void logDeviceInfo() {
        String view_version = "Unknown";
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            view_version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String extra = "";
        // BASE_OS, SECURITY_PATCH and PREVIEW_SDK_INT exist only from API 23, so older devices log
        // without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            extra += ", base_os: " + Build.VERSION.BASE_OS;
            extra += ", security_patch: " + Build.VERSION.SECURITY_PATCH;
            extra += ", preview_sdk_int: " + Build.VERSION.PREVIEW_SDK_INT;
        }
        SDAVSource.native_debug_msg("APP: ", "DEBUG INFO "
                + ", view version: " + view_version
                + ", device: " + Build.DEVICE
                + ", hardware: " + Build.HARDWARE
                + ", display: " + Build.DISPLAY
                + ", manufacturer: " + Build.MANUFACTURER
                + ", model: " + Build.MODEL
                + ", product: " + Build.PRODUCT
                + ", brand: " + Build.BRAND
                + ", bootloader: " + Build.BOOTLOADER
                + ", board: " + Build.BOARD
                + ", codename: " + Build.VERSION.CODENAME
                + ", incremental: " + Build.VERSION.INCREMENTAL
                + ", release: " + Build.VERSION.RELEASE
                + ", sdk_int: " + Build.VERSION.SDK_INT
                + extra
        );
    }

    /**
     * Passes the current controller's source buffer to its native source and returns whatever
     * string the native layer gives back.
     */
    public final String nextAudioTrack() {
        return session.source.native_next_audio_track(session.source.sourceBuffer);
    }


    /**
     * Runs on the UI thread once discovery has found at least one device; it logs each decoder
     * with its MIME types and secure-playback support, then builds the playback screen.
     */
    public final void setupCodecViews() {
        MediaCodecInfo[] codecInfos = null;
        int mediaCodecInfosLength = 0;

        // Before API 21 codecs are read by index through static methods, so codecInfos stays null
        // and the loop uses getCodecInfoAt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mediaCodecInfosLength = MediaCodecList.getCodecCount();
        } else {
            MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
            codecInfos = list.getCodecInfos();
            mediaCodecInfosLength = codecInfos.length;
        }

        SDAVSource.native_debug_msg("APP: ", "Codecs supported: " + mediaCodecInfosLength);

        for (int index = 0; index < mediaCodecInfosLength; index++) {
            MediaCodecInfo mediaCodecInfo = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? MediaCodecList.getCodecInfoAt(index) : codecInfos[index];

            // Encoders are skipped, so only decoders are logged.
            if (mediaCodecInfo.isEncoder()) {
                continue;
            }

            // A failure while querying one codec is swallowed so the remaining codecs are still
            // logged.
            try {
                SDAVSource.native_debug_msg("APP: ", "Codec: " + index + ", name:" + mediaCodecInfo.getName());

                String[] types = mediaCodecInfo.getSupportedTypes();
                for (String type : types) {
                    MediaCodecInfo.CodecCapabilities codecCapabilities = mediaCodecInfo.getCapabilitiesForType(type);

                    // FEATURE_SecurePlayback can only be queried from API 21, so older devices log
                    // "unknown".
                    String secureDeviceSupport = "unknown";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (codecCapabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback)) {
                            secureDeviceSupport = "true";
                        } else {
                            secureDeviceSupport = "false";
                        }
                    }

                    SDAVSource.native_debug_msg("APP: ", "Codec: " + index + ", mime_type:" + type + ", secure: " + secureDeviceSupport);
                }
            } catch (Exception ignored) {
            }

        }

        // If inflation throws, an error dialog is shown and the view fields stay null; the null
        // checks in the callbacks below depend on that.
        try {
            setContentView(R.layout.activity_media_codec_player);
        } catch (RuntimeException e) {
            e.printStackTrace();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.unsupported_dev)
                    .setMessage(R.string.runtime_error)
                    .setOnDismissListener(new RuntimeErrorDismissListener(e))
                    .show();
            return;
        }

        surfaceView = findViewById(R.id.surfaceView1);
        // secureDisplay is computed as soon as the surface view exists.
        secureDisplay = isSecureDisplay(surfaceView);
        messageView = findViewById(R.id.textView1);
        viewUi = findViewById(R.id.webView1);
        // The surface callback is added last, so the restartPlayer call made from surfaceCreated
        // already finds viewUi set and can reload it.
        viewUi.setApp(this);
        surfaceView.getHolder().addCallback(surfaceCallback);

    }

    /**
     * Opens the preferences screen, passing whether AC3 passthrough is supported and the record
     * support status.
     */
    public final void openPreferences() {
        SDAVSource.native_debug_msg("APP: ", "Prefs edit");
        Bundle bundle = new Bundle();
        int recordStatus = AppFlags.getRecordSupportStatus(this);
        // A negative status means recording is unsupported; it is stored in the record preferences
        // file in multi-process mode, and commit writes it synchronously before the preferences
        // activity starts.
        if (recordStatus < 0) {
            SDAVSource.native_debug_msg("APP: ", "Record engine not supported: " + recordStatus);
            SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preferences_record), Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(getString(R.string.preferences_record_status_code_key), recordStatus);
            editor.commit();
        }
        bundle.putBoolean("ac3_passthrough_supported", AppFlags.isAc3PassthroughSupported(this));
        bundle.putInt("record_supported", recordStatus);
        Intent intent = new Intent(this, PreferencesActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Order matters: the first native call doubles as a load check, diagnostics must be
        // decided before the record service gets its timeout, and discovery or the network dialog
        // precede the TV input and record service steps, which run in both cases.
        super.onCreate(savedInstanceState);
        ConnectivityManager manager;
        NetworkInfo[] networkInfo = null;
        // A missing class or native library shows a dialog and returns early, leaving sdavSource
        // null, discovery not started and no display listener registered.
        try {
            SDAVSource.native_debug_msg("VERSION", "HDHomeRun VIEW 20190801 (Android " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI) + ")");
            logDeviceInfo();
        } catch (NoClassDefFoundError | Exception | UnsatisfiedLinkError e) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.unsupported_dev)
                    .setMessage(R.string.failed_native_lib)
                    .setOnDismissListener(new NativeLibraryErrorDismissListener(e))
                    .show();
            return;
        }
        long ctime = updateDiagnostics(true);
        // sendAttestation is handed over as the callback that receives attestation responses.
        sdavSource = new SDAVSource(this, this::sendAttestation);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        manager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        boolean connected = false;
        // Without ACCESS_NETWORK_STATE or a connectivity service networkInfo stays null, connected
        // stays false, and the network problem dialog is shown.
        if (manager != null && ActivityHelper.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                List<NetworkInfo> listNetwork = new ArrayList<>();
                Network[] allNetworks = manager.getAllNetworks();
                for (Network network : allNetworks) {
                    listNetwork.add(manager.getNetworkInfo(network));
                }
                networkInfo = listNetwork.toArray(new NetworkInfo[0]);
            } else {
                networkInfo = manager.getAllNetworkInfo();
            }
        }

        if (networkInfo != null) {
            // Only a connected wifi or ethernet network counts; every other network type leaves
            // connected false.
            for (NetworkInfo info : networkInfo) {
                switch (info.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                    case ConnectivityManager.TYPE_ETHERNET:
                        if (NetworkInfo.State.CONNECTED == info.getState()) {
                            connected = true;
                        }
                        break;
                }
            }
        }

        // With no connection a non-cancelable dialog is shown whose OK button closes the activity;
        // otherwise device discovery starts.
        if (connected) {
            searchDevices();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.net_problem_title);
            builder.setMessage(R.string.net_problem_desc);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.OK, (dialog, which) -> {
                dialog.dismiss();
                finish();
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        // Check status of Tv Input plugin
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Context context = getApplicationContext();
            // Channel publishing is tried only when the package manager reports the named TV
            // hardware feature.
            if (!context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")) {
                SDAVSource.native_debug_msg("APP: ", "Not fire tv");
            } else {
                TvInputManager inputManager = (TvInputManager) context.getSystemService(TV_INPUT_SERVICE);
                if (inputManager != null) {
                    String inputId = null;
                    for (TvInputInfo info : inputManager.getTvInputList()) {
                        // Looks for the TV input whose service belongs to this package; its id is
                        // what the publish task is given.
                        if (info.getServiceInfo().packageName.compareTo(context.getPackageName()) == 0) {
                            inputId = info.getId();
                            break;
                        }
                    }
                    if (inputId == null) {
                        SDAVSource.native_debug_msg("APP: ", "No id");
                    } else {
                        SDAVSource.native_debug_msg("APP: ", "tv input ID: " + inputId);
                        ChannelPublishTask task = new ChannelPublishTask(context, inputId, this);
                        SharedPreferences preferences = context.getSharedPreferences("preference_epg_sync", Context.MODE_PRIVATE);
                        String value = preferences.getString("bundle_key_input_id", null);
                        // The publish task is skipped when the epg sync preferences already hold
                        // an input id.
                        if (value == null) {
                            task.execute();
                        }
                    }
                } else {
                    SDAVSource.native_debug_msg("APP: ", "No tv manager");
                }
            }
        }
        // ctime is -1 when diagnostics are off, otherwise the deadline chosen by
        // updateDiagnostics.
        startRecordService(ctime);
        // This registration is paired with the unregister call in onDestroy; display added and
        // removed events recompute secureDisplay.
        DisplayManager dm = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        if (dm != null) {
            dm.registerDisplayListener(this, null);
        }
    }

    /**
     * When recording is enabled the service is started with the diagnostics timeout as an extra:
     * as a foreground service on API 26 and up, as a plain service on API 21 to 25, and not at all
     * below 21. When disabled, any running instance is stopped.
     */
    public void startRecordService(long debugTimeoutMs) {
        boolean recordEnabled = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean(getString(R.string.preferences_record_enable_key), false);
        Intent intent = new Intent(getApplicationContext(), RecordService.class);
        if (recordEnabled) {
            Bundle bundle = new Bundle();
            bundle.putLong("debug_timeout_ms", debugTimeoutMs);
            intent.putExtras(bundle);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                startService(intent);
            }
        } else {
            stopService(intent);
        }
    }

    /**
     * Returns true only when Play services are available, isWifiSecure passes, and every display
     * reports both FLAG_SECURE and FLAG_SUPPORTS_PROTECTED_BUFFERS. Only a true result touches the
     * view, and any exception gives false.
     */
    public final boolean isSecureDisplay(SurfaceView view) {
        GoogleApiAvailability gpa = GoogleApiAvailability.c;
        int status = gpa.isGooglePlayServicesAvailable(getApplicationContext());
        if (status != ConnectionResult.SUCCESS) {
            SDAVSource.native_debug_msg("APP: ", gpa.getErrorString(status));
            // Besides logging, the user is shown a Play services error notification.
            gpa.showErrorNotification(getApplicationContext(), status);
            return false;
        }
        try {
            if (!isWifiSecure()) {
                return false;
            }
            DisplayManager displayManager = (DisplayManager) App.this.getSystemService(Context.DISPLAY_SERVICE);
            Display[] displays = (displayManager != null) ? displayManager.getDisplays() : null;
            boolean secure = false;
            // No display manager or an empty display list leaves secure false, so the method
            // returns false.
            if (displays != null && displays.length != 0) {
                secure = true;
                for (Display display : displays) {
                    int flags = display.getFlags();
                    if (!((flags & Display.FLAG_SECURE) != 0 && (flags & Display.FLAG_SUPPORTS_PROTECTED_BUFFERS) != 0)) {
                        secure = false;
                        break;
                    }
                }
            }
            if (!secure) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        // Marks the surface view secure; this method never sets it back to false.
        view.setSecure(true);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any permission result, whatever the request code, re-runs the display check, since the
        // location permission changes what isWifiSecure returns.
        this.surfaceView = this.findViewById(R.id.surfaceView1);
        boolean securePrevious = secureDisplay;
        this.secureDisplay = isSecureDisplay(this.surfaceView);
        if (securePrevious != this.secureDisplay) {
            // Reload content to trigger update
            if (this.viewUi != null) {
                viewUi.reload();
            }
        }
    }

    /**
     * Logs the decoded attestation payload, posts the raw JWS to the activation endpoint, and
     * stores the server's string under DtcpActivation, or "error" when the request fails, returns
     * a non-200 status or an empty answer.
     */
    public final void sendAttestation(SafetyNetApi.AttestationResponse attestationResponse) {
        String dtcpStatus = "error";
        if (attestationResponse == null) {
            return;
        }
        try {
            // A JWS result has the form header.payload.signature, so element 1 after splitting on
            // dots is the payload, in the URL-safe Base64 alphabet.
            String payload = new String(Base64.decode(attestationResponse.getJwsResult().split("\\.")[1], Base64.URL_SAFE));
            JSONObject jsonObject = new JSONObject(payload);
            // The payload is re-indented with two spaces, split on line breaks, and each line sent
            // in pieces of at most 80 characters; a 200-character line becomes pieces of 80, 80
            // and 40.
            for (String s : jsonObject.toString(2).split("[\r\n]+")) {
                for (int i = 0; i < s.length(); i = i + 80) {
                    SDAVSource.native_debug_msg("APP: ", s.substring(i, Math.min(i + 80, s.length())));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The request body is the whole JWS string, not the decoded payload that was logged above.
        String jsonResult = attestationResponse.getJwsResult();
        try {
            URL url = new URL("https://api.vendor.example/api/cpact?platform=android");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // The user agent combines the app token with the platform's http.agent property.
            connection.setRequestProperty("User-agent", "View/20190801 " + System.getProperty("http.agent"));
            connection.setDoInput(true);
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(jsonResult.getBytes());
                output.flush();
            }
            int response = connection.getResponseCode();
            if (response != 200) {
                SDAVSource.native_debug_msg("APP: ", "server failure (status " + response + ")");
            } else {
                // Lenient mode lets the body be a bare top-level JSON value; only the first string
                // is read.
                try (JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream()))) {
                    reader.setLenient(true);
                    dtcpStatus = reader.nextString();
                }
                // An empty answer is stored as "error", the same as a failed request.
                if (dtcpStatus.isEmpty()) {
                    SDAVSource.native_debug_msg("APP: ", "empty response");
                    dtcpStatus = "error";
                }
            }
            connection.disconnect();
        } catch (IOException e) {
            SDAVSource.native_debug_msg("APP: ", "connection exception");
            e.printStackTrace();
        }

        // The status is written on every path that gets this far, failures included, and commit
        // writes it synchronously.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("DtcpActivation", dtcpStatus);
        editor.commit();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        // Full-screen and immersive flags are applied again every time the window gains focus, so
        // the screen returns to full-screen after focus comes back.
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            return;
        }
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    public final boolean getUserEnabledAc3State() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // AC3 counts as enabled when the user has never changed the setting.
        return sharedPreferences.getBoolean(getString(R.string.preferences_audio_use_ac3_key), true);
    }

    /**
     * Flushes the current session, then connects to the given URLs in order; a null array connects
     * with an empty list. The new id is stored under lock, so callbacks still arriving from the
     * old session are dropped.
     */
    public final void startPlayback(String... urls) {
        int sid;
        synchronized (lock) {
            sid = sessionId;
        }
        // The id is read under lock but the controller is called outside it, so the lock is never
        // held during controller work; this pattern repeats in the command methods below.
        session.flush(sid);
        LinkedList<String> parameterUrls = new LinkedList<>();
        int count = urls == null ? 0 : urls.length;
        for (int i = 0; i < count; i++) {
            parameterUrls.addLast(urls[i]);
        }
        synchronized (lock) {
            sessionId = session.connect(parameterUrls);
        }
    }

    public final void setPosition(int position) {
        int sid;
        synchronized (lock) {
            sid = sessionId;
        }
        session.seekTo(sid, position);
    }

    public final void adjustPosition(int offset) {
        int sid;
        synchronized (lock) {
            sid = sessionId;
        }
        session.seek(sid, offset);
    }

    public final void pausePlayback() {
        int sid;
        synchronized (lock) {
            sid = sessionId;
        }
        session.pause(sid);
    }

    public final void requestPosition() {
        int sid;
        synchronized (lock) {
            sid = sessionId;
        }
        session.requestPosition(sid);
    }

    public final void toggleZoom() {
        int sid;
        synchronized (lock) {
            sid = sessionId;
        }
        session.toggleZoom(sid);
    }

    public final void toggleSubtitleTrack() {
        int sid;
        synchronized (lock) {
            sid = sessionId;
        }
        session.toggleSubtitles(sid);
    }

    /**
     * Discovery runs on a new thread. When devices are found their ids become the native debug
     * prefix and the screen is built on the UI thread; otherwise a non-cancelable dialog offers
     * retry, which starts another discovery thread, or exit.
     */
    public final void searchDevices() {
        App app = App.this;
        (new Thread(() -> {
            List<DeviceInfo> devices = SDAVSource.discoverDevices();
            if (!devices.isEmpty()) {
                SDAVSource.native_set_debug_prefix(SDAVSource.formatDeviceIds(devices));
                runOnUiThread(App.this::setupCodecViews);
            } else {
                runOnUiThread(() -> {
                    new AlertDialog.Builder(app)
                            .setTitle(getString(R.string.no_devs_found_title))
                            .setMessage(getString(R.string.no_devs_found_msg))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.retry), (dialog, which) -> searchDevices())
                            .setNegativeButton(getString(R.string.exit), (dialog, which) -> finish())
                            .show();
                });
            }
        })).start();
    }

    @Override
    public void onProgress(Integer value) {
    }

    public void restartPlayer() {
        // Without a surface there is nothing to render to, so nothing is torn down; surfaceCreated
        // calls this again once a surface exists.
        if (surface == null) {
            return;
        }
        // The old controller is stopped before being replaced, and the new one is bound to the
        // current surface with this activity as its listener.
        session.stop();
        session = new PlaybackController(false);
        session.setup(this, sdavSource, surface, this);
        if (viewUi != null) {
            viewUi.loadUi();
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Resizes the video surface to the size the content root currently has.
        View content = getVideoView();
        setScaledVideoSize(content.getWidth(), content.getHeight());
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        // A non-initial diagnostics update starts a new ten-day window, and the record service
        // gets the new deadline before the player is rebuilt.
        startRecordService(updateDiagnostics(false));
        restartPlayer();
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Playback stops whenever the activity is no longer visible; onRestart or surfaceCreated
        // build a new controller.
        session.stop();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The surface callback and display listener are removed so neither calls back into a
        // destroyed activity.
        if (surfaceView != null) {
            surfaceView.getHolder().removeCallback(surfaceCallback);
        }
        DisplayManager dm = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        if (dm != null) {
            dm.unregisterDisplayListener(this);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the running-low, running-critical, moderate and complete levels reach the
        // controller; other levels are ignored.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
                || level == ComponentCallbacks2.TRIM_MEMORY_MODERATE || level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            session.reportLowMemory(level);
        }
    }


    @Override
    public void onDisplayAdded(int displayId) {
        // Adding or removing a display recomputes secureDisplay; unlike a permission result, this
        // does not reload the web UI.
        this.surfaceView = findViewById(R.id.surfaceView1);
        this.secureDisplay = isSecureDisplay(this.surfaceView);
    }

    @Override
    public void onDisplayChanged(int displayId) {

    }

    @Override
    public void onDisplayRemoved(int displayId) {
        this.surfaceView = findViewById(R.id.surfaceView1);
        this.secureDisplay = isSecureDisplay(this.surfaceView);
    }

    @Override
    public final void onPictureInPictureModeChanged(boolean inPip) {
        // Without the web UI nothing changes; in picture-in-picture the UI is hidden and the
        // surface fitted to the smaller content area.
        if (viewUi == null) {
            return;
        }
        if (inPip) {
            viewUi.setVisibility(View.INVISIBLE);
            View content = getVideoView();
            setScaledVideoSize(content.getWidth(), content.getHeight());
        } else {
            viewUi.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true when no wifi connection has completed, when the scan list is null or empty, or
     * when the first scan result with the current SSID lists WPA2, WPA or WEP. It returns false
     * without the coarse location permission, when no result has the SSID, when the first matching
     * result has none of those, or on an exception.
     */
    public final boolean isWifiSecure() {
        try {
            WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = (manager != null) ? manager.getConnectionInfo() : null;
            if (info == null || info.getSupplicantState() != SupplicantState.COMPLETED) {
                return true;
            }
            // Quotes are removed so a connection name shown as "home" in quotes compares equal to
            // home in a scan result.
            String ssid = QUOTE_PATTERN.matcher(info.getSSID()).replaceAll(Matcher.quoteReplacement(""));
            if (ActivityHelper.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            List<ScanResult> scanResults = manager.getScanResults();
            if (scanResults != null && !scanResults.isEmpty()) {
                for (ScanResult result : scanResults) {
                    if (!Objects.equals(ssid, result.SSID)) {
                        continue;
                    }
                    String requestList = result.capabilities;
                    // A capabilities string such as [WPA2-PSK-CCMP][ESS] is accepted at the first
                    // check; the WPA check would also match it.
                    if (requestList.contains("WPA2")) {
                        return true;
                    }
                    if (requestList.contains("WPA")) {
                        return true;
                    }
                    if (requestList.contains("WEP")) {
                        return true;
                    }
                    // Only the first scan entry with a matching SSID is examined.
                    break;
                }
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Updates from a stale session are dropped before anything is posted. The view receives the
     * position first, then the duration, then whether the stream is seekable.
     */
    @Override
    public final void onPositionUpdate(int sid, long duration, long position, long seekable) {
        int current;
        synchronized (lock) {
            current = sessionId;
        }
        // Position updates from an earlier session are discarded.
        if (current != sid) {
            return;
        }
        runOnUiThread(() -> {
            if (viewUi == null) {
                return;
            }
            viewUi.sendPosition(position, duration, seekable);
        });
    }

    @Override
    public final void onPlaybackError(int sid, String message) {
        int current;
        synchronized (lock) {
            current = sessionId;
        }
        if (current != sid) {
            return;
        }
        // Both views must exist before the message view is hidden and the end of playback is
        // reported to the web UI.
        runOnUiThread(() -> {
            if (messageView == null) {
                return;
            }
            if (viewUi == null) {
                return;
            }
            messageView.setVisibility(View.GONE);
            viewUi.sendPlayEnded(message);
        });
    }

    /**
     * Unlike onPlaybackError, there is no session id check here, so errors from any session reach
     * the UI.
     */
    @Override
    public final void onConnectFailed(int sid, String message) {
        runOnUiThread(() -> {
            if (messageView == null) {
                return;
            }
            if (viewUi == null) {
                return;
            }
            messageView.setVisibility(View.GONE);
            viewUi.sendPlayEnded(message);
        });
    }

    @Override
    public void onPublishComplete() {
    }

    @Override
    public final void showMessage(String message) {
        // The text is passed to the web UI as a subtitle track event.
        runOnUiThread(() -> {
            if (viewUi == null) {
                return;
            }
            viewUi.sendSubtitleTrackEvent(message);
        });
    }

    @Override
    public final void showSubtitle(String status) {
        runOnUiThread(() -> {
            if (viewUi == null) {
                return;
            }
            viewUi.sendSubtitleEvent(status);
        });
    }

    @Override
    public final void setVideoSize(int width, int height) {
        // The width and height are not used; the call only records that video arrived, and if
        // audio-only was already set it hides the audio-only message.
        synchronized (lock) {
            videoReady = true;
            if (audioOnly) {
                runOnUiThread(() -> {
                    if (messageView == null) {
                        return;
                    }
                    messageView.setVisibility(View.GONE);
                });
            }
        }
    }

    @Override
    public final void onFormatChanged(int channelCount, int sampleRate) {
        // The channel count and sample rate are not used. The audio-only message is shown only if
        // no video size has arrived yet, so video followed by audio never shows it, while audio
        // followed by video shows it and then hides it.
        synchronized (lock) {
            audioOnly = true;
            if (!videoReady) {
                runOnUiThread(() -> {
                    if (messageView == null) {
                        return;
                    }
                    messageView.setText(R.string.audio_only);
                    messageView.setVisibility(View.VISIBLE);
                });
            }
        }
    }

    @Override
    public final void onConnected() {
        // Each new connection clears both flags, so the audio-only decision starts over for every
        // stream.
        synchronized (lock) {
            videoReady = false;
            audioOnly = false;
        }
        runOnUiThread(() -> {
            if (messageView == null) {
                return;
            }
            messageView.setVisibility(View.GONE);
        });
    }

    @Override
    public final void setScaledVideoSize(int width, int height) {
        // The layout change always happens on the UI thread, whichever thread calls.
        runOnUiThread(() -> {
            if (surfaceView == null) {
                return;
            }
            ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            surfaceView.setLayoutParams(layoutParams);
        });
    }

    @Override
    public void setContentRating(TvContentRating contentRating) {

    }

    @Override
    public final boolean isDrmSupported() {
        // Returns the cached secureDisplay at once; requesting the permission only changes it
        // later, when onRequestPermissionsResult recomputes it.
        if (ActivityHelper.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Only ask for the location permission while connected to wifi
            WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = (manager != null) ? manager.getConnectionInfo() : null;
            if (info != null && info.getSupplicantState() == SupplicantState.COMPLETED) {
                ActivityHelper.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            }
        }

        return secureDisplay;
    }

    @Override
    public final View getVideoView() {
        // The content root is used as the reference size for scaling the video surface.
        return findViewById(android.R.id.content);
    }

    /**
     * Keeps surface and surfaceHolder in step with the surface view: creation rebuilds the player
     * when either changed, and destruction stops playback and clears both so restartPlayer stays
     * idle until the next creation.
     */
    private final class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // A size or format change is passed to the controller under the current session id.
            SDAVSource.native_debug_msg("APP: ", "Surface Changed" + ", width: " + width + ", height: " + height + ", format: " + format);
            int sid;
            synchronized (lock) {
                sid = App.this.sessionId;
            }
            session.displayChanged(sid);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            SurfaceHolder surfaceHolderPrevious = App.this.surfaceHolder;
            Surface surfacePrevious = App.this.surface;
            SDAVSource.native_debug_msg("APP: ", "Surface Created");

            App.this.surfaceHolder = holder;
            App.this.surface = App.this.surfaceHolder.getSurface();
            // Only restart playback when the holder or surface actually changed
            if (!Objects.equals(App.this.surfaceHolder, surfaceHolderPrevious)) {
                restartPlayer();
            } else if (!Objects.equals(App.this.surface, surfacePrevious)) {
                restartPlayer();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            SDAVSource.native_debug_msg("APP: ", "Surface Destroyed");
            // Playback stops before the fields are cleared; with surface null, a restartPlayer
            // call from onRestart does nothing until surfaceCreated runs.
            session.stop();
            App.this.surface = null;
            App.this.surfaceHolder = null;
        }
    }
}
