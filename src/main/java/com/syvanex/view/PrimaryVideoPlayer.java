/*
 * Decodes the primary video stream on a dedicated worker thread and releases each decoded frame to
 * a Surface when its presentation time reaches the playback clock. The request methods are called
 * from other threads: each adds a command to a shared deque under lock and wakes the loop.
 * runPlayerLoop first does the work of the current state, then takes at most one command per pass,
 * waiting until notified or for the delay the state work returned. In the running state each pass
 * collects free input indices, fills and queues them from the source, drains ready outputs into
 * parallel pending queues, and renders or drops the head frame. Decoding uses a platform
 * MediaCodec, switching to SdMediaCodec when that codec cannot be created, is excluded, or fails
 * while running.
 */
package com.syvanex.view;

import android.app.Activity;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Timer;

public final class PrimaryVideoPlayer {
    /**
     * Guards the commands deque and the zoomed flag, and is the monitor the loop waits on between
     * passes.
     */
    public final Object lock = new Object();
    /**
     * Changed by the player loop and the methods it calls; ERROR and EOS have no handler, so in
     * those states the loop only waits for commands.
     */
    public State state = State.CONFIGURE;
    public String mimeType = null;
    public int width = 0;
    public int height = 0;
    public boolean interlaced = false;
    public MediaCodec codec = null;
    public SdMediaCodec softDecoder = null;
    public MediaFormat format = null;
    public ByteBuffer[] inputBuffers = null;
    /**
     * Input buffer indices taken from the decoder but not yet queued back. Each successful
     * configureCodec replaces this with an empty list, so it is null until the first one succeeds.
     */
    public LinkedList<Integer> pendingInputIndices = null;
    /**
     * Parallel to pendingOutputInfos: both queues are added to, cleared and removed from together,
     * so the head of one always describes the head of the other.
     */
    public LinkedList<Integer> pendingOutputIndices = null;
    public LinkedList<MediaCodec.BufferInfo> pendingOutputInfos = null;
    public boolean zoomed = false;
    public boolean drmActive = false;
    /**
     * Scheduled when the loop starts, every 30000 ms, and cancelled when the loop stops.
     */
    public final Timer statsTimer = new Timer("video stats");
    /**
     * Counts frames skipped because they were 50 ms or more late on the reference stream.
     */
    public int dropCount = 0;
    public final Context context;
    public final SDAVSource source;
    public final PlaybackClock clock;
    public final Surface surface;
    public final PlaybackControl host;
    public final int streamIndex;
    /**
     * When true, renderOutputBuffers still releases frames in order but does not draw them.
     */
    public boolean audioBlocked;
    /**
     * Read once from the source; only a reference stream drops late frames instead of showing
     * them.
     */
    public final boolean referenceStream;
    public final Deque<PlayerCommand> commands;
    public final Thread thread;

    private enum State {
        CONFIGURE,
        RUNNING,
        FLUSH2PAUSE,
        PAUSE,
        PAUSED,
        EOS,
        ERROR
    }

    public PrimaryVideoPlayer(Context ctx, SDAVSource src, PlaybackClock clk, Surface surf, PlaybackControl ctrl, boolean zoom, boolean blockAudio) {
        this.context = ctx;
        this.source = src;
        this.clock = clk;
        this.surface = surf;
        this.host = ctrl;
        this.streamIndex = 0;
        this.audioBlocked = blockAudio;
        // Read before the thread starts, so the worker never sees this final field unset.
        this.referenceStream = src.native_primary_video_is_reference_stream(src.sourceBuffer);
        SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", "Ref stream: " + this.referenceStream);
        this.commands = new LinkedList<>();
        setZoomed(zoom);
        this.thread = new Thread(new PlayerRunnable(this), "SDPrimaryVideoPlayer sd_video_player");
        this.thread.start();
    }

    /**
     * Uses addFirst so that STOP overtakes any queued commands and is taken on the next poll; the
     * loop then ends and releases the decoder.
     */
    public void requestStop() {
        SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", " STOP");
        synchronized (this.lock) {
            this.commands.addFirst(new PlayerCommand(PlayerCommand.CommandType.STOP));
            this.lock.notifyAll();
        }
    }

