/*
 * Implements a TV input service whose sessions tune channels from discovered network tuners and
 * report playback, tracks, time shift, parental ratings and subtitles back to the TV framework.
 * The service builds one SDAVSource at creation and hands it sendAttestation as a callback. Each
 * onCreateSession replaces the stored TunerSession. Inside a session, onTune hands the channel URI
 * to TuneTask, which runs on its own handler thread, looks up the channel's display number in a
 * map built from device discovery, and calls PlaybackController.connect. The serial that connect
 * returns is guarded by lock and tags later player calls, and connect or playback failures
 * carrying another serial are dropped.
 */
package com.syvanex.view.tif;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.display.DisplayManager;
import android.media.PlaybackParams;
import android.media.tv.TvContentRating;
import android.media.tv.TvContract;
import android.media.tv.TvInputManager;
import android.media.tv.TvInputService;
import android.media.tv.TvTrackInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.JsonReader;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.syvanex.view.ChannelMap;
import com.syvanex.view.CompatActivityBase;
import com.syvanex.view.DeviceInfo;
import com.syvanex.view.GuideChannel;
import com.syvanex.view.PlaybackController;
import com.syvanex.view.PlaybackListener;
import com.syvanex.view.R;
import com.syvanex.view.SDAVSource;
import com.syvanex.view.ViewUI;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SDTvInputService extends TvInputService
{
    public SDAVSource sdavSource;
    public TunerSession tunerSession;

    @Override
    public final void onCreate() {
        super.onCreate();
        SDAVSource.native_debug_msg("VERSION", "HDHomeRun VIEW 20190801 (Android TIF)");

        // The method reference is passed to SDAVSource, so sendAttestation runs whenever the
        // source delivers an attestation response.
        sdavSource = new SDAVSource(this, this::sendAttestation);
    }

    /**
     * Forwards memory pressure to the current session's player, but only for RUNNING_LOW,
     * RUNNING_CRITICAL, MODERATE and COMPLETE. Every other level, including levels not listed in
     * the switch, leaves report false and returns early.
     */
    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);

        if (tunerSession == null) {
            return;
        }

        boolean report = false;
        switch (level) {
            case TRIM_MEMORY_RUNNING_MODERATE:
                break;
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_RUNNING_CRITICAL:
                report = true;
                break;
            case TRIM_MEMORY_UI_HIDDEN:
            case TRIM_MEMORY_BACKGROUND:
                break;
            case TRIM_MEMORY_MODERATE:
            case TRIM_MEMORY_COMPLETE:
                report = true;
                break;
        }

        if (!report) {
            return;
        }

        tunerSession.player.reportLowMemory(level);
    }

    /**
     * Each call overwrites tunerSession, so onTrimMemory and getTunerSession reach only the most
     * recently created session.
     */
    @Override
    public final TvInputService.Session onCreateSession(String inputId) {
        tunerSession = new TunerSession(this);
        return tunerSession;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    private final class TunerSession extends TvInputService.Session implements PlaybackListener
    {
        /**
         * One hour, 3,600,000 ms, is the furthest back onTimeShiftGetStartPosition lets the start
         * position reach.
         */
        private static final int MAX_TIME_SHIFT_MS = 60 * 60 * 1000;
        public PlaybackController player;

        public final Context context;
        /**
         * The pattern is compiled as a literal double quote and is used to strip the quotes around
         * the connected SSID.
         */
        public final Pattern quotePattern;
        public final List<TvTrackInfo> tracks;
        public final PlaybackSpeedController speedController;
        public final TuneTask tuneTask;
        public ViewUI subtitleView;
        public TvInputManager tvInputManager;
        public TvTrackInfo videoTrack;
        public Surface surface;
        public int selectedAudioTrack;
        public boolean isFireTv;
        public boolean parentalControlsBlocking;

        /**
         * Holds the connection id returned by player.connect. It is read and written under lock,
         * and failure callbacks compare it against their own serial so that reports from an older
         * connection are ignored.
         */
        public Integer serial = 0;
        /**
         * timeShiftBaseMs is wall-clock milliseconds taken when buffering switches on.
         * streamPositionSeconds is the latest position from onPositionUpdate.
         */
        public long timeShiftBaseMs, streamPositionSeconds;
        /**
         * Guards serial between the tune thread, which assigns it, and the callbacks and controls
         * that read it.
         */
        public final Object lock = new Object();

        public TunerSession(Context context) {
            super(context);

            this.context = context;
            this.speedController = new PlaybackSpeedController();
            this.tuneTask = new TuneTask();
            this.tracks = new ArrayList<>();
            this.quotePattern = Pattern.compile("\"", Pattern.LITERAL);

            this.tvInputManager = (TvInputManager)SDTvInputService.this.getApplicationContext().getSystemService(Context.TV_INPUT_SERVICE);
            this.isFireTv = context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
            // Blocking is enabled only when parental controls are on, the Fire TV system feature
            // is present and the API level is 22 or higher. On any other device the flag is false.
            this.parentalControlsBlocking =
                this.tvInputManager != null && this.tvInputManager.isParentalControlsEnabled() &&
                (this.isFireTv && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1);
            this.player = new PlaybackController(parentalControlsBlocking);

            // Reschedule persisted jobs
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                if (jobScheduler == null) {
                    return;
                }
                List<JobInfo> jobInfos = jobScheduler.getAllPendingJobs();
                if (jobInfos.isEmpty()) {
                    return;
                }
                for (JobInfo job : jobInfos) {
                    if (job.isPersisted()) {
                        jobScheduler.schedule(job);
                    }
                }
            }
        }

        @Override
        public View getVideoView() {
            return null;
        }

        @Override
        public View onCreateOverlayView() {

            LayoutInflater inflater = (LayoutInflater)SDTvInputService.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null) {
                return null;
            }

            // The subtitle view lookup and page load are posted to the main looper, so
            // subtitleView stays null until that post runs and showSubtitle drops text until then.
            View v = inflater.inflate(R.layout.overlay, null);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> {
                subtitleView = v.findViewById(R.id.webView);
                subtitleView.loadUrl("file:///android_asset/subtitles.html");
            });

            return v;
        }

        /**
         * quitSafely lets the tune thread finish messages already due, then stops its looper.
         * After this call nothing more can be posted to tuneTask.handler.
         */
        @Override
        public void onRelease() {
            player.stop();
            tuneTask.thread.quitSafely();
        }

        /**
         * The old player is always stopped first. A null or invalid surface leaves playback
         * stopped, and a valid one gets a fresh PlaybackController set up with the shared source
         * and this session as its listener. True is returned in every case.
         */
        @Override
        public boolean onSetSurface(Surface surface) {
            player.stop();

            if (surface == null) {
                return true;
            }

            if (!surface.isValid()) {
                return true;
            }

            this.surface = surface;

            this.player = new PlaybackController(parentalControlsBlocking);
            player.setup(this.context, SDTvInputService.this.sdavSource, this.surface, this);
            return true;
        }

        @Override
        public void onSetCaptionEnabled(boolean enabled) {
            // Clearing subtitleView when captions turn off makes showSubtitle return at once until
            // the overlay is created again.
            if (!enabled) {
                subtitleView = null;
            }
            setOverlayViewEnabled(enabled);
        }

        /**
         * Clearing the handler's queue drops any tune, channel reload or toast still pending, so
         * only the newest channel is tuned. Buffering is switched off first, so the time-shift
         * base is taken again once the new stream reports itself seekable.
         */
        @Override
        public boolean onTune(Uri uri) {
            tuneTask.setBuffering(false);
            tuneTask.channelUri = uri;
            tuneTask.handler.removeCallbacksAndMessages(null);
            tuneTask.handler.post(tuneTask);
            notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_TUNING);

            return true;
        }

        @Override
        public boolean onSelectTrack(int type, String trackId) {
            if (trackId == null) {
                return false;
            }

            switch (type) {
                case TvTrackInfo.TYPE_AUDIO:
                    // Track ids take the form "audio-N" and "subtitle-N", as built in
                    // onFormatChanged and TuneTask.run. parseInt throws NumberFormatException on
                    // any other suffix.
                    String val = trackId.replace("audio-", "");
                    int value = Integer.parseInt(val);
                    // A negative result from the native selector falls back to the framework
                    // default, and selectedAudioTrack is left unchanged.
                    if (player.source.native_audio_select_track(player.source.sourceBuffer, value) < 0) {
                        return super.onSelectTrack(type, trackId);
                    }
                    this.selectedAudioTrack = value;
                    break;

                case TvTrackInfo.TYPE_SUBTITLE:
                    val = trackId.replace("subtitle-", "");
                    value = Integer.parseInt(val);
                    int currentId;
                    synchronized (lock) {
                        currentId = serial;
                    }
                    // Subtitle tracks are not validated here. The index goes straight to the
                    // player along with the current serial.
                    player.setSubtitleTrack(currentId, value);
                    break;

                default:
                    return super.onSelectTrack(type, trackId);
            }

            notifyTrackSelected(type, trackId);
            return true;
        }

        @Override
        public void onPositionUpdate(int serial, long durationSeconds, long positionSeconds, long seekable) {
            // Any nonzero seekable turns buffering on, and zero turns it off.
            streamPositionSeconds = positionSeconds;
            tuneTask.setBuffering(seekable != 0);
        }

        @Override
        public long onTimeShiftGetCurrentPosition() {
            // Worked example: base 1,000,000 and streamPositionSeconds 5 give 1,005,000.
            return timeShiftBaseMs + (streamPositionSeconds * 1000);
        }

        @Override
        public long onTimeShiftGetStartPosition() {
            // Example: with a base 20 minutes ago, the base is returned; with a base 90 minutes
            // ago, the result is now minus 3,600,000 ms, which keeps the window at one hour.
            return Math.max(timeShiftBaseMs, System.currentTimeMillis() - MAX_TIME_SHIFT_MS);
        }

        @Override
        public void onTimeShiftPause() {
            // The serial is copied under lock so the pause targets the connection that is current
            // at call time, without holding the lock during the player call.
            int currentId;
            synchronized (lock) {
                currentId = serial;
            }
            player.pause(currentId);
        }

        @Override
        public void onTimeShiftResume() {
            // Resuming cancels any fast-forward or rewind loop before play continues, so the speed
            // controller stops issuing seeks.
            speedController.speedActive = false;
            speedController.handler.removeCallbacksAndMessages(null);

            int currentId;
            synchronized (lock) {
                currentId = serial;
            }
            player.resume(currentId);
        }

        @Override
        public void onTimeShiftSeekTo(long timeMs) {
            // Converts wall-clock milliseconds to seconds relative to the buffering start,
            // truncating toward zero. Example: base 1,000,000 and timeMs 1,030,500 give 30
            // seconds.
            int seconds = (int)((timeMs - timeShiftBaseMs) / 1000L);
            int currentId;
            synchronized (lock) {
                currentId = serial;
            }
            player.seekTo(currentId, seconds);
        }

        @Override
        public void onTimeShiftSetPlaybackParams(PlaybackParams params) {
            // Speed changes are honoured on API 23 and higher, or on Fire TV from API 22. This is
            // the same gate used by notifyTimeShiftStatus.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ||
                    isFireTv && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                speedController.setPlaybackSpeed(params);
            }
        }

        @Override
        public void onConnected() {
            // Re-sends the current time-shift availability each time the player reports a
            // connection.
            tuneTask.notifyTimeShiftStatus();
        }


        @Override
        public void onSetStreamVolume(float v) {
        }


        /**
         * Does nothing unless a TvInputManager exists and parental controls are on. A rating that
         * is non-null and blocked notifies the framework and blocks audio and video for the
         * current serial; any other case, including a null rating, notifies that content is
         * allowed and unblocks.
         */
        @Override
        public void setContentRating(TvContentRating rating) {
            if (tvInputManager == null) {
                return;
            }

            if (!tvInputManager.isParentalControlsEnabled()) {
                return;
            }

            if ((rating != null) && tvInputManager.isRatingBlocked(rating)) {
                SDAVSource.native_debug_msg("TIF", "Rating blocked: " + rating.toString());
                notifyContentBlocked(rating);
                player.blockAv(this.serial);
            }
            else {
                SDAVSource.native_debug_msg("TIF", "Rating allowed: " + rating);
                notifyContentAllowed();
                player.unblockAv(this.serial);
            }
        }

        @Override
        public void onUnblockContent(TvContentRating rating) {
            // Unblocks audio and video on the current serial after the user overrides the block,
            // without checking the rating again.
            SDAVSource.native_debug_msg("TIF", "Rating unblocked: " + rating.toString());
            player.unblockAv(this.serial);
        }

        @Override
        public boolean getUserEnabledAc3State() {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SDTvInputService.this.getApplicationContext());
            String key = SDTvInputService.this.getString(R.string.preferences_audio_use_ac3_key);
            // AC3 counts as enabled when the preference has never been set.
            return prefs.getBoolean(key, true);
        }

        /**
         * Returns true when there is no completed Wi-Fi association or no scan results, and false
         * without coarse location permission. Otherwise it finds the first scan result whose SSID
         * equals the unquoted current SSID and returns true if its capabilities mention WPA2, WPA
         * or WEP. It returns false when no scan result matches or when any exception is thrown.
         */
        public final boolean isWifiSecured() {

            try {
                WifiManager m = (WifiManager)SDTvInputService.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo conInfo = m != null ? m.getConnectionInfo() : null;
                if (conInfo == null || conInfo.getSupplicantState() != SupplicantState.COMPLETED) {
                    return true;
                }

                String currentSsid = quotePattern.matcher(conInfo.getSSID()).replaceAll(Matcher.quoteReplacement(""));

                if (CompatActivityBase.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }

                String caps = null;
                List<ScanResult> bssIdList = m.getScanResults();
                if (bssIdList == null || bssIdList.isEmpty()) {
                    return true;
                }

                for (ScanResult bssId : bssIdList) {
                    if (Objects.equals(currentSsid, bssId.SSID)) {
                        caps = bssId.capabilities;
                        break;
                    }
                }

                if (caps == null) {
                    return false;
                }

                if (caps.contains("WPA2")) {
                    return true;
                }

                // Any capability string containing WPA2 also contains WPA, so this check alone
                // would accept both.
                if (caps.contains("WPA")) {
                    return true;
                }

                return caps.contains("WEP");

            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }

        /**
         * Reports DRM support only when Play services returns SUCCESS, isWifiSecured is true, and
         * every display has both FLAG_SECURE and FLAG_SUPPORTS_PROTECTED_BUFFERS. If availability
         * fails, the error is logged and shown as a notification before returning false.
         */
        @Override
        public boolean isDrmSupported() {

            GoogleApiAvailability googleAPI = GoogleApiAvailability.c;
            int result = googleAPI.isGooglePlayServicesAvailable(getApplicationContext());
            if (result != ConnectionResult.SUCCESS) {
                SDAVSource.native_debug_msg("TIF", googleAPI.getErrorString(result));
                googleAPI.showErrorNotification(getApplicationContext(), result);
                return false;
            }

            try {
                if (isWifiSecured()) {
                    DisplayManager m = (DisplayManager)getSystemService(Context.DISPLAY_SERVICE);
                    Display[] dd = m != null ? m.getDisplays() : null;
                    // An empty or missing display list counts as not secure. Otherwise a single
                    // display lacking either flag makes the whole check fail.
                    boolean isHdcpSecureDisplay = dd != null && dd.length != 0;
                    if (isHdcpSecureDisplay) {
                        for (Display d : dd) {
                            int flags = d.getFlags();
                            if ((flags & Display.FLAG_SECURE) == 0 || (flags & Display.FLAG_SUPPORTS_PROTECTED_BUFFERS) == 0) {
                                isHdcpSecureDisplay = false;
                                break;
                            }
                        }
                    }
                    if (isHdcpSecureDisplay) {
                        return true;
                    }
                }
            } catch (Exception e) {
                // Ignore
            }

            return false;
        }

        /**
         * Simulates trick play by repeatedly seeking on the main looper: each run seeks by the
         * integer part of the speed minus one, then repeats after one second while speedActive
         * stays set.
         */
        private final class PlaybackSpeedController implements Runnable {
            public boolean speedActive;
            public float speed;
            public final Handler handler;

            public PlaybackSpeedController() {
                this.handler = new Handler(Looper.getMainLooper());
            }

            public void setPlaybackSpeed(PlaybackParams params) {
                // Speeds within 0.1 of normal, for example 1.05, stop the loop. Any other speed is
                // stored, and the loop starts only if it is not already running, so a second speed
                // change just updates speed.
                if (Math.abs(params.getSpeed() - 1.0f) < 0.1) {
                    speedActive = false;
                    handler.removeCallbacksAndMessages(null);
                } else {
                    speed = params.getSpeed();
                    if (!speedActive) {
                        handler.post(this);
                        speedActive = true;
                    }
                }
            }

            @Override
            public void run() {
                int currentId;
                synchronized (lock) {
                    currentId = serial;
                }
                // Example: speed 2.0 seeks by 1 each second, speed 4.0 by 3, speed -2.0 by -3, and
                // speed 0.5 by -1, because the cast truncates toward zero before one is
                // subtracted.
                player.seek(currentId, (int) speed - 1);
                if (speedActive) {
                    handler.postDelayed(this, 1000L);
                }
            }
        }

        /**
         * Ignores failures from a superseded connection. Otherwise the toast and a fresh device
         * discovery run on the tune thread in that order, so the channel map is rebuilt before the
         * next tune.
         */
        @Override
        public void onConnectFailed(int serial, String error) {

            synchronized (lock) {
                if (this.serial != serial) {
                    return;
                }
            }

            tuneTask.handler.post(() -> tuneTask.showToast(error));
            SDAVSource.native_debug_msg("TIF", "connect failed: " + error);
            notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_WEAK_SIGNAL);

            tuneTask.handler.post(tuneTask::loadChannels);
        }

        /**
         * For the current connection, the error is shown, buffering is reset, and TuneTask is
         * queued again to retune the same channelUri.
         */
        @Override
        public void onPlaybackError(int serial, String error) {

            synchronized (lock) {
                if (this.serial != serial) {
                    return;
                }
            }

            tuneTask.handler.post(() -> tuneTask.showToast(error));
            SDAVSource.native_debug_msg("TIF", "end of stream: " + error);
            notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN);

            tuneTask.setBuffering(false);
            tuneTask.handler.post(tuneTask);
        }

        @Override
        public void setScaledVideoSize(int width, int height) {
        }

        @Override
        public void showMessage(String warning) {
        }

        /**
         * Rebuilds the audio entries under the tracks monitor, which TuneTask.run also uses when
         * it resets the list. Each native track index becomes the id "audio-N". Only the selected
         * index gets the reported channel count and sample rate; for example, with three tracks
         * and selection 1, only "audio-1" carries them.
         */
        @Override
        public void onFormatChanged(int channelCount, int sampleRate) {
            SDAVSource.native_debug_msg("TIF", String.format(Locale.US, "audio change %d", sampleRate));

            synchronized (tracks) {
                // Clear-out the audio tracks in the list.
                List<TvTrackInfo> trackList = new ArrayList<>();
                for (TvTrackInfo track : tracks) {
                    if (track.getType() == TvTrackInfo.TYPE_AUDIO) {
                        trackList.add(track);
                    }
                }
                tracks.removeAll(trackList);

                // Add the reported audio tracks to the list.
                int trackCount = player.source.native_audio_get_track_count(player.source.sourceBuffer);
                for (int track = 0; track < trackCount; track++) {
                    TvTrackInfo.Builder audioTrack = new TvTrackInfo.Builder(TvTrackInfo.TYPE_AUDIO, "audio-" + track);
                    audioTrack.setLanguage(player.source.native_audio_language(player.source.sourceBuffer, track));
                    if (track == selectedAudioTrack) {
                        audioTrack.setAudioChannelCount(channelCount);
                        audioTrack.setAudioSampleRate(sampleRate);
                    }
                    tracks.add(audioTrack.build());
                }

                notifyTracksChanged(tracks);
                notifyTrackSelected(TvTrackInfo.TYPE_AUDIO, "audio-"+ selectedAudioTrack);

                // On M and later, audio arriving with no video track reported yet marks the
                // content audio-only until setVideoSize calls notifyVideoAvailable.
                if ((videoTrack == null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                    notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_AUDIO_ONLY);
                }
            }
        }

        /**
         * Replaces any earlier video entry with one track named "video" at the new size, then
         * reports video as available.
         */
        @Override
        public void setVideoSize(int width, int height) {
            SDAVSource.native_debug_msg("TIF", String.format(Locale.US, "video change %dx%d", width, height));

            synchronized (tracks) {
                // Clear-out the video tracks in the list.
                List<TvTrackInfo> trackList = new ArrayList<>();
                for (TvTrackInfo track : tracks) {
                    if (track.getType() == TvTrackInfo.TYPE_VIDEO) {
                        trackList.add(track);
                    }
                }
                tracks.removeAll(trackList);

                videoTrack = new TvTrackInfo.Builder(TvTrackInfo.TYPE_VIDEO, "video")
                    .setVideoWidth(width)
                    .setVideoHeight(height)
                    .build();

                // Post the changes over to the application.
                tracks.add(videoTrack);
                notifyTracksChanged(tracks);
                notifyTrackSelected(TvTrackInfo.TYPE_VIDEO, "video");
                notifyVideoAvailable();
            }
        }

        @Override
        public void showSubtitle(String text) {

            // onSetCaptionEnabled may clear the field before the post runs, so it is read once.
            ViewUI subtitleView = this.subtitleView;
            if (subtitleView == null) {
                return;
            }

            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> subtitleView.sendSubtitleEvent(text));
        }

        /**
         * Runs channel tuning and device discovery on a dedicated handler thread. Its first queued
         * job is a discovery, so channelMap is filled before any tune posted later runs. Fields
         * other than clientId and storageDevices are read and written from this thread and from
         * session callbacks without a lock.
         */
        private final class TuneTask implements Runnable {
            public final UUID clientId = UUID.randomUUID();
            public final HandlerThread thread;
            public final Handler handler;

            public List<DeviceInfo> devices = new ArrayList<>();
            public final List<DeviceInfo> storageDevices;

            public Map<String, GuideChannel> channelMap;
            public boolean buffering;
            public Uri channelUri;

            public TuneTask() {
                storageDevices = new ArrayList<>();
                this.thread = new HandlerThread("Tune");
                this.thread.start();
                this.handler = new Handler(this.thread.getLooper());

                this.handler.post(this::loadChannels);
            }

            @Override
            public void run() {
                List<String> uris = null;
                String urlChannel = null;

                synchronized (tracks) {
                    // Resets tracks for the new channel: two subtitle placeholders, audio
                    // selection back to index 0 and no video track, so the format and size
                    // callbacks start from a clean list.
                    tracks.clear();
                    tracks.add(new TvTrackInfo.Builder(TvTrackInfo.TYPE_SUBTITLE, "subtitle-0").build());
                    tracks.add(new TvTrackInfo.Builder(TvTrackInfo.TYPE_SUBTITLE, "subtitle-1").build());
                    selectedAudioTrack = 0;
                    videoTrack = null;
                }
                buffering = false;

                if (channelUri != null) {
                    // Only the display number of the tuned channel row is read. It is the key into
                    // channelMap, and an empty cursor leaves urlChannel null.
                    String[] selectColumns = {TvContract.Channels.COLUMN_DISPLAY_NUMBER};
                    Cursor cursor = SDTvInputService.this.getContentResolver().query(channelUri, selectColumns, null, null, null);

                    if (cursor != null) {
                        if (cursor.getCount() != 0) {
                            cursor.moveToNext();
                            urlChannel = cursor.getString(0);
                        }

                        cursor.close();
                    }
                }

                if ((urlChannel != null && !urlChannel.isEmpty())) {

                    GuideChannel channel = null;
                    if (channelMap != null) {
                        channel = channelMap.get(urlChannel);
                    }

                    if (channel != null) {
                        List<String> channelUrls = channel.urls;

                        // A channel counts as protected if it is a demo or any of its URLs
                        // contains "DTCP". Protected channels always play straight from their own
                        // URLs.
                        boolean isStreamProtected = false;
                        for (String s : channelUrls) {
                            if (s.contains("DTCP") || channel.demo) {
                                isStreamProtected = true;
                            }
                        }

                        // For unprotected channels with storage devices, one URL per storage
                        // device is built, for example baseUrl +
                        // "/auto/v5.1?ClientID=...&SessionID=0x0000002a". All of these share one
                        // random session id, and after them come the channel's own URLs with the
                        // matching scheme as further candidates.
                        if (!isStreamProtected && !storageDevices.isEmpty()) {
                            uris = new ArrayList<>();
                            String sessionId = String.format("0x%08x", (new SecureRandom()).nextInt());
                            for (DeviceInfo info : storageDevices) {
                                // Buffering is switched on before playback starts, so
                                // timeShiftBaseMs is taken here. Later calls in the loop change
                                // nothing because setBuffering ignores repeats.
                                setBuffering(true);
                                String uri = info.baseUrl;
                                uri += "/auto/v" + urlChannel;
                                uri += "?ClientID=" + clientId;
                                uri += "&SessionID=" + sessionId;
                                uris.add(uri);
                            }

                            for (String channelUrl : channelUrls) {
                                 if (channelUrl.startsWith("hdhomerun://")) {
                                     uris.add(channelUrl);
                                 }
                            }
                        }
                        else {
                            uris = channelUrls;
                        }
                    }
                }

                // Both branches test the same condition. When no URL was found, the framework is
                // told video is unavailable, the current connection is flushed and discovery runs
                // again on this thread, so a later tune can find the channel.
                if (uris == null || uris.isEmpty()) {
                    notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN);
                }

                if (uris != null && !uris.isEmpty()) {
                    SDAVSource.native_debug_msg("TIF", "play channel " + urlChannel + " urls: " + uris);
                    synchronized (lock) {
                        // The new serial is stored under lock, and from then on callbacks tagged
                        // with an older connection are ignored.
                        serial = player.connect(uris);
                    }
                }
                else {
                    SDAVSource.native_debug_msg("TIF", "could not find channel " + urlChannel);
                    int currentId;
                    synchronized (lock) {
                        currentId = serial;
                    }
                    player.flush(currentId);
                    loadChannels();
                }
            }

            /**
             * Replaces devices and channelMap with a fresh discovery. Runs only on the tune
             * thread.
             */
            public final void loadChannels() {
                // storageDevices is cleared and refilled in place, keeping only devices with a
                // non-empty storageId.
                devices = SDAVSource.discoverDevices();
                storageDevices.clear();
                for (DeviceInfo device : devices) {
                    if (device.storageId != null && !device.storageId.isEmpty()) {
                        this.storageDevices.add(device);
                    }
                }

                this.channelMap = ChannelMap.loadChannels(devices);
            }

            public void showToast(String message) {
                // Runs on the tune thread, whose looper lets the toast be created there.
                // Surrounding whitespace is trimmed from the message.
                Toast.makeText(TunerSession.this.context, message.trim(), Toast.LENGTH_LONG).show();
            }

            /**
             * Only real transitions act. false→true records the current time as timeShiftBaseMs,
             * sets the flag and notifies; true→false clears the flag and notifies. A repeated
             * value returns at once, so the base time is not moved while buffering continues.
             */
            public void setBuffering(boolean newValue) {

                if (newValue && !buffering) {
                    timeShiftBaseMs = System.currentTimeMillis();
                } else if (newValue || !buffering) {
                    return;
                }

                buffering = newValue;
                notifyTimeShiftStatus();
            }

            /**
             * Reports AVAILABLE while buffering and UNAVAILABLE otherwise. On platforms outside
             * the API and Fire TV gate, nothing is reported.
             */
            public void notifyTimeShiftStatus() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ||
                        isFireTv && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                {
                    notifyTimeShiftStatusChanged(buffering ?
                            TvInputManager.TIME_SHIFT_STATUS_AVAILABLE :
                            TvInputManager.TIME_SHIFT_STATUS_UNAVAILABLE);
                }
            }
        }
    }

    /**
     * Returns the service's most recent session, or null before the first onCreateSession.
     */
    public static TunerSession getTunerSession(SDTvInputService service) {
        return service.tunerSession;
    }

    /**
     * Logs the attestation payload, posts the raw JWS to the activation endpoint, and stores the
     * returned string under the "DtcpActivation" preference. "error" is stored when the status is
     * not 200, the body string is empty or an IOException occurs. A null response returns before
     * anything is stored.
     */
    public final void sendAttestation(SafetyNetApi.AttestationResponse response) {

        String license = "error";
        if (response == null) {
            return;
        }

        // A JWS is three dot-separated URL-safe Base64 parts, and index 1 is the JSON payload.
        String[] jwt = response.getJwsResult().split("\\.");
        try {
            String json = new String(Base64.decode(jwt[1], Base64.URL_SAFE));
            // Pretty-prints the payload with two-space indentation and logs each line in
            // 80-character chunks. Example: a 200-character line is logged as 80, 80 and 40
            // characters.
            String[] lines = new JSONObject(json).toString(2).split("[\r\n]+");
            String line;
            int blockSize = 80;
            for (String s : lines) {
                for (int pos = 0; pos < s.length(); pos += blockSize) {
                    line = s.substring(pos, Math.min(pos + blockSize, s.length()));
                    SDAVSource.native_debug_msg("TIF", line);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Send response as Base64 string to the server.
        response.getJwsResult();

        String api_url = "https://api.tuner-service.example/api/cpact?platform=android";
        String inputString = response.getJwsResult();

        try {
            HttpURLConnection urlConnection = (HttpURLConnection)(new URL(api_url).openConnection());
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("User-agent", "View/20190801 " + System.getProperty("http.agent"));
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            try (OutputStream outputStream = urlConnection.getOutputStream()) {
                outputStream.write(inputString.getBytes());
                outputStream.flush();
            }

            int rc = urlConnection.getResponseCode();
            String err = null;

            if (rc != HttpURLConnection.HTTP_OK) {
                err = "server failure (status " + rc + ")";
            }
            else {
                String value;
                // Lenient parsing lets a bare top-level value be read. Only the first string token
                // is taken as the license.
                try (JsonReader jsonReader = new JsonReader(new InputStreamReader(urlConnection.getInputStream()))) {
                    jsonReader.setLenient(true);
                    value = jsonReader.nextString();
                }
                if (!value.isEmpty()) {
                    license = value;
                    err = "";
                }
                else {
                    err = "empty response";
                }
            }

            if (err != null && !err.isEmpty()) {
                SDAVSource.native_debug_msg("TIF", err);
            }
            urlConnection.disconnect();
        } catch (IOException e) {
            SDAVSource.native_debug_msg("TIF", "connection exception");
            e.printStackTrace();
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SDTvInputService.this).edit();
        String key = "DtcpActivation";
        editor.putString(key, license);
        // commit writes synchronously, so the stored value is on disk when this method returns.
        editor.commit();
    }
}
