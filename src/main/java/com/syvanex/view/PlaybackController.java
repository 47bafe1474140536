/*
 * Runs one playback session on a dedicated worker thread that connects a native media source,
 * opens video, audio and subtitle outputs and reacts to control requests. Public control methods
 * only append a PlaybackCommand to the commands queue under lock and wake the worker. runPlayer
 * advances a State machine once per loop turn and then handles at most one queued command. Outputs
 * and report methods talk back through the same lock, setting the done flags or hasError, which
 * the loop polls. setup must run first, because it stores the context, source, surface and
 * listener and starts the thread; stop queues a terminate request ahead of everything else and
 * joins the thread.
 */
package com.syvanex.view;

import android.annotation.TargetApi;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.accessibility.CaptioningManager;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public final class PlaybackController implements PlaybackErrorSink, PlaybackControl, PlaybackStatus, PlaybackEvents {

    /**
     * Monitor for the command queue, hasError and the output done flags. The worker waits on it
     * between turns, and every enqueue or error report calls notifyAll so that wait ends early.
     */
    public final Object lock = new Object();
    /**
     * Each connect returns the current value and then increments it, so the first session gets
     * serial 0. The worker drops serial-checked commands whose serial differs from the session it
     * is serving.
     */
    public Integer connectSerial = 0;
    /**
     * Passed unchanged to each video and audio player that openOutputs creates.
     */
    public boolean surround;
    /**
     * Written only on the worker thread, in runPlayer and in openOutputs, which runPlayer calls.
     */
    public State state = State.DISCONNECTED;
    
    /**
     * Shared with every output player. Its pts counts 90000 units per second, as the rounding to
     * seconds in sendPosition shows.
     */
    public final PlaybackClock clock = new PlaybackClock();

    /**
     * Current outputs. Each is null when the stream lacks that kind of media or after
     * DISCONNECTING has stopped it.
     */
    public PrimaryVideoPlayer videoOut;
    public PrimaryAudioPlayer audioOut;
    /**
     * Each done flag is cleared when its output is created or resumed and set by the matching
     * mark...Done method; allOutputsDone reads them.
     */
    public boolean videoDone;
    public boolean audioDone;
    public SubtitlePlayer subtitleOut;
    public boolean subtitleDone;

    /**
     * Errors reported through the report methods. Being a set, a message reported twice is kept
     * once.
     */
    public final Set<String> errors = new HashSet<>();
    /**
     * Errors from URL attempts and from the native source; when a failure is announced, these take
     * precedence over errors.
     */
    public final Set<String> urlErrors = new HashSet<>();
    
    /**
     * Set by any report method under lock and cleared by openOutputs. The worker checks it only
     * while connected and not paused.
     */
    public boolean hasError;

    public AudioManager audioManager;

    /**
     * Registered by the worker thread for volume change, headset plug and HDMI audio plug
     * broadcasts.
     */
    public ConnectivityReceiver volumeReceiver;

    /**
     * A CONNECT command sets this to -1, so the first increment on leaving DISCONNECTED selects
     * index 0.
     */
    public int urlIndex;
    public List<String> connectUrls;

    /**
     * Runs runPlayer; setup starts it and stop joins it.
     */
    @SuppressWarnings("Convert2Lambda")
    public final Thread playerThread = new Thread(new Runnable() {
        public void run() {
            runPlayer();
        }
    }, "SDPlayer sd_player");

    /**
     * Each turn first runs the state blocks in order, so one turn can pass through several states
     * (a successful connect falls straight into the audio select poll), and then takes at most one
     * command. States that poll the native source lower nextCheckDelayMillis to 16 or 20 ms, and
     * that value sets how long an idle turn waits. The loop ends only after a TERMINATE command
     * has been taken and the teardown has reached DISCONNECTED.
     */
    public final void runPlayer() {

        SDAVSource.native_debug_msg("SDPlayer", "SDPlayer thread START");

        state = State.DISCONNECTED;
        // These locals hold the session's control state: pauseToggles and zoomToggles count
        // requests not yet applied, seekOffset and seekPosition build up the pending seek target,
        // and timePause holds the clock at the moment of pausing.
        int pauseToggles = 0;
        int seekOffset = 0;
        long timePause = 0;
        
        boolean stop = false;
        boolean connect = false;
        boolean seek = false;
        boolean pause = false;
        boolean zoom = false;
        int zoomToggles = 0;

        // Start of the current connect attempt, reset each time an attempt begins from
        // DISCONNECTED; the connect timeout measures from it.
        long timeStateStart = System.currentTimeMillis();

        // The session the worker is serving. Serial-checked commands carrying another value are
        // skipped.
        int currentSerial = 0;
        int seekPosition = -1;

        AudioDeviceListener audioDeviceCallback = null;

        // One receiver instance is registered under all three filters, so the single
        // unregisterReceiver call at the end removes every registration.
        volumeReceiver = new ConnectivityReceiver(PlaybackController.this);
        IntentFilter filterVolumeChanged = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
        context.registerReceiver(volumeReceiver, filterVolumeChanged);
        IntentFilter filterHeadsetConnected = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        context.registerReceiver(volumeReceiver, filterHeadsetConnected);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            IntentFilter filterAudioDeviceConnected = new IntentFilter("android.media.action.HDMI_AUDIO_PLUG");
            context.registerReceiver(volumeReceiver, filterAudioDeviceConnected);
        }

        // With a null handler the device callbacks arrive on the main looper, concurrently with
        // this loop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            audioDeviceCallback = new AudioDeviceListener();
            audioManager.registerAudioDeviceCallback(audioDeviceCallback, null);
        }

        while (true) {

            // Teardown first asks every output to stop and only then waits, so the outputs wind
            // down in parallel.
            if (state == State.DISCONNECTING) {

                // Stop video, audio and subtitle output.
                if (videoOut != null) videoOut.requestStop();
                if (audioOut != null) audioOut.requestStop();
                if (subtitleOut != null) subtitleOut.stop();

                // Wait for video, audio and subtitle output to stop.
                if (videoOut != null) { videoOut.awaitStop(); videoOut = null; }
                if (audioOut != null) { audioOut.waitStopped(); audioOut = null; }
                if (subtitleOut != null) {
                    // The active track is kept so the next session's SubtitlePlayer starts on the
                    // same track.
                    subtitleTrackId = subtitleOut.getTrack();
                    subtitleOut.waitForStop();
                    subtitleOut = null;
                }

                // Ask source to stop all streams.
                source.disconnectSource();

                source.freeSource();

                // This block runs on every pass through DISCONNECTING, including when a CONNECT
                // arrives while the player is already disconnected.
                state = State.DISCONNECTED;
            }

            // A pending TERMINATE ends the loop before any connect is tried. A connect with no
            // URLs, which is what flush queues, only reattaches the surface and clears the
            // request, so the player stays idle.
            if (state == State.DISCONNECTED) {

                if (stop) break;

                if (connect) {

                    if (connectUrls.isEmpty()) {
                        videoRenderer.attachSurface(surface);
                        connect = false;
                        continue;
                    }

                    // connect stays true through the whole attempt, so a timeout or a failed audio
                    // stage that goes back through DISCONNECTING returns here and advances to the
                    // next URL. Example with two URLs: urlIndex goes from -1 to 0, the first URL
                    // times out, the teardown comes back here, and urlIndex becomes 1.
                    urlIndex += 1;
                    state = State.CONNECTING_URL;
                    timeStateStart = System.currentTimeMillis();
                }
            }

            // Default wait for a turn with no command. It also paces position reports while
            // connected, and polling states lower it.
            long nextCheckDelayMillis = 1000;

            // Check for connection timeout.
            if ((state == State.CONNECTING_URL || state == State.CONNECTING_AUDIO_INFO_WAIT) && (System.currentTimeMillis() - timeStateStart) / 1000L >= MAX_CONNECT_RETRY_TIME_SECONDS) {
                SDAVSource.native_debug_msg("SDPlayer", "connect timeout");
                errors.add("Timeout error");
                state = State.DISCONNECTING;
                continue;
            }

            if (state == State.CONNECTING_URL) {

                // When all URLs are used up, the listener gets one message built from the URL
                // errors if there are any, otherwise from the output errors, joined in set
                // iteration order.
                if (urlIndex >= connectUrls.size()) {
                    SDAVSource.native_debug_msg("SDPlayer", " No more urls to try");
                    videoRenderer.attachSurface(surface);
                    state = State.DISCONNECTING;

                    StringBuilder errorsCombined = new StringBuilder();
                    if (!urlErrors.isEmpty()) {
                        for (String error : urlErrors)
                            errorsCombined.append(error);
                    }
                    else if (!errors.isEmpty()) {
                        for (String error : errors)
                            errorsCombined.append(error);
                    }

                    listener.onConnectFailed(currentSerial, errorsCombined.toString());
                    connect = false;
                    continue;
                }

                String connectUrl = connectUrls.get(urlIndex);

                SDAVSource.native_debug_msg("SDPlayer", " Connecting to url_index: " + urlIndex + ", url: " + connectUrl);

                int result = source.connect(connectUrl, deviceSettings.id);
                SDAVSource.native_debug_msg("SDPlayer", " Connect response: " + result);

                // A refused connect stays in CONNECTING_URL and tries the next index on the next
                // turn, without a teardown.
                if (result != 0) {
                    urlErrors.add("Failed to connect\n");
                    SDAVSource.native_debug_msg("SDPlayer", " Failed to connect");
                    urlIndex += 1;
                    continue;
                }

                SDAVSource.native_debug_msg("SDPlayer", " Connected, select primary normal audio");
                state = State.CONNECTING_PRIMARY_AUDIO_NORMAL_SELECT_WAIT;
                // A fresh connection starts with no pending seek.
                seekPosition = -1;
                seekOffset = 0;
                seek = false;
            }

            // This native poll and the ones below return 0 while the stage is still pending, which
            // keeps the turn wait at 16 ms. A negative result is a failure and a positive one
            // moves on.
            if (state == State.CONNECTING_PRIMARY_AUDIO_NORMAL_SELECT_WAIT) {

                int result = source.native_primary_select_normal_audio(source.sourceBuffer);

                if (result == 0) {
                    nextCheckDelayMillis = Math.min(nextCheckDelayMillis, 16);
                }
                else if (result < 0) {
                    SDAVSource.native_debug_msg("SDPlayer", " Primary normal audio select failed: " + result);
                    // A failed audio stage counts as a failure of this URL.
                    state = State.CONNECTING_NO_AUDIO;
                }
                else {
                    SDAVSource.native_debug_msg("SDPlayer", " Primary normal audio select success, get info");
                    state = State.CONNECTING_AUDIO_INFO_WAIT;
                }
            }

            if (state == State.CONNECTING_AUDIO_INFO_WAIT) {

                int result = source.native_primary_audio_info_ready(source.sourceBuffer);

                if (result == 0) {
                    nextCheckDelayMillis = Math.min(nextCheckDelayMillis, 16);
                }
                else if (result < 0) {
                    SDAVSource.native_debug_msg("SDPlayer", " Primary normal audio info failed: " + result);
                    state = State.CONNECTING_NO_AUDIO;
                }
                else {
                    SDAVSource.native_debug_msg("SDPlayer", " Primary normal audio info completed: " + result);
                    state = State.CONNECTING_SUBTITLES_START;
                }
            }

            // Records the native error if there is one, then tears down. Because connect is still
            // true, the next URL is tried.
            if (state == State.CONNECTING_NO_AUDIO) {
                videoRenderer.attachSurface(surface);
                String err = source.native_stream_get_error_message(source.sourceBuffer);
                if (err != null && !err.isEmpty()) {
                    SDAVSource.native_debug_msg("SDPlayer", "avsource error: " + err);
                    urlErrors.add(err + "\n");
                }
                state = State.DISCONNECTING;
                continue;
            }

            if (state == State.CONNECTING_SUBTITLES_START) {

                int result = source.native_subtitle_ready(source.sourceBuffer);

                if (result == 0) {
                    nextCheckDelayMillis = Math.min(nextCheckDelayMillis, 16);
                }
                else {
                    // A subtitle start failure is only logged; the connection proceeds to the
                    // video stage either way.
                    if (result < 0)
                        SDAVSource.native_debug_msg("SDPlayer", " Subtitles failed: " + result);
                    else
                        SDAVSource.native_debug_msg("SDPlayer", " Subtitle start completed");

                    state = State.CONNECTING_VIDEO_INFO_WAIT;
                }
            }

            // Any non-zero result, negative included, completes the connection.
            if (state == State.CONNECTING_VIDEO_INFO_WAIT) {

                int result = source.native_primary_video_info_ready(source.sourceBuffer);

                if (result == 0) {
                    nextCheckDelayMillis = Math.min(nextCheckDelayMillis, 16);
                }
                else {
                    SDAVSource.native_debug_msg("SDPlayer", " Primary video info completed: " + result);

                    // Connected.
                    listener.onConnected();

                    // Show active stream.
                    videoRenderer.attachSurface(surface);

                    // Open outputs.
                    openOutputs(false);

                    // Pause and zoom requests queued while connecting are discarded, so the
                    // session starts unpaused and unzoomed.
                    zoomToggles = 0;
                    pause = false;
                    zoom = false;
                    pauseToggles = 0;
                }
            }

            // Seek step one: every open output is told to flush and pause, and each reports back
            // through its mark...Done method.
            if (state == State.CONNECTED_SEEK_BEGIN) {
                if (audioOut != null) audioOut.flushAndPause();
                if (videoOut != null) videoOut.requestFlushAndPause();
                if (subtitleOut != null) subtitleOut.flushAndPause();

                state = State.CONNECTED_SEEK_WAIT_PAUSE;
                nextCheckDelayMillis = Math.min(nextCheckDelayMillis, 20);
            }

            if (state == State.CONNECTED_SEEK_WAIT_PAUSE) {

                // Step two waits until every open output has reported done. With no outputs open,
                // it proceeds at once.
                if (allOutputsDone()) {
                    long timeStampCurrent = clock.getPts();

                    source.native_primary_audio_pause(source.sourceBuffer);
                    source.native_primary_video_pause(source.sourceBuffer);

                    // Example: pts 2745000 is 30.5 s, and adding half a second (45000) before
                    // dividing rounds it to 31; with an offset of +10 the target is 41.
                    int seekTo;

                    // A seekPosition of -1 means the target is the current position plus the
                    // accumulated offset. Any other value is an absolute second to which the
                    // offset is added.
                    if (seekPosition == -1)
                        seekTo = (int)((timeStampCurrent + 45000L) / 90000L) + seekOffset;
                    else {
                        // An absolute position is used once and then cleared, so later relative
                        // seeks start from the clock again.
                        seekTo = seekPosition + seekOffset;
                        seekPosition = -1;
                    }

                    // Example: at 5 s with an offset of -30 the target would be -25, so it is
                    // clamped to 0.
                    if (seekTo < 0) seekTo = 0;

                    SDAVSource.native_debug_msg("SDPlayer", "seek target: " + seekTo);

                    // The target is set, the native video, audio and subtitle queues are flushed,
                    // and only then is the seek applied.
                    source.native_seek_to(source.sourceBuffer, seekTo);
                    source.native_primary_video_flush(source.sourceBuffer);
                    source.native_primary_audio_flush(source.sourceBuffer);
                    source.native_subtitle_flush(source.sourceBuffer);
                    source.native_seek_apply(source.sourceBuffer);

                    state = State.CONNECTED_SEEK_WAIT_DONE;

                    // Requests that arrived before this point are consumed here. A seek taken
                    // during WAIT_DONE sets seek again and runs as a further seek once CONNECTED
                    // is reached.
                    seekOffset = 0;
                    seek = false;
                }

                nextCheckDelayMillis = Math.min(nextCheckDelayMillis, 20);
            }

            if (state == State.CONNECTED_SEEK_WAIT_DONE) {

                // Polled every 20 ms until the native side reports completion.
                int completed = source.native_seek_progress_get(source.sourceBuffer);

                if (completed != 0) {
                    long pts = source.native_seek_pts_get(source.sourceBuffer);

                    SDAVSource.native_debug_msg("SDPlayer", "Seek done: " + completed + ", PTS: " + pts);

                    // setPosition moves the clock to the position actually reached and resumes the
                    // outputs paused in step one. The zero delay makes the next turn run without
                    // waiting.
                    setPosition(pts);
                    sendPosition(currentSerial);
                    state = State.CONNECTED;
                    nextCheckDelayMillis = 0;
                }
                else nextCheckDelayMillis = Math.min(nextCheckDelayMillis, 20);
            }

            if (state == State.CONNECTED) {

                // Reaching CONNECTED ends any connect request.
                connect = false;

                // A seek requested while paused stays pending until resume. When a seek starts,
                // pause toggles wait until the seek is done.
                if (seek && !pause) {
                    state = State.CONNECTED_SEEK_BEGIN;
                    continue;
                }
                else if (pauseToggles > 0) {
                    // Process all pending pause/resume toggles to determine final state.
                    boolean newPause = pause;
                    // Only the parity of the count matters: from unpaused, three toggles end
                    // paused and two change nothing.
                    int toggles = pauseToggles;
                    pauseToggles = 0;
                    for (; toggles > 0; toggles -= 1)
                        newPause = !newPause;

                    if (newPause != pause) {

                        pause = newPause;

                        if (pause) {
                            // PAUSE

                            timePause = clock.getPts();

                            SDAVSource.native_debug_msg("SDPlayer", "Pause, PTS: " + timePause);

                            if (audioOut != null) {
                                audioOut.requestPause();
                            }

                            if (videoOut != null) {
                                videoOut.requestPause();
                            }

                            if (subtitleOut != null) subtitleOut.flushAndPause();
                        }
                        else {
                            // RESUME

                            SDAVSource.native_debug_msg("SDPlayer", "Resume done, PTS: " + timePause);

                            // Resuming sets the clock back to the pause point, clears the done
                            // flags and tells each output to resume.
                            setPosition(timePause);
                        }
                    }
                }

                // While paused, error handling, position reports and zoom changes wait until
                // resume.
                if (!pause) {

                    synchronized (lock) {
                        // connect is already false here, so after the teardown the worker stays in
                        // DISCONNECTED until a new CONNECT. The continue leaves the synchronized
                        // block and so releases lock.
                        if (hasError) {
                            state = State.DISCONNECTING;
                            String err = source.native_stream_get_error_message(source.sourceBuffer);
                            if (err != null && !err.isEmpty()) {
                                SDAVSource.native_debug_msg("SDPlayer", "avsource error: " + err);
                                urlErrors.add(err + "\n");
                            }

                            // Notify the listener that playback has failed.
                            StringBuilder errorsCombined = new StringBuilder();
                            if (!urlErrors.isEmpty()) {
                                for (String error : urlErrors)
                                    errorsCombined.append(error);
                            }
                            else if (!errors.isEmpty()) {
                                for (String error : errors)
                                    errorsCombined.append(error);
                            }

                            listener.onPlaybackError(currentSerial, errorsCombined.toString());
                            continue;
                        }
                    }

                    // Runs on every unpaused turn in CONNECTED, so positions go out about once a
                    // second when idle and after each command.
                    sendPosition(currentSerial);

                    // Process all pending scale/zoom toggles to determine final state.
                    if (zoomToggles > 0) {
                        // Example: two pending toggles flip zoom twice and end where it started,
                        // yet the video is still rescaled once.
                        boolean resizeVideo = false;
                        while (zoomToggles > 0) {
                            zoomToggles--;
                            zoom = !zoom;
                            resizeVideo = true;
                        }
                        // If needed, resize video according to new scale/zoom state.
                        if (resizeVideo && videoOut != null) {
                            videoOut.setZoomed(zoom);
                            videoOut.applyScalingAndRefreshRate();
                        }
                    }
                }
            }

            PlaybackCommand command;
            synchronized (lock) {

                // At most one command is taken per turn, so the state blocks run between commands.
                command = commands.pollFirst();

                if (command == null) {
                    // A zero delay must skip the wait, because Object.wait(0) blocks until
                    // notified instead of returning at once.
                    if (nextCheckDelayMillis > 0) {
                        try {
                            lock.wait(nextCheckDelayMillis);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    continue;
                }
            }

            SDAVSource.native_debug_msg("SDPlayer", "Command: " + command.type + ", cmd serial: " + command.serial +
                    ", serial: " + currentSerial + ", state: " + state);

            // Routing changes are queued with serial 0 and are handled by type alone, before the
            // serial-checked commands.
            if (command.type == PlaybackCommand.CommandType.ROUTING_CHANGE && audioOut != null)
                audioOut.requestRoutingChange();

            // TERMINATE still passes through DISCONNECTING, so outputs and the source are released
            // before the loop exits.
            if (command.type == PlaybackCommand.CommandType.TERMINATE) {
                state = State.DISCONNECTING;
                stop = true;
            } else if (command.type == PlaybackCommand.CommandType.CONNECT) {

                // A new session always tears down the current one first. The error sets are
                // emptied so the new session reports only its own failures.
                state = State.DISCONNECTING;
                currentSerial = command.serial;
                connect = true;
                connectUrls = command.urls;
                urlIndex = -1;

                errors.clear();
                urlErrors.clear();

            } else if (command.type == PlaybackCommand.CommandType.PAUSE) {

                if (currentSerial != command.serial) {
                    continue;
                }

                pauseToggles += 1;
            } else if (command.type == PlaybackCommand.CommandType.RESUME) {

                // A resume while not paused is dropped rather than counted, so it cannot turn into
                // a pause.
                if (currentSerial != command.serial || !pause) {
                    continue;
                }

                pauseToggles += 1;
            } else if (command.type == PlaybackCommand.CommandType.SEEK) {

                if (currentSerial != command.serial) {
                    continue;
                }

                // An absolute seek discards the offsets gathered so far, while a relative seek
                // (position -1) adds to them. Example: two seeks of +10 taken before the seek runs
                // give an offset of 20 from the current position.
                if (command.position != -1) {
                    seekOffset = 0;
                    seekPosition = command.position;
                }

                seekOffset += command.offset;
                seek = true;

            } else if (command.type == PlaybackCommand.CommandType.TOGGLE_ZOOM) {

                if (currentSerial != command.serial) {
                    continue;
                }

                // Applied on the next unpaused CONNECTED turn.
                zoomToggles += 1;
            } else if (command.type == PlaybackCommand.CommandType.SEND_POSITION) {

                if (currentSerial != command.serial) {
                    continue;
                }

                // Answered at once in any state, even while paused.
                sendPosition(currentSerial);

            } else if (command.type == PlaybackCommand.CommandType.DISPLAY_CHANGED) {

                if (currentSerial != command.serial) {
                    continue;
                }

                if (videoOut != null) videoOut.requestReconfigure();

            } else if (command.type == PlaybackCommand.CommandType.TOGGLE_SUBTITLE_TRACK) {

                if (currentSerial != command.serial) {
                    continue;
                }

                if (subtitleOut != null) {
                    subtitleOut.toggleSubtitleTrack();
                }
            }

            else if (command.type == PlaybackCommand.CommandType.SET_SUBTITLE_TRACK) {

                if (currentSerial != command.serial) {
                    continue;
                }

                if (subtitleOut != null) {
                    subtitleOut.selectTrack(command.track);
                }
            }
            else if (command.type == PlaybackCommand.CommandType.BLOCK_AV) {

                if (currentSerial != command.serial) {
                    continue;
                }

                if (videoOut != null) videoOut.requestBlockAv();
                if (audioOut != null) audioOut.requestBlock();

            } else if (command.type == PlaybackCommand.CommandType.UNBLOCK_AV) {

                if (currentSerial != command.serial) {
                    continue;
                }

                if (videoOut != null) videoOut.requestUnblockAv();
                if (audioOut != null) audioOut.requestUnblock();
            }
        }

        // unregisterReceiver throws if the receiver is not registered, and that exception is
        // swallowed here.
        if (audioDeviceCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);

        try {
            context.unregisterReceiver(volumeReceiver);
        }
        catch (Exception ignore) {
        }

        SDAVSource.native_debug_msg("SDPlayer", "SDPlayer thread TERMINATED");
    }

    /**
     * Turns audio device hot-plug events into ROUTING_CHANGE commands through routingChanged; the
     * worker then passes them on to the current audio player.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private class AudioDeviceListener extends AudioDeviceCallback
    {
        @Override
        public final void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices)
        {
            super.onAudioDevicesAdded(addedDevices);

            // The player thread may clear audioOut meanwhile, so it is read once.
            PrimaryAudioPlayer audioOut = PlaybackController.this.audioOut;
            if (audioOut == null)
                return;

            AudioDeviceInfo current = null;
            if (audioOut.audioTrack != null)
                current = audioOut.audioTrack.getRoutedDevice();
            AudioDeviceInfo last = audioOut.routedDevice;

            SDAVSource.native_debug_msg("SDPlayer", "onAudioDevicesAdded");
            if (current != null) SDAVSource.native_debug_msg("SDPlayer", "CURRENT " + current.getProductName() + " type:" + current.getType());
            if (last != null) SDAVSource.native_debug_msg("SDPlayer", "LAST " + last.getProductName() + " type:" + last.getType());

            // The scan stops at the first added device that is either the current route or not an
            // output (sink). Either case counts as no change, even when other added devices are
            // outputs.
            boolean found = false;
            for (AudioDeviceInfo device : addedDevices)
            {
                SDAVSource.native_debug_msg("SDPlayer", "ADD " + device.getProductName() + " type:" + device.getType() + ", isSink: " + device.isSink());

                boolean currentDevice = current != null && device.getId() == current.getId();
                if (currentDevice || !device.isSink())
                {
                    found = true;
                    break;
                }
            }
            if (found) // No change required.
            {
                SDAVSource.native_debug_msg("SDPlayer", "no change required");
                return;
            }

            // Reconfigures when the current or last route is unknown, when the track's route
            // differs from the one the player last recorded, or when a headset or Bluetooth output
            // is on. Example: if current and last share an id and no headset is on, nothing
            // happens.
            if (current == null || last == null || current.getId() != last.getId() || isHeadsetOrBluetoothConnected())
            {
                SDAVSource.native_debug_msg("SDPlayer", "new device added; reconfigure");
                routingChanged();
            }
        }

        @Override
        public final void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices)
        {
            super.onAudioDevicesRemoved(removedDevices);

            PrimaryAudioPlayer audioOut = PlaybackController.this.audioOut;
            if (audioOut == null)
                return;

            // The route the player last recorded; without one there is nothing to match against.
            AudioDeviceInfo last = audioOut.routedDevice;

            if (last == null)
                return;

            SDAVSource.native_debug_msg("SDPlayer", "onAudioDevicesRemoved");
            SDAVSource.native_debug_msg("SDPlayer", "LAST " + last.getProductName() + " type:" + last.getType());

            for (AudioDeviceInfo device : removedDevices)
            {
                SDAVSource.native_debug_msg("SDPlayer", "DEL " + device.getProductName() + " type:" + device.getType());

                // Only removal of that recorded route triggers a reconfigure, and matching is by
                // device id.
                if (device.getId() == last.getId())
                {
                    routingChanged();
                }
            }
        }
    }

    /**
     * Clearing the done flags makes allOutputsDone false until each output reports again after
     * resuming.
     */
    public final void setPosition(long pts)
    {
        // The clock is set before any output is resumed.
        clock.setPts(pts);
        if (audioOut != null) {
            audioDone = false;
            audioOut.requestResume();
        }
        if (videoOut != null) {
            videoDone = false;
            videoOut.requestResume();
        }
        if (subtitleOut != null) {
            subtitleDone = false;
            subtitleOut.resume();
        }
    }

    /**
     * Read under lock because the mark...Done methods write the flags under the same lock. An
     * output that is null counts as done.
     */
    public final boolean allOutputsDone()
    {
        synchronized (lock) {

            boolean allOutputsDone = true;

            if (audioOut != null) {
                if (!audioDone)
                    allOutputsDone = false;
            }

            if (videoOut != null) {
                if (!videoDone)
                    allOutputsDone = false;
            }

            if (subtitleOut != null) {
                if (!subtitleDone)
                    allOutputsDone = false;
            }

            return allOutputsDone;
        }
    }

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Reports duration, the clock rounded to whole seconds, and seekability. Example: a clock of
     * 134955000 is 1499.5 s and is reported as 1500.
     */
    public final void sendPosition(int serial) {
        SDAVSource source = this.source;
        long durationSeconds = source.native_get_reported_duration(source.sourceBuffer);
        long ptsReported = (clock.getPts() + 45000L) / 90000L;
        long isSeekable = source.native_stream_is_seekable(source.sourceBuffer);

        listener.onPositionUpdate(serial, durationSeconds, ptsReported, isSeekable);
    }

    public DeviceSettings deviceSettings;
    public GlRenderer videoRenderer;
    public PlaybackListener listener;

    public Context context;
    public Surface surface;
    public SDAVSource source;

    public int pendingSerial = -1;

    /**
     * Pending requests in FIFO order, guarded by lock. stop inserts at the front and connect
     * clears the queue.
     */
    public final LinkedList<PlaybackCommand> commands = new LinkedList<>();

    /**
     * Track for the next SubtitlePlayer: -1 by default, 0 when system captions are on at setup,
     * otherwise the track that was active when the last session was torn down.
     */
    public int subtitleTrackId = -1;

    /**
     * Runs on the caller's thread. Queued requests belong to the older session and are discarded,
     * and null or empty URLs are removed. Example: [null, "", "a"] queues a CONNECT for ["a"]; an
     * all-invalid list queues an empty one, which the worker treats like flush.
     */
    @Override
    public int connect(List<String> urls) {

        int serial;

        synchronized (lock) {

            serial = connectSerial;

            connectSerial += 1;

            commands.clear();

            LinkedList<String> validUrls = new LinkedList<>();
            for (int i = 0; i < urls.size(); i++) {
                String url = urls.get(i);
                SDAVSource.native_debug_msg("SDPlayer", "connect URL: " + url);

                if (url == null || url.isEmpty())
                    continue;

                validUrls.addLast(url);
            }

            commands.addLast(new PlaybackCommand(validUrls, serial));
            lock.notifyAll();
        }

        return serial;
    }

    /**
     * Compared against elapsed whole seconds in runPlayer's timeout check.
     */
    final private static int MAX_CONNECT_RETRY_TIME_SECONDS = 10;

    public PlaybackController(boolean surround) {
        this.surround = surround;
    }

    /**
     * Like the other control methods, this only queues a command. It takes effect on a later
     * worker turn and is ignored if serial is not the current session's.
     */
    @Override
    public void pause(int serial) {
        synchronized (lock) {
            commands.addLast(new PlaybackCommand(PlaybackCommand.CommandType.PAUSE, serial));
            lock.notifyAll();
        }
    }

    @Override
    public void resume(int serial) {
        synchronized (lock) {
            commands.addLast(new PlaybackCommand(PlaybackCommand.CommandType.RESUME, serial));
            lock.notifyAll();
        }
    }

    /**
     * Relative seek: position -1 tells the worker to add offset, in seconds, to the current
     * position.
     */
    @Override
    public void seek(int serial, int offset) {
        synchronized (lock) {
            commands.addLast(new PlaybackCommand(PlaybackCommand.CommandType.SEEK, serial, -1, offset));
            lock.notifyAll();
        }
    }

    /**
     * Must be called once before any control call; calling it while the thread is alive throws
     * AssertionError.
     */
    @Override
    public void setup(Context context, SDAVSource source, Surface surface, PlaybackListener listener) {
        SDAVSource.native_debug_msg("SDPlayer", "setup");

        if (playerThread.isAlive())
            throw new AssertionError("setup called twice");

        this.context = context;
        this.source = source;
        this.surface = surface;
        this.listener = listener;

        // With system captions enabled, the first session starts on subtitle track 0.
        CaptioningManager captioningManager =
                (CaptioningManager)context.getSystemService(Context.CAPTIONING_SERVICE);

        if (captioningManager != null && captioningManager.isEnabled())
            subtitleTrackId = 0;

        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        long amount = 0;
        String path = null;

        // Picks the external app directory with the most free space for native temporary files.
        // Null entries, for unavailable storage, are skipped, and if none reports free space no
        // path is set.
        File dirs[] = context.getExternalFilesDirs(null);

        for (final File dir : dirs) {
            if (dir == null) continue;
            long space = dir.getFreeSpace();
            SDAVSource.native_debug_msg("SDPlayer", "PATH: " + dir.getAbsolutePath() + ", size: " + space);
            if (space > amount) {
                amount = space;
                path = dir.getAbsolutePath();
            }
        }

        if (path != null) {
            SDAVSource.native_debug_msg("SDPlayer", "USING PATH: " + path);
            source.native_set_tmp_path(path);
        }

        deviceSettings = new DeviceSettings(context);
        videoRenderer = new GlRenderer();
        // The worker starts last, so every field it reads is already set.
        playerThread.start();
    }

    @Override
    public void displayChanged(int serial) {

        synchronized (lock) {
            commands.addLast(new PlaybackCommand(PlaybackCommand.CommandType.DISPLAY_CHANGED, serial));
            lock.notifyAll();
        }
    }

    @Override
    public void toggleZoom(int serial) {

        synchronized (lock) {
            commands.addLast(new PlaybackCommand(PlaybackCommand.CommandType.TOGGLE_ZOOM, serial));
            lock.notifyAll();
        }
    }

    @Override
    public void toggleSubtitles(int serial) {

        synchronized (lock) {
            commands.addLast(new PlaybackCommand(PlaybackCommand.CommandType.TOGGLE_SUBTITLE_TRACK, serial));
            lock.notifyAll();
        }
    }

    @Override
    public void setSubtitleTrack(int serial, int subtitleTrack) {

        synchronized (lock) {
            commands.addLast(new PlaybackCommand(PlaybackCommand.CommandType.SET_SUBTITLE_TRACK, serial, subtitleTrack));
            lock.notifyAll();
        }
    }

    /**
     * Without a UiModeManager the mode counts as not television.
     */
    @Override
    public boolean isTelevisionMode() {

        boolean televisionMode = false;
        UiModeManager manager = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);

        Integer result = manager == null ? 0 : manager.getCurrentModeType();

        if (result == Configuration.UI_MODE_TYPE_TELEVISION)
            televisionMode = true;

        return televisionMode;
    }

    @Override
    public void showSurroundToast() {

        Toast.makeText(context, "This app is set for surround sound. Use the TV remote to adjust the volume.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void blockAv(int serial) {
        synchronized (lock) {
            commands.addLast(new PlaybackCommand(PlaybackCommand.CommandType.BLOCK_AV, serial));
            lock.notifyAll();
        }
    }

    @Override
    public void unblockAv(int serial) {
        synchronized (lock) {
            commands.addLast(new PlaybackCommand(PlaybackCommand.CommandType.UNBLOCK_AV, serial));
            lock.notifyAll();
        }
    }

    @Override
    public void requestPosition(int serial) {
        synchronized (lock) {
            commands.addLast(new PlaybackCommand(PlaybackCommand.CommandType.SEND_POSITION, serial));
            lock.notifyAll();
        }
    }

    @Override
    public void seekTo(int serial, int position) {
        synchronized (lock) {
            commands.addLast(new PlaybackCommand(PlaybackCommand.CommandType.SEEK, serial, position, 0));
            lock.notifyAll();
        }
    }

    /**
     * End of stream is handled like any reported error: the report sets hasError and wakes the
     * worker, which ends the session on its next unpaused connected turn. A null or empty message
     * gets a default text.
     */
    @Override
    public void reportVideoStreamEnd(String message) {
        if (message == null || message.isEmpty())
            message = "End of video stream";
        synchronized (lock) {
            SDAVSource.native_debug_msg("SDPlayer", "android error: " + message);
            errors.add(message);
            hasError = true;
            lock.notifyAll();
        }
    }

    @Override
    public void reportAudioStreamEnd(String message) {
        if (message == null || message.isEmpty())
            message = "End of audio stream";
        synchronized (lock) {
            SDAVSource.native_debug_msg("SDPlayer", "android error: " + message);
            errors.add(message);
            hasError = true;
            lock.notifyAll();
        }
    }

    @Override
    public void reportAudioError() {
        synchronized (lock) {
            SDAVSource.native_debug_msg("SDPlayer", "android error: audio failed");
            errors.add("(android) audio playback failed");
            hasError = true;
            lock.notifyAll();
        }
    }

    @Override
    public void reportVideoCodecError() {
        synchronized (lock) {
            SDAVSource.native_debug_msg("SDPlayer", "android error: video codec failed");
            errors.add("(android) video codec failed");
            hasError = true;
            lock.notifyAll();
        }
    }

    @Override
    public void reportAudioCodecError() {

        synchronized (lock) {
            SDAVSource.native_debug_msg("SDPlayer", "android error: audio codec failed");
            errors.add("(android) audio codec failed");
            hasError = true;
            lock.notifyAll();
        }
    }

    /**
     * TERMINATE goes to the front of the queue so pending requests don't delay shutdown. join
     * blocks the caller until teardown completes, and an interrupt ends that wait early.
     */
    @Override
    public void stop() {

        // Returns at once if setup never started the thread or the thread has already ended.
        if (!playerThread.isAlive())
            return;

        synchronized (lock) {
            commands.addFirst(new PlaybackCommand(PlaybackCommand.CommandType.TERMINATE, 0));
            lock.notifyAll();
        }

        SDAVSource.native_debug_msg("SDPlayer", " WAIT STOPPED..");

        try {
            playerThread.join();
        } catch (InterruptedException ignore) {
        }
    }

    /**
     * Queues a CONNECT with no URLs. The worker tears down the current session, adopts the given
     * serial and then stays idle with the surface reattached.
     */
    @Override
    public void flush(int serial) {

        synchronized (lock) {
            commands.addLast(new PlaybackCommand(new LinkedList<String>(), serial));
            lock.notifyAll();
        }
    }

    /**
     * Called by the worker once the video info stage completes. It starts from a clean error state
     * and a zero clock, creates one player for each kind of media present, and marks the session
     * CONNECTED.
     */
    public final void openOutputs(boolean displayReconfigure) {

        urlErrors.clear();
        errors.clear();
        clock.setPts(0);

        // hasError is written by report methods on other threads, so it is reset under the same
        // lock.
        synchronized (lock) {
            hasError = false;
        }

        SDAVSource source = this.source;

        if (!source.native_primary_video_present(source.sourceBuffer)) {
            SDAVSource.native_debug_msg("SDPlayer", "Audio only");
            videoRenderer.attachSurface(surface);
        } else {
            if (!source.native_primary_video_is_reference_stream(source.sourceBuffer))
                videoRenderer.attachSurface(surface);

            videoDone = false;
            videoOut = new PrimaryVideoPlayer(context, source, clock, surface, this, displayReconfigure,
                    surround);
        }

        if (source.native_primary_audio_present(source.sourceBuffer)) {
            audioDone = false;
            audioOut = new PrimaryAudioPlayer(context, source, clock, this, audioManager, surround);
        }

        if (source.native_subtitles_present(source.sourceBuffer)) {
            subtitleDone = false;
            subtitleOut = new SubtitlePlayer(context, source, clock, this, subtitleTrackId);
        }

        state = State.CONNECTED;
    }

    /**
     * Sets the flag that allOutputsDone checks, under lock to match that read.
     */
    @Override
    public void markVideoDone() {
        synchronized (lock) {
            videoDone = true;
        }
    }

    @Override
    public void markAudioDone() {
        synchronized (lock) {
            audioDone = true;
        }
    }

    @Override
    public void markSubtitlesDone() {
        synchronized (lock) {
            subtitleDone = true;
        }
    }

    /**
     * Matched by type alone, so it reaches whichever audio player is current when the worker takes
     * it; with no audio player it has no effect.
     */
    @Override
    public void routingChanged() {
        synchronized (lock) {
            commands.addLast(new PlaybackCommand(PlaybackCommand.CommandType.ROUTING_CHANGE, 0));
            lock.notifyAll();
        }
    }

    /**
     * Returns false before setup has fetched the AudioManager.
     */
    @Override
    public boolean isHeadsetOrBluetoothConnected()
    {
        if(audioManager==null)
            return false;

        return audioManager.isBluetoothA2dpOn() || audioManager.isWiredHeadsetOn();
    }

    /**
     * Any exception, for example when source is still null before setup, is logged instead of
     * thrown.
     */
    public void reportLowMemory(int level) {
        try {
            SDAVSource.native_debug_msg("SDPlayer", "low memory warning, level = " + level + ", playback position = " + (clock.getPts() + 45000L) / 90000L);

            source.native_low_memory_warning(source.sourceBuffer);
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Looks up getOutputLatency(int) on the AudioManager by reflection for the music stream. Any
     * failure, including a missing method or a null result, yields -1.
     */
    public int getOutputLatency()
    {
        int latency;
        try
        {
            Method method = audioManager.getClass().getMethod("getOutputLatency", int.class);
            Integer result = (Integer) method.invoke(audioManager, AudioManager.STREAM_MUSIC);
            SDAVSource.native_debug_msg("SDPlayer",  "getOutputLatency() returns: " + result);
            latency = result;
        }
        catch (Exception e)
        {
            SDAVSource.native_debug_msg("SDPlayer", "getOutputLatency() is unavailable");
            latency = -1;
        }
        return latency;
    }

    /**
     * Connection goes URL, audio select, audio info (or NO_AUDIO on failure), subtitles, video
     * info, then CONNECTED. A seek goes from CONNECTED through the three SEEK states back to
     * CONNECTED, and DISCONNECTING always leads to DISCONNECTED.
     */
    private enum State {
        DISCONNECTING,
        DISCONNECTED,
        CONNECTING_URL,
        CONNECTING_PRIMARY_AUDIO_NORMAL_SELECT_WAIT,
        CONNECTING_AUDIO_INFO_WAIT,
        CONNECTING_NO_AUDIO,
        CONNECTING_SUBTITLES_START,
        CONNECTING_VIDEO_INFO_WAIT,
        CONNECTED,
        CONNECTED_SEEK_BEGIN,
        CONNECTED_SEEK_WAIT_PAUSE,
        CONNECTED_SEEK_WAIT_DONE,
    }
}