    public void requestBlockAv() {
        synchronized (this.lock) {
            this.commands.addLast(new PlayerCommand(PlayerCommand.CommandType.BLOCK_AV));
            this.lock.notifyAll();
        }
    }

    public void requestUnblockAv() {
        synchronized (this.lock) {
            this.commands.addLast(new PlayerCommand(PlayerCommand.CommandType.UNBLOCK_AV));
            this.lock.notifyAll();
        }
    }

    public void requestPause() {
        SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", " PAUSE");
        synchronized (this.lock) {
            this.commands.addLast(new PlayerCommand(PlayerCommand.CommandType.PAUSE));
            this.lock.notifyAll();
        }
    }

    public void requestFlushAndPause() {
        SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", " FLUSH AND PAUSE");
        synchronized (this.lock) {
            this.commands.addLast(new PlayerCommand(PlayerCommand.CommandType.FLUSH2PAUSE));
            this.lock.notifyAll();
        }
    }

    public void requestResume() {
        SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", " RESUME");
        synchronized (this.lock) {
            this.commands.addLast(new PlayerCommand(PlayerCommand.CommandType.RESUME));
            this.lock.notifyAll();
        }
    }

    public void requestReconfigure() {
        SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", " DISPLAY CHANGE");
        synchronized (this.lock) {
            this.commands.addLast(new PlayerCommand(PlayerCommand.CommandType.RECONFIGURE));
            this.lock.notifyAll();
        }
    }

    /**
     * Blocks until the worker thread ends. An interrupt is swallowed, so this can return while the
     * thread is still running.
     */
    public void awaitStop() {
        SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", " WAIT STOPPED..");
        try {
            this.thread.join();
        } catch (InterruptedException e) {
        }
        SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", " ..STOPPED");
    }

    /**
     * Writes under the lock because applyScalingAndRefreshRate reads the flag on the player
     * thread; the new value only takes effect on the next scaling pass.
     */
    public final void setZoomed(boolean zoom) {
        synchronized (this.lock) {
            this.zoomed = zoom;
        }
        SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", "Zoomed: " + zoom);
    }

    /**
     * Runs until a STOP command arrives. State blocks are checked in a fixed order (FLUSH2PAUSE,
     * PAUSE, CONFIGURE, RUNNING), so a flush set by a command reaches PAUSED within one pass.
     */
    public final void runPlayerLoop() {
        SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", "-- SDPrimaryVideoPlayer player_run BEGIN --");
        this.statsTimer.schedule(new StatsTask(this), 0L, 30000L);
        boolean stopped = false;
        while (!stopped) {
            // Default wait between passes; the running state replaces it with the value from
            // renderOutputBuffers.
            long delay = 100L;
            if (this.state == State.FLUSH2PAUSE) {
                SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", "Process Flush2Pause");
                MediaCodec mediaCodec = this.codec;
                if (mediaCodec != null) {
                    mediaCodec.flush();
                    // Before API 21 the input buffer array must be fetched again after a flush.
                    if (Build.VERSION.SDK_INT < 21) {
                        this.inputBuffers = this.codec.getInputBuffers();
                    }
                }
                SdMediaCodec sdMediaCodec = this.softDecoder;
                if (sdMediaCodec != null) {
                    sdMediaCodec.flush();
                    this.inputBuffers = this.softDecoder.getInputBuffers();
                }
                // A flush hands every buffer back to the decoder, so indices held from before it
                // are no longer valid and must not be queued.
                this.pendingInputIndices.clear();
                this.pendingOutputIndices.clear();
                this.pendingOutputInfos.clear();
                this.state = State.PAUSE;
            }
            if (this.state == State.PAUSE) {
                SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", "Process Pause");
                this.state = State.PAUSED;
                SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", "Paused");
                ((PlaybackController) this.host).markVideoDone();
            }
            // Reads stream size, MIME type and interlace flag from the source, then tries the
            // platform decoder. A missing video stream or a failed setup ends in ERROR, where the
            // loop stays.
            if (this.state == State.CONFIGURE) {
                State nextState;
                if (this.source.hasVideo()) {
                    this.mimeType = this.source.native_primary_video_mime_type_get(this.source.sourceBuffer);
                    this.width = this.source.native_primary_video_info_width_get(this.source.sourceBuffer);
                    this.height = this.source.native_primary_video_info_height_get(this.source.sourceBuffer);
                    this.interlaced = this.source.native_primary_video_info_interlace_get(this.source.sourceBuffer) != 0;
                    SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", "-- SDPrimaryVideoPlayer CONFIGURE --");
                    if (configureCodec(false)) {
                        nextState = State.RUNNING;
                    } else {
                        SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", "-- SDPrimaryVideoPlayer CONFIGURE FAIL --");
                        ((PlaybackController) this.host).reportVideoCodecError();
                        nextState = State.ERROR;
                    }
                } else {
                    ((PlaybackController) this.host).reportVideoCodecError();
                    nextState = State.ERROR;
                }
                this.state = nextState;
            }
            if (this.state == State.RUNNING) {
                // One decode pass: gather free inputs, fill them, collect outputs, then render;
                // the render step sets how long to wait before the next pass.
                try {
                    dequeueInputBuffers();
                    feedInputBuffers();
                    drainOutputBuffers();
                    delay = renderOutputBuffers();
                } catch (Exception e) {
                    SDAVSource.native_debug_msg("SDPrimaryVideoPlayer",
                            " Video processing exception: " + e + ", Stack backtrace: " + ErrorLogger.stackTrace(e));
                    e.printStackTrace();
                    // Falls back to software decoding only once. If the software decoder is
                    // already in use, the exception is logged and the state stays RUNNING, so the
                    // next pass tries again.
                    if (this.softDecoder == null) {
                        SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", " Try revert to s/w decode");
                        if (!configureCodec(true)) {
                            SDAVSource.native_debug_msg("SDPrimaryVideoPlayer",
                                    "-- SDPrimaryVideoPlayer CONFIGURE FAIL --");
                            ((PlaybackController) this.host).reportVideoCodecError();
                            this.state = State.ERROR;
                        }
                    }
                }
            }
            PlayerCommand command;
            // Takes at most one command per pass. With none queued it waits up to delay ms or
            // until a request notifies; a delay of 0, returned after a frame was released, goes
            // straight into the next pass.
            synchronized (this.lock) {
                command = this.commands.pollFirst();
                if (command == null) {
                    if (delay > 0L) {
                        try {
                            this.lock.wait(delay);
                        } catch (InterruptedException e) {
                        }
                    }
                    continue;
                }
            }
            SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", "Command: " + command.type + ", state: " + this.state);
            PlayerCommand.CommandType type = command.type;
            if (type == PlayerCommand.CommandType.STOP) {
                stopped = true;
                continue;
            }
            // Scaling is always reapplied. The decoder is rebuilt only when the software decoder
            // is running, and then always as software.
            if (type == PlayerCommand.CommandType.RECONFIGURE) {
                applyScalingAndRefreshRate();
                if (this.state == State.RUNNING && this.softDecoder != null) {
                    releaseCodec();
                    if (!configureCodec(true)) {
                        SDAVSource.native_debug_msg("SDPrimaryVideoPlayer",
                                "-- SDPrimaryVideoPlayer RECONFIGURE FAIL --");
                        ((PlaybackController) this.host).reportVideoCodecError();
                        this.state = State.ERROR;
                    }
                } else {
                    SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", " Reconfigure ignored");
                }
            }
            // RESUME acts only from PAUSED, and PAUSE or FLUSH2PAUSE only from RUNNING; in any
            // other state the command is logged and dropped.
            if (command.type == PlayerCommand.CommandType.RESUME) {
                if (this.state == State.PAUSED) {
                    this.state = State.RUNNING;
                } else {
                    SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", " Resume ignored");
                }
            }
            if (command.type == PlayerCommand.CommandType.FLUSH2PAUSE) {
                if (this.state == State.RUNNING) {
                    this.state = State.FLUSH2PAUSE;
                } else {
                    SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", " Flush 2 Pause ignored");
                }
            }
            if (command.type == PlayerCommand.CommandType.PAUSE) {
                if (this.state == State.RUNNING) {
                    this.state = State.PAUSE;
                } else {
                    SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", " Pause ignored");
                }
            }
            if (command.type == PlayerCommand.CommandType.BLOCK_AV) {
                this.audioBlocked = true;
                new GlRenderer().attachSurface(this.surface);
            }
            if (command.type == PlayerCommand.CommandType.UNBLOCK_AV) {
                this.audioBlocked = false;
            }
        }
        SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", "-- SDPrimaryVideoPlayer player_run STOP --");
        // Runs only after the loop ends, so the timer and decoder are released on the player
        // thread that used them.
        this.statsTimer.cancel();
        releaseCodec();
        SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", "-- SDPrimaryVideoPlayer player_run STOPPED --");
    }

    /**
     * Releases the software decoder if present, otherwise the platform codec. Exceptions are
     * logged so shutdown continues.
     */
    public final void releaseCodec() {
        try {
            if (this.softDecoder != null) {
                this.softDecoder.stop();
                this.softDecoder.release();
                this.softDecoder = null;
            } else if (this.codec != null) {
                this.codec.stop();
                this.codec.release();
                this.codec = null;
            }
        } catch (Exception e) {
            SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", "Shutdown codec release trap: " + ErrorLogger.stackTrace(e));
        }
    }

    /**
     * Queues an empty input buffer carrying the end-of-stream flag on the head pending index. If
     * no index is pending, the exception from removeFirst is caught and the state still becomes
     * EOS. In EOS, input handling stops and rendering waits 100 ms per pass.
     */
    public final void signalEndOfStream(String errorMessage) {
        try {
            int bufferId = this.pendingInputIndices.removeFirst();
            if (this.softDecoder != null) {
                this.softDecoder.queueInputBuffer(bufferId, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else if (this.codec != null) {
                this.codec.queueInputBuffer(bufferId, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
        } catch (Exception e) {
        }
        this.state = State.EOS;
        ((PlaybackController) this.host).reportVideoStreamEnd(errorMessage);
    }

    /**
     * Fills pending inputs in order. The head index is only peeked, so it stays pending and is
     * retried on a later pass until data is actually queued into it.
     */
    public final void feedInputBuffers() {
        while (!this.pendingInputIndices.isEmpty()) {
            if (this.state == State.EOS) {
                return;
            }
            boolean again = false;
            int inputBufferIndex = this.pendingInputIndices.peekFirst();
            // Before API 21, or with the software decoder, the buffer comes from the cached array;
            // otherwise it is fetched from the codec by index.
            ByteBuffer inputBuffer = (Build.VERSION.SDK_INT < 21 || this.codec == null) ? this.inputBuffers[inputBufferIndex] : this.codec.getInputBuffer(inputBufferIndex);
            int bytesRead = this.source.readVideoData(inputBuffer);
            // Maps source flag bits to decoder flags: 1 to end of stream, 2 to key frame, 4 to
            // codec config, 8 to the top bit. For example, source flags 3 give END_OF_STREAM (4) |
            // KEY_FRAME (1) = 5.
            int srcFlags = this.source.native_primary_video_flags_get(this.source.sourceBuffer);
            int bufferFlags = 0;
            if ((srcFlags & 1) != 0) {
                bufferFlags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            }
            if ((srcFlags & 2) != 0) {
                bufferFlags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
            }
            if ((srcFlags & 4) != 0) {
                bufferFlags |= MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
            }
            if ((srcFlags & 8) != 0) {
                bufferFlags |= Integer.MIN_VALUE;
            }
            long originalPts = this.source.native_primary_video_pts_get(this.source.sourceBuffer);
            process:
            {
                // The top bit marks DRM-protected data
                if ((bufferFlags & Integer.MIN_VALUE) != 0) {
                    // Stream ends with the message "DRM error" when the listener reports no DRM
                    // support.
                    if (!((PlaybackController) this.host).listener.isDrmSupported()) {
                        SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", " DRM unsupported");
                        signalEndOfStream("DRM error");
                        break process;
                    }
                    // On the first protected buffer the decoder is rebuilt for DRM. A successful
                    // configureCodec leaves an empty pending list, so the loop ends here and fresh
                    // indices are collected on the next pass.
                    if (!this.drmActive) {
                        this.drmActive = true;
                        SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", " Playback becomes DRM protected");
                        releaseCodec();
                        if (configureCodec(false)) {
                            SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", " Codec reconfigured for drm");
                            again = true;
                        } else {
                            SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", " Codec reconfigure failed");
                            signalEndOfStream(null);
                        }
                        break process;
                    }
                }
                // No data: the head index stays pending and the loop stops for this pass, unless
                // the source also flagged end of stream.
                if (bytesRead <= 0) {
                    if ((bufferFlags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        signalEndOfStream(null);
                    }
                } else {
                    // PTS is in 90 kHz units
                    long timestampMicroSecs = (1000000 * originalPts) / 90000;
                    SdMediaCodec sdMediaCodec = this.softDecoder;
                    if (sdMediaCodec != null) {
                        sdMediaCodec.queueInputBuffer(inputBufferIndex, 0, bytesRead, timestampMicroSecs, bufferFlags);
                    } else {
                        MediaCodec mediaCodec = this.codec;
                        if (mediaCodec != null) {
                            mediaCodec.queueInputBuffer(inputBufferIndex, 0, bytesRead, timestampMicroSecs, bufferFlags);
                        }
                    }
                    // Removed only after the buffer was handed to the decoder, which keeps the
                    // index from being queued twice.
                    this.pendingInputIndices.remove();
                    if ((bufferFlags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", "EOS");
                        signalEndOfStream(null);
                    } else {
                        again = true;
                    }
                }
            }
            if (!again) {
                break;
            }
        }
    }

    /**
     * Polls with a zero timeout and keeps every index the decoder hands out until it returns a
     * negative value or throws. Nothing is collected once the stream has ended.
     */
    public final void dequeueInputBuffers() {
        if (this.state != State.EOS) {
            int inputBufferId = -1;
            do {
                try {
                    SdMediaCodec sdMediaCodec = this.softDecoder;
                    if (sdMediaCodec != null) {
                        inputBufferId = sdMediaCodec.dequeueInputBuffer(0);
                    } else {
                        MediaCodec mediaCodec = this.codec;
                        if (mediaCodec != null) {
                            inputBufferId = mediaCodec.dequeueInputBuffer(0);
                        }
                    }
                } catch (Exception e) {
                    SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", "dequeueInputBuffer exception: " + ErrorLogger.stackTrace(e));
                    inputBufferId = -1;
                }
                if (inputBufferId >= 0) {
                    this.pendingInputIndices.add(inputBufferId);
                }
            } while (inputBufferId >= 0);
        }
    }

    /**
     * Returns how many ms the loop should wait before the next pass.
     */
    public final long renderOutputBuffers() {
        if (this.state == State.EOS) {
            return 100;
        }
        if (this.pendingOutputIndices.isEmpty()) {
            return 10;
        }
        // Converts microseconds back to 90 kHz ticks, for example 2,000,000 µs become 180000.
        long endTime = (this.pendingOutputInfos.peekFirst().presentationTimeUs * 90000) / 1000000;
        long refClockTime = this.clock.getPts();
        // The frame time is converted back to 90 kHz ticks so it can be compared with clock.getPts()
        // in the same unit, then divided by 90 ticks per millisecond. For example, 135000 - 126000
        // = 9000 ticks gives a 100 ms wait.
        long delay = (endTime - refClockTime) / 90;
        // A frame more than 16 ms early is held, and the loop sleeps until it is about due; frames
        // from 16 ms early to less than 50 ms late are shown.
        if (delay > 16) {
            return delay;
        }
        if (this.source.native_primary_video_info_updated(this.source.sourceBuffer)) {
            applyScalingAndRefreshRate();
        }
        boolean render = !this.audioBlocked;
        // With a delay of -60, for example, a reference-stream frame is released without drawing
        // and counted, even before the clock has started. Otherwise nothing is released until the
        // clock starts, and the loop polls again in 10 ms.
        if (delay <= -50 && this.referenceStream) {
            this.dropCount++;
            render = false;
        } else if (!this.clock.isStarted()) {
            return 10;
        }
        int outputBufferId = this.pendingOutputIndices.peekFirst();
        SdMediaCodec sdMediaCodec = this.softDecoder;
        if (sdMediaCodec != null) {
            sdMediaCodec.releaseOutputBuffer(outputBufferId, render);
        } else {
            MediaCodec mediaCodec = this.codec;
            if (mediaCodec != null) {
                mediaCodec.releaseOutputBuffer(outputBufferId, render);
            }
        }
        this.pendingOutputIndices.removeFirst();
        this.pendingOutputInfos.removeFirst();
        // Zero lets the loop check the next frame without waiting.
        return 0;
    }

    /**
     * Collects every ready output together with its own BufferInfo; a new BufferInfo is made each
     * time because the queued one must not be overwritten.
     */
    public final void drainOutputBuffers() {
        while (true) {
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int outputBufferIndex = -1;
            SdMediaCodec sdMediaCodec = this.softDecoder;
            if (sdMediaCodec != null) {
                outputBufferIndex = sdMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            } else {
                MediaCodec mediaCodec = this.codec;
                if (mediaCodec != null) {
                    outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                }
            }
            if (outputBufferIndex >= 0) {
                this.pendingOutputIndices.add(outputBufferIndex);
                this.pendingOutputInfos.add(bufferInfo);
                continue;
            }
            // Before API 21 a buffers-changed result invalidates the held output indices, so both
            // queues are dropped. From API 21 on, this result falls through to the return below.
            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED && Build.VERSION.SDK_INT < 21) {
                this.pendingOutputIndices.clear();
                this.pendingOutputInfos.clear();
                continue;
            }
            // Any other negative result, such as try-again, ends the drain. A format change
            // records the decoder's output format, rescales the view, and keeps draining.
            if (outputBufferIndex != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                return;
            }
            this.format = this.softDecoder != null ? this.softDecoder.getOutputFormat() : this.codec.getOutputFormat();
            applyScalingAndRefreshRate();
        }
    }

    /**
     * Returns true when a decoder was started. Passing true skips the platform codec and goes
     * straight to software decoding; an excluded codec name or any setup exception takes the same
     * path.
     */
    public final boolean configureCodec(boolean native_decode) {
        // Built from the stream info read in the CONFIGURE state; both decoders are configured
        // with this same format.
        this.format = MediaFormat.createVideoFormat(this.mimeType, this.width, this.height);
        try {
            if (native_decode) {
                throw new Exception("force software decode");
            }
            this.codec = MediaCodec.createDecoderByType(this.mimeType);
            String codecName = this.codec.getCodecInfo().getName();
            SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", "Codec name: " + codecName);
            if (isBlacklistedCodec(codecName)) {
                throw new Exception("system codec blacklist");
            }
            this.format.setInteger("max-input-size", 0);
            MediaCodecInfo.CodecCapabilities capabilities = this.codec.getCodecInfo().getCapabilitiesForType(this.mimeType);
            // Adaptive playback gets limits of at least 1920x1088: a 3840x2160 stream keeps its
            // own size, while a 720x576 stream gets 1920x1088.
            if (Build.VERSION.SDK_INT >= 21 && capabilities.isFeatureSupported("adaptive-playback")) {
                int max_width = Math.max(1920, this.width);
                int max_height = Math.max(1088, this.height);
                this.format.setInteger("max-width", max_width);
                this.format.setInteger("max-height", max_height);
            }
            if (!(this.width == 0 || this.height == 0)) {
                this.format.setInteger("width", this.width);
                this.format.setInteger("height", this.height);
            }
            if (Build.VERSION.SDK_INT >= 23) {
                this.format.setInteger("priority", 0);
            }
            this.codec.configure(this.format, this.surface, null, 0);
            this.codec.start();
            // Before API 21 input buffers are reached through this cached array; later APIs fetch
            // each one by index.
            if (Build.VERSION.SDK_INT < 21) {
                this.inputBuffers = this.codec.getInputBuffers();
            }
        } catch (Exception codecException) {
            SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", "-- unsupported system codec --: " + codecException);
            // Releases a codec that was created but could not be set up, so it does not leak
            // before the software path replaces it.
            MediaCodec mediaCodec = this.codec;
            if (mediaCodec != null) {
                try {
                    mediaCodec.release();
                } catch (Exception releaseException) {
                    SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", "codec cleanup, release exception:  Stack: " + ErrorLogger.stackTrace(releaseException));
                }
                this.codec = null;
            }
            try {
                SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", "-- sw decode --");
                // A nonzero result from the native check means software decoding is not possible,
                // so configuration fails.
                int result = this.source.native_primary_video_decode(this.source.sourceBuffer, this.streamIndex);
                if (result != 0) {
                    SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", "Unable to decode: " + result);
                    return false;
                }
                this.softDecoder = new SdMediaCodec(this.clock);
                this.softDecoder.configure(this.format, this.surface, null, 0);
                this.softDecoder.start();
                this.inputBuffers = this.softDecoder.getInputBuffers();
            } catch (Exception swException) {
                SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", "Decode exception: " + swException);
                SdMediaCodec sdMediaCodec = this.softDecoder;
                if (sdMediaCodec != null) {
                    sdMediaCodec.release();
                    this.softDecoder = null;
                }
                return false;
            }
        }
        if (this.softDecoder == null && this.codec == null) {
            SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", "codec configuration failed");
            return false;
        }
        // New empty queues drop any indices held from the previous decoder, which would not be
        // valid for this one.
        this.pendingInputIndices = new LinkedList<>();
        this.pendingOutputIndices = new LinkedList<>();
        this.pendingOutputInfos = new LinkedList<>();
        SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", "-- video track configured --");
        return true;
    }

    /**
     * Does nothing until a format exists and a decoder is running. Works out the frame's display
     * size, reports it to the listener, and on API 23+ with an Activity context asks for the
     * display mode whose refresh rate best fits the video.
     */
    public final void applyScalingAndRefreshRate() {
        if (this.format != null && (this.softDecoder != null || this.codec != null)) {
            // Aspect ratio precedence, lowest to highest: 16:9 for heights of 720 and above,
            // otherwise 4:3; then the frame size times the input format's sample aspect; then the source's
            // own ratio when valid.
            double default_ratio = 1.7777777777777777d;
            // After a format change this is the decoder's output height. Under 720 it selects 4:3
            // as the starting ratio.
            int video_height = this.format.getInteger("height");
            if (video_height < 720) {
                default_ratio = 1.3333333333333333d;
            }
            if (Build.VERSION.SDK_INT >= 21) {
                try {
                    MediaFormat inputFormat;
                    if (this.softDecoder != null) {
                        inputFormat = this.softDecoder.getInputFormat();
                    } else {
                        inputFormat = this.codec.getInputFormat();
                    }
                    if (inputFormat.containsKey("sar-width") && inputFormat.containsKey("sar-height")) {
                        // For example, width 720, height 576 and a sample aspect of 16:15 give
                        // 720*16 / (576*15) = 4:3.
                        default_ratio = (double) this.format.getInteger("width") * inputFormat.getInteger("sar-width") / (video_height * inputFormat.getInteger("sar-height"));
                    }
                } catch (Exception e) {
                }
            }
            if (this.source.native_primary_video_info_valid(this.source.sourceBuffer)) {
                default_ratio = this.source.native_primary_video_info_aspect_ratio_get(this.source.sourceBuffer);
            }
            View video_view = ((PlaybackController) this.host).listener.getVideoView();
            double display_ratio;
            int video_width;
            // Without a view, the width is derived from the height. For example, height 576 at
            // 16:9 gives 1024, and the display ratio then equals the video ratio.
            if (video_view == null) {
                video_width = (int) (video_height * default_ratio);
                display_ratio = (double) video_width / video_height;
            } else {
                video_width = video_view.getWidth();
                int view_height = video_view.getHeight();
                display_ratio = (double) video_width / view_height;
                int fitted_width = (int) (view_height * default_ratio);
                if (fitted_width <= video_width) {
                    video_width = fitted_width;
                }
                video_height = (int) (video_width / default_ratio);
            }
            boolean zoom;
            synchronized (this.lock) {
                zoom = this.zoomed;
            }
            double video_zoom = this.source.native_video_compute_zoom(default_ratio, display_ratio, zoom);
            int scaled_width = (int) (video_width * video_zoom);
            int scaled_height = (int) (video_height * video_zoom);
            SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", "Scaling width: " + scaled_width + " , height: " + scaled_height);
            ((PlaybackController) this.host).listener.setScaledVideoSize(scaled_width, scaled_height);
            if (Build.VERSION.SDK_INT < 23) {
                SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", "set refresh rate unsupported: " + Build.VERSION.SDK_INT);
            } else if (!(this.context instanceof Activity)) {
                SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", "Ignoring set_refresh_rate() - not Activity");
            } else {
                double rate = this.source.native_primary_video_info_frame_rate_get(this.source.sourceBuffer);
                // Rates of 30 or less are doubled, so 25 fps asks for 50 Hz and 24 fps for 48 Hz.
                if (rate <= 30.0d) {
                    rate *= 2.0d;
                }
                SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", "set refresh rate for source video rate: " + rate);
                Display display = ((Activity) this.context).getWindowManager().getDefaultDisplay();
                Display.Mode current_mode = display.getMode();
                SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", "current display id: " + current_mode.getModeId() + ", display_rate: " + current_mode.getRefreshRate() + ", display_width: " + current_mode.getPhysicalWidth() + ", display_height: " + current_mode.getPhysicalHeight() + ", video_rate: " + rate);
                Display.Mode[] modes = display.getSupportedModes();
                if (modes != null) {
                    if (modes.length != 0) {
                        DisplayModeEntry[] supported_modes = new DisplayModeEntry[modes.length];
                        for (int i = 0; i < supported_modes.length; i++) {
                            supported_modes[i] = new DisplayModeEntry(this, modes[i]);
                        }
                        Arrays.sort(supported_modes);
                        // Starts from the current mode. Because a tie also replaces the match, the
                        // last sorted mode with the smallest error wins.
                        DisplayModeEntry best_match = new DisplayModeEntry(this, current_mode);
                        double best_match_error = Math.abs(current_mode.getRefreshRate() - rate);
                        for (DisplayModeEntry candidate : supported_modes) {
                            SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", "available display id: " + candidate.getModeId() + ", display_rate: " + candidate.getRefreshRate() + ", display_width: " + candidate.getPhysicalWidth() + ", display_height: " + candidate.getPhysicalHeight());
                            double current_error = Math.abs(candidate.mode.getRefreshRate() - rate);
                            if (!(current_error > best_match_error)) {
                                best_match_error = current_error;
                                best_match = candidate;
                            }
                        }
                        WindowManager.LayoutParams layout_params = ((Activity) this.context).getWindow().getAttributes();
                        int best_id;
                        // Below 48 Hz, after doubling (for example 20 fps gives 40), no mode is
                        // requested; a preferredDisplayModeId of 0 means no preference.
                        if (rate >= 48.0d) {
                            best_id = best_match.getModeId();
                        } else {
                            SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", "no preference for display rate");
                            best_id = 0;
                        }
                        layout_params.preferredDisplayModeId = best_id;
                        if (best_id != current_mode.getModeId()) {
                            SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", "new best display match found.  best id finally selected: " + best_id + ", best mode id found: " + best_match.getModeId() + ", display_rate: " + best_match.getRefreshRate() + ", display_width: " + best_match.getPhysicalWidth() + ", display_height: " + best_match.getPhysicalHeight() + ", video_rate: " + rate);
                            // Window attributes are handed to the main thread, since this method
                            // runs on the player thread.
                            new Handler(this.context.getMainLooper()).post(new DisplayModeRunnable(this, layout_params));
                        } else {
                            SDAVSource.native_debug_msg("SDPrimaryVideoPlayer", "best display is current");
                        }
                    }
                }
            }
            ((PlaybackController) this.host).listener.setVideoSize(video_width, video_height);
        }
    }

    /**
     * Returns true for decoder and device combinations that configureCodec must not use, which
     * sends it to software decoding. Only the two listed decoder names can return true: the first
     * for a matching product, or for one model at 1080 lines or more, where a notifier is also
     * posted to the UI thread; the second only for interlaced video on the listed products at API
     * 27 or 28.
     */
    public final boolean isBlacklistedCodec(String codecName) {
        switch (codecName) {
            case "OMX.google.mpeg2.decoder":
                if (Build.PRODUCT.contains("HTCOneM8")) {
                    return true;
                }
                if ("AFTN".equals(Build.MODEL) && this.height >= 1080) {
                    if (this.context instanceof Activity) {
                        ((Activity) this.context).runOnUiThread(new BlacklistNotifier(this));
                    }
                    return true;
                }
                return false;
            case "OMX.qcom.video.decoder.avc":
                switch (Build.PRODUCT) {
                    case "sailfish":
                    case "marlin":
                    case "walleye":
                    case "taimen":
                        if (!this.interlaced) {
                            return false;
                        }
                        int api_level = Build.VERSION.SDK_INT;
                        if (api_level == 27 || api_level == 28) {
                            return true;
                        }
                        break;
                    default:
                        break;
                }
                return false;
            default:
                return false;
        }
    }
}
