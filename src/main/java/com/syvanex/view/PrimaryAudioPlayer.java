/*
 * Plays the primary audio track of an SDAVSource on its own thread. Each pass of runPlayer pulls
 * frames from the source into a codec, drains the decoded buffers, writes them to an AudioTrack
 * and steers a PlaybackClock from the track's play position. The codec is a platform MediaCodec in
 * AC3 passthrough mode, or a RawAudioCodec when the source decodes to PCM itself. Other threads
 * send PlayerCommand objects through the request methods; these are queued under `lock` and
 * consumed by runPlayer, which also drives the PlayerState machine. Each decoded buffer is held
 * back until the next one arrives, so it can carry a rate taken from the pts gap. Written frames
 * become segments in ptsTracker, which syncClock uses up as the head position advances. The index
 * queues exist only after configure has run, and restart shuts everything down and configures
 * again.
 */
package com.syvanex.view;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

/**
 * Nearly all state is touched only from playerThread. `lock` guards the command deque and the
 * swaps of the audioTrack reference, and it is also the monitor the player loop waits on between
 * passes.
 */
public final class PrimaryAudioPlayer {

    /**
     * Passed to the native software decoder and used as the PCM output format's sample rate.
     */
    private static final int DECODE_SAMPLE_RATE = 48000;
    /**
     * Passed unchanged to native_primary_audio_decode when software decoding is set up.
     */
    private static final int DECODE_FRAME_SIZE = 6000;

    /**
     * runPlayer acts on these states. CONFIGURE runs configure. FLUSH2PAUSE flushes and becomes
     * PAUSE, which becomes PAUSED and notifies the controller. RUNNING feeds input, and both
     * RUNNING and EOS drain and write output. Nothing in the loop acts on ERROR or PAUSED except
     * RESUME.
     */
    private enum PlayerState {
        CONFIGURE,
        RUNNING,
        FLUSH2PAUSE,
        PAUSE,
        PAUSED,
        EOS,
        ERROR;
    }

    /**
     * info tracks the unwritten part of a decoded buffer. rate is its pts distance to the next
     * buffer over its nominal duration.
     */
    private final class TimedBuffer {
        /**
         * writeOutput advances offset and shrinks size by each write's byte count, so a partly
         * written buffer resumes where it stopped.
         */
        public MediaCodec.BufferInfo info;
        /**
         * Set once by drainOutput when the next buffer's pts is known. It is copied into each
         * SampleWindow segment and becomes the clock rate in syncClock.
         */
        public double rate;
        public TimedBuffer(MediaCodec.BufferInfo bufferInfo, double rate) {
            this.info = bufferInfo;
            this.rate = rate;
        }
    }

    public final Object lock = new Object();
    public final Context context;
    public final SDAVSource source;
    /**
     * Started by the first successful write, and on every track creation installed as
     * ptsTracker.clock, the clock that syncClock adjusts.
     */
    public final PlaybackClock clock;
    public final PlaybackErrorSink listener;
    /**
     * Request methods append to the tail, except STOP, which goes to the head. runPlayer polls
     * from the head under `lock`, one command per pass.
     */
    public final Deque<PlayerCommand> commands;
    /**
     * Started by the constructor, so runPlayer begins in CONFIGURE as soon as the object exists.
     */
    public final Thread playerThread;
    /**
     * Scheduled in runPlayer every 30 seconds and cancelled when the loop ends.
     */
    public final Timer statsTimer = new Timer("audio stats");
    /**
     * Minimum nanoseconds between clock syncs. It is reset to 0 for each new track and grows by
     * 100 ms per sync, up to 2 s.
     */
    public long syncInterval;
    public long lastSyncNanos;
    /**
     * Segments of frames written to the track but not yet played. totalSize is the running count
     * of those frames.
     */
    public final SampleWindow ptsTracker = new SampleWindow();
    public int audioSessionId;  // 0 lets AudioTrack allocate one
    public String mimeType;
    /**
     * configure leaves exactly one of codec and rawCodec set. Every method tests rawCodec first,
     * so rawCodec wins if both were ever set.
     */
    public MediaCodec codec;
    public RawAudioCodec rawCodec;
    public ByteBuffer[] inputBuffers;  // only if Build.VERSION.SDK_INT < 21
    public ByteBuffer[] outputBuffers;  // only if Build.VERSION.SDK_INT < 21
    public LinkedList<Integer> inputIndices;  // free codec input buffer indices, oldest first
    public LinkedList<Integer> outputIndices;  // output from MediaCodec ready to pass to AudioTrack, oldest first
    public LinkedList<TimedBuffer> pendingOutputs;  // time and duration in sync with outputIndices
    /**
     * Index of the one decoded buffer held back until the next buffer arrives. -1 means nothing is
     * held; configure, flush and the buffers-changed case reset it to -1.
     */
    public int heldOutputIndex;
    /**
     * Info for heldOutputIndex. A fresh BufferInfo is made per drainOutput call, so the held
     * object is never overwritten by the next dequeue.
     */
    public MediaCodec.BufferInfo heldBufferInfo;
    public RawAudioCodec.OutputInfo heldOutputInfo;
    /**
     * Refreshed from the source both in configure and on every output format change.
     */
    public int sourceSampleRate;
    public int sourceChannelCount;
    public int outputSampleRate;
    public int outputChannelCount;
    /**
     * Channel count clamped to at least 2. It is derived from systemChannelCount and picks the
     * passthrough and software decode channel layouts.
     */
    public int restrictedChannelCount;
    /**
     * 2 unless the controller reports TV mode with no headset or Bluetooth, in which case it comes
     * from deviceSettings.
     */
    public int systemChannelCount;
    /**
     * Output latency in 90 kHz ticks, or 0. syncClock subtracts it only when it falls back to the
     * head position because getTimestamp failed.
     */
    public int latency;
    /**
     * Decided in configure. It picks ENCODING_AC3 and fixed per-frame durations instead of
     * byte-derived ones.
     */
    public boolean ac3Passthrough;
    public int pcmEncoding;
    /**
     * Track buffer size in bytes. writeOutput starts playback once bytesWritten reaches it.
     */
    public int bufferSize;
    /**
     * Bytes written to the current track. Reset on each track creation so the start threshold
     * counts only this track.
     */
    public int bytesWritten;
    /**
     * Head position at the last sync, or at playback start. syncClock turns the change since then
     * into played frames.
     */
    public long lastFramePosition;
    /**
     * Bytes per frame, set on each format change as output channels times 2 for 16-bit samples.
     */
    public int frameSizeBytes = 0;
    public AudioTrack audioTrack;
    public AudioDeviceInfo routedDevice;
    /**
     * Built by configure. On a format change it is replaced by the codec's format unless
     * passthrough is active; sample rate and channel count for the new track are read from it.
     */
    public MediaFormat outputFormat;
    public PlayerState state;
    /**
     * Set by flush when a track existed, so the next drainOutput rebuilds the track even without a
     * format-changed event.
     */
    public boolean flushPending;
    /**
     * While true, writeOutput releases decoded buffers without writing them to the track.
     */
    public boolean inputBlocked;
    /**
     * Set only by the STOP command. It ends runPlayer and makes waitForPlaybackEnd return at once.
     */
    public boolean stopRequested;
    public int reserved;

    /**
     * Stops the native decode and recode stages, releases whichever codec exists, then stops the
     * track. Order: the codec is released before stopTrack runs its playback wait.
     */
    public void shutdown() {
        SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "Shutdown");

        source.native_primary_audio_stop_decode(source.sourceBuffer);
        source.native_primary_audio_stop_ac3_recode(source.sourceBuffer);

        // Codec teardown errors are only logged, so stopTrack still runs and the track is
        // released.
        try {
            if (rawCodec != null) {
                rawCodec.flush();
                rawCodec.stop();
                rawCodec.release();
                rawCodec = null;
            } else if (codec != null) {
                codec.flush();
                codec.stop();
                codec.release();
                codec = null;
            }
        } catch (Exception e) {
            SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "Shutdown codec release trap: " + ErrorLogger.stackTrace(e));
        }

        stopTrack();

        SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "Shut down complete");
    }

    /**
     * Lets already queued audio play out, then pauses, flushes, stops and releases the track. The
     * field is cleared under `lock` because waitStopped reads it under the same lock from another
     * thread.
     */
    public void stopTrack() {

        try {
            waitForPlaybackEnd();
        } catch (Exception e) {
            SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "audio_track_stop() exception: " + ErrorLogger.stackTrace(e));
        }

        if (audioTrack != null) {
            SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "stop track");

            try {
                audioTrack.pause();
                audioTrack.flush();
                audioTrack.stop();
            } catch (Exception e) {
                SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "audio_track_stop() exception: " + ErrorLogger.stackTrace(e));
            }

            // Outside the try, so release runs even if pause, flush or stop threw.
            audioTrack.release();
            synchronized (lock) {
                audioTrack = null;
            }
            SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "track stopped");
        }
    }

    /**
     * Writes out every queued decoded buffer, then blocks until the head position stops moving. It
     * returns at once when a stop is requested, so shutting down never waits for playback.
     */
    public void waitForPlaybackEnd() {

        if (stopRequested) {
            return;
        }

        // A partial write leaves the head buffer queued, and a failed write flushes the queues, so
        // this loop ends once outputIndices is empty or the track is gone.
        while (true) {
            if (!outputIndices.isEmpty() && audioTrack != null) {
                writeOutput();
                continue;
            }
            break;
        }

        if (audioTrack == null) {
            return;
        }

        // Baseline position. getPlaybackHeadPosition is tried first; getTimestamp is only a
        // fallback after an exception, and 0 is used if both fail.
        AudioTimestamp lastTimestamp = new AudioTimestamp();
        try {
            lastTimestamp.framePosition = audioTrack.getPlaybackHeadPosition();
        } catch (Exception e) {
            if (!audioTrack.getTimestamp(lastTimestamp)) {
                SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "getPlaybackHeadPosition exception: " + ErrorLogger.stackTrace(e));
                lastTimestamp.framePosition = 0;
            }
        }

        // Wait until the play position has not moved for 10 polls
        int i = 10;
        // Polls every 20 ms. Each unchanged reading decrements i and any movement resets it to 10,
        // so the method returns after ten still polls in a row (about 200 ms), or on interrupt or
        // stop.
        while (i > 0 && !stopRequested) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
            AudioTimestamp timestamp = new AudioTimestamp();
            try {
                timestamp.framePosition = audioTrack.getPlaybackHeadPosition();
            } catch (Exception e) {
                if (!audioTrack.getTimestamp(timestamp)) {
                    SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "getPlaybackHeadPosition exception: " + ErrorLogger.stackTrace(e));
                    timestamp.framePosition = 0;
                }
            }
            long framesLeftToPlay = timestamp.framePosition - lastTimestamp.framePosition;
            if (framesLeftToPlay == 0) {
                i--;
            } else {
                i = 10;
                lastTimestamp.framePosition = timestamp.framePosition;
            }
        }
        // The track has drained, so queued segments no longer match any unplayed frames and are
        // dropped along with their count.
        ptsTracker.entries.clear();
        ptsTracker.totalSize = 0L;
    }

    /**
     * Only a playing track advances the head, so syncing while paused or stopped would read no
     * progress.
     */
    public void syncClock() {
        if (audioTrack == null || audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            return;
        }

        long now = System.nanoTime();
        // Rate limit on syncing. syncInterval goes 0, 100 ms, 200 ms and so on: the first sync
        // after track creation runs at once, and after 20 syncs the gap stays at 2 s.
        if (now - lastSyncNanos < syncInterval) {
            return;
        }
        lastSyncNanos = now;
        if (syncInterval < 2L * 1000 * 1000 * 1000) {
            syncInterval += 100 * 1000 * 1000;
        }

        AudioTimestamp timestamp = new AudioTimestamp();
        long adjustment = 0;
        // getTimestamp is preferred and needs no adjustment. On failure, the head position is used
        // and `latency` is subtracted from the derived pts.
        boolean isTimestampValid = audioTrack.getTimestamp(timestamp);
        long clockPts = 0;

        if (!isTimestampValid) {
            try {
                timestamp.framePosition = audioTrack.getPlaybackHeadPosition();
            } catch (Exception e) {
                SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "getPlaybackHeadPosition exception: " + ErrorLogger.stackTrace(e));
                timestamp.framePosition = 0;
            }
            adjustment = latency;
        }

        // Frames played since the last sync.
        long diff = timestamp.framePosition - lastFramePosition;

        lastFramePosition = timestamp.framePosition;

        // Consume the played frames from the queued segments
        double sampleRate = outputSampleRate;
        // totalSize counts frames written but not yet played. A negative diff (for example the
        // head position falling back to 0) consumes no segment.
        ptsTracker.totalSize -= diff;
        long segmentPts = -1L;
        double segmentRate = 0.0;
        long playedFrames = -1L;
        // Consumes played frames from the oldest segments. Example: diff 1500 with segments of
        // 1024 and 2048 frames removes the first, takes 476 from the second, leaves 1572 there and
        // stops. segmentPts, segmentRate and playedFrames describe the last segment touched.
        while (diff > 0L) {
            SampleWindow.Sample segment = ptsTracker.entries.peekFirst();
            if (segment == null) {
                break;
            }
            long consumed = Math.min(diff, segment.size);
            segment.size -= consumed;
            segment.playedFrames += consumed;
            playedFrames = segment.playedFrames;
            segmentPts = segment.timestamp;
            segmentRate = segment.rate;
            diff -= consumed;
            if (segment.size > 0L) {
                break;
            }
            ptsTracker.entries.removeFirst();
        }
        // segmentPts stays -1 when no segment was consumed (diff of 0 or less, or no segments),
        // and then the clock is left alone.
        if (segmentPts >= 0L) {
            // Segment start pts plus played frames scaled to 90 kHz ticks. Example: pts 90000, 480
            // frames played at 48000 Hz with rate 1.0 gives 90000 + 0.01 × 90000 = 90900.
            long playedPts = (long) (segmentPts + playedFrames * (1.0 / sampleRate * segmentRate) * 90000.0);
            // If the latency adjustment exceeds playedPts, clockPts stays 0 rather than going
            // negative.
            if (adjustment <= playedPts) {
                clockPts = playedPts - adjustment;
            }
            // Drift in seconds between the clock and the audio position. At 0.1 s (9000 ticks) or
            // more the clock jumps. Below that, the rate is nudged by a tenth of the drift: a
            // clock 0.05 s ahead at rate 1.0 runs at 0.995.
            double drift = (ptsTracker.clock.getPts() - clockPts) / 90000.0;
            if (Math.abs(drift) >= 0.1) {
                // Too far off - jump the clock
                ptsTracker.clock.setRate(segmentRate);
                ptsTracker.clock.setPts(clockPts);
            } else {
                ptsTracker.clock.setRate(segmentRate - drift / 10.0);
            }
        }
    }

    /**
     * Gets a free codec input index without blocking, fills the oldest known free buffer from the
     * source and queues it with flags and a µs pts. End of stream or unsupported DRM switches to
     * EOS through stopWithError.
     */
    public void feedInput() {
        int i = -1;
        if (rawCodec != null) {
            // The raw codec moves from started (2) to running (3) on its first dequeue; any other
            // state throws and runPlayer restarts the player.
            if (rawCodec.state == 2)  // started -> running
                rawCodec.state = 3;
            if (rawCodec.state != 3)
                throw new IllegalStateException(
                        "Cannot dequeueInputBuffer in state: " + rawCodec.state);
            try {
                // A zero timeout makes this a non-blocking check for a free input slot.
                if (rawCodec.inputPermits.tryAcquire(0, TimeUnit.MICROSECONDS)) {
                    Integer available = rawCodec.freeIndices.poll();
                    if (available != null) {
                        i = available;
                    }
                    // Resets the reused buffer to its full capacity so the source can fill it from
                    // the start.
                    if (i >= 0) {
                        rawCodec.buffers[i].limit(rawCodec.buffers[i].capacity());
                        rawCodec.buffers[i].position(0);
                    }
                }
            } catch (InterruptedException ignored) {}
        } else if (codec != null) {
            // Zero timeout: returns at once, with a negative value when no input buffer is free.
            i = codec.dequeueInputBuffer(0);
        }
        if (i >= 0) {  // codec_input_index invariant
            inputIndices.add(i);  // add oldest index to inputIndices
        }
        // No free buffer known yet, so nothing to fill this pass.
        if (inputIndices.isEmpty()) {
            return;
        }

        // The index is removed only after the buffer is queued, so a read that yields no data
        // keeps it for the next call.
        int codecIndex = inputIndices.peekFirst();  // get oldest known input index (not yet removed)
        ByteBuffer buffer = null;
        if (rawCodec != null) {
            if (rawCodec.state == 2)
                rawCodec.state = 3;
            buffer = rawCodec.buffers[codecIndex];
        } else if (codec != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                buffer =  codec.getInputBuffer(codecIndex);
            } else {
                buffer = inputBuffers[codecIndex];
            }
        }

        int size = source.readAudioData(buffer);
        int srcFlags = source.native_primary_audio_flags_get(source.sourceBuffer);
        // Maps source flag bits to codec flags: 1 is end of stream, 2 key frame (Lollipop and
        // later only), 4 codec config, 8 encrypted.
        int outFlags = 0;
        if ((srcFlags & 1) != 0) {
            outFlags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
        }
        if ((srcFlags & 2) != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            outFlags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
        }
        if ((srcFlags & 4) != 0) {
            outFlags |= MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
        }
        if ((srcFlags & 8) != 0) {
            outFlags |= 0x80000000;  // encrypted
        }
        if ((outFlags & 0x80000000) != 0 && !((PlaybackController) listener).listener.isDrmSupported()) {
            SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", " DRM unsupported");
            stopWithError("DRM error");
            return;
        }
        // An empty read without EOS returns and keeps the index. An empty read with EOS lets
        // stopWithError queue the end-of-stream marker into that same kept index.
        if (size <= 0) {
            if ((outFlags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                return;
            }
            SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "-- EOS Detected --");
            stopWithError(null);
            return;
        }

        // The source pts is in 90 kHz ticks and is converted to µs below by multiplying before
        // dividing. Example: 90000 ticks become 1,000,000 µs.
        long pts = source.native_primary_audio_pts_get(source.sourceBuffer);
        int channelCount = source.getAudioChannelCount();
        long duration = source.native_primary_audio_info_duration_get(source.sourceBuffer);

        if (rawCodec != null) {
            rawCodec.queueInput(codecIndex, 0, size, pts * 1000 * 1000 / 90000, outFlags, channelCount, duration);
        } else if (codec != null) {
            codec.queueInputBuffer(codecIndex, 0, size, pts * 1000 * 1000 / 90000, outFlags);
        }
        inputIndices.remove();
        // Data that carries EOS is queued first; stopWithError then tries to queue an empty EOS
        // buffer into the next free index, ignoring failure.
        if ((outFlags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "EOS Detected");
            stopWithError(null);
        }
    }

    /**
     * Dequeues one decoded buffer without blocking and works out its duration in 90 kHz ticks.
     * Each buffer is held until the next arrives, then moved into outputIndices and
     * pendingOutputs. A format change or pending flush rebuilds the AudioTrack from the current
     * output format.
     */
    public void drainOutput() {
        int i = -1;
        MediaCodec.BufferInfo codecBufferInfo = new MediaCodec.BufferInfo();
        RawAudioCodec.OutputInfo outputInfo = new RawAudioCodec.OutputInfo();
        if (rawCodec != null) {
            if (rawCodec.state != 3)
                throw new IllegalStateException(
                        "Cannot dequeueOutputBuffer in state: " + rawCodec.state);
            try {
                // peek rather than poll, so the index stays ready when this call turns into a
                // format-change report.
                if (rawCodec.outputPermits.tryAcquire(0, TimeUnit.MICROSECONDS)) {
                    Integer ready = rawCodec.readyIndices.peek();
                    if (ready != null) {
                        i = ready;
                    }
                }
            } catch (InterruptedException ignored) {}
            if (i >= 0) {
                codecBufferInfo.flags = rawCodec.flags[i];
                codecBufferInfo.offset = 0;
                codecBufferInfo.presentationTimeUs =
                        rawCodec.timestamps[i];
                codecBufferInfo.size = rawCodec.buffers[i].limit();
                outputInfo.ticks = rawCodec.durations[i];
                // When a buffer's channel count differs from the last known format, a new output
                // format is built and the call reports INFO_OUTPUT_FORMAT_CHANGED. The buffer
                // itself is left ready for the next call.
                if (rawCodec.outputFormat == null
                        || rawCodec.outputFormat.getInteger(
                        MediaFormat.KEY_CHANNEL_COUNT) != rawCodec.channelCounts[i]) {
                    rawCodec.outputFormat = new MediaFormat();
                    rawCodec.outputFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, rawCodec.channelCounts[i]);
                    if (rawCodec.inputFormat != null) {
                        rawCodec.outputFormat.setString(MediaFormat.KEY_MIME, rawCodec.inputFormat.getString(MediaFormat.KEY_MIME));
                        rawCodec.outputFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, rawCodec.inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                    }
                    // Channel counts other than 1, 2, 6 and 8, and 8 before M, keep this
                    // six-channel mask.
                    int chanMask = AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_RIGHT |
                            AudioFormat.CHANNEL_OUT_FRONT_CENTER | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY |
                            AudioFormat.CHANNEL_OUT_BACK_LEFT | AudioFormat.CHANNEL_OUT_BACK_RIGHT;
                    switch (rawCodec.channelCounts[i]) {
                        case 1:
                            chanMask = AudioFormat.CHANNEL_OUT_MONO;
                            break;
                        case 2:
                            chanMask = AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_RIGHT;
                            break;
                        case 6:
                            chanMask =  AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_RIGHT |
                                    AudioFormat.CHANNEL_OUT_FRONT_CENTER | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY |
                                    AudioFormat.CHANNEL_OUT_BACK_LEFT | AudioFormat.CHANNEL_OUT_BACK_RIGHT;
                            break;
                        case 8:
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                chanMask =AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_RIGHT |
                                        AudioFormat.CHANNEL_OUT_FRONT_CENTER | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY |
                                        AudioFormat.CHANNEL_OUT_BACK_LEFT | AudioFormat.CHANNEL_OUT_BACK_RIGHT |
                                        AudioFormat.CHANNEL_OUT_SIDE_LEFT | AudioFormat.CHANNEL_OUT_SIDE_RIGHT;
                            }
                            break;
                    }
                    rawCodec.outputFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, chanMask);
                    // Gives back the permit taken above, so the same ready buffer can be dequeued
                    // on the next call.
                    rawCodec.outputPermits.release();
                    i = MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
                } else {
                    // Same channel count: the ready index is taken off the queue now.
                    if (rawCodec.readyIndices.poll() == null) {
                        i = -1;
                    }
                }
            }
        } else if (codec != null) {
            // Zero timeout. Negative results are the INFO_ codes handled in the else branch below.
            i = codec.dequeueOutputBuffer(codecBufferInfo, 0);
            if (i >= 0) {
                long codecDuration;
                if (ac3Passthrough) {
                    codecDuration = 2880L;  // one AC3 frame in 90 kHz ticks
                } else {
                    // PCM duration from the byte count. Example: 4096 bytes of 16-bit stereo
                    // (frame size 4) is 1024 frames, and 1024 × 90000 / 48000 gives 1920 ticks.
                    codecDuration = codecBufferInfo.size / frameSizeBytes * 90000 / outputSampleRate;
                }
                outputInfo.ticks = codecDuration;
            }
        }

        // The first buffer after a reset is only held. Each later buffer pushes the held one into
        // the output queues and takes its place.
        if (i >= 0) {
            if(heldOutputIndex == -1) {
                // Buffer the new value - should never be dropped
                heldOutputIndex = i;
                heldBufferInfo = codecBufferInfo;
                heldOutputInfo = outputInfo;
            } else {
                // The held buffer's rate is its pts distance to the new buffer over its nominal duration
                double startPts = heldBufferInfo.presentationTimeUs * 90000;
                double endPts = codecBufferInfo.presentationTimeUs * 90000;
                double duration = heldOutputInfo.ticks;
                // Convert to 90 kHz ticks
                startPts /= 1000000;
                endPts /= 1000000;

                outputIndices.add(heldOutputIndex);  // add oldest index to outputIndices
                // Worked example: a held pts of 1,000,000 us and a next pts of 1,032,000 us become
                // 90000 and 92880 ticks. That distance of 2880 over a nominal 2880 ticks stores a
                // rate of 1.0, and writeOutput uses it as the segment rate.
                pendingOutputs.add(new TimedBuffer(heldBufferInfo, (endPts - startPts) / duration));  // add oldest output to pendingOutputs

                // Buffer the new value that we will pick up the result 1 frame later
                heldOutputIndex = i;
                heldBufferInfo = codecBufferInfo;
                heldOutputInfo = outputInfo;
            }
        } else {
            // Before Lollipop a buffers-changed event replaces the array that indices point into,
            // so every queued and held index is dropped and the array is fetched again.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && i == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // no buffers are queued
                outputIndices.clear();
                pendingOutputs.clear();
                heldOutputIndex = -1;
                outputBuffers = codec.getOutputBuffers();
            } else if (i == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED || flushPending) {
                flushPending = false;
                stopTrack();
                // In passthrough the format built by configure is kept.
                if (!ac3Passthrough) {
                    try {
                        if (rawCodec != null) {
                            outputFormat = rawCodec.outputFormat;
                        } else if (codec != null) {
                            outputFormat = codec.getOutputFormat();
                        }
                    } catch (Exception e) {
                        return;
                    }
                }

                // A non-positive rate or channel count in the format falls back to the source's
                // values.
                sourceSampleRate = source.native_primary_audio_info_sample_rate_get(source.sourceBuffer);
                outputSampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                if (outputSampleRate <= 0) {
                    outputSampleRate = sourceSampleRate;
                }
                sourceChannelCount = source.getAudioChannelCount();
                outputChannelCount = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                if (outputChannelCount <= 0) {
                    outputChannelCount = sourceChannelCount;
                }
                // Clamped to between 2 and systemChannelCount. Example: 6 output channels with a
                // 2-channel system give 2, and a mono output gives 2.
                restrictedChannelCount = Math.min(outputChannelCount, systemChannelCount);
                restrictedChannelCount = Math.max(2, restrictedChannelCount);

                int outputBufferSize;
                if (ac3Passthrough) {
                    outputBufferSize = 1228;
                } else {
                    // PCM gets 16 KiB per channel, so stereo gets 32768 bytes. Either size is then
                    // raised to twice the platform minimum if that is larger.
                    outputBufferSize = outputChannelCount * 16 * 1024;
                }
                int channelLayout = channelMask(outputChannelCount);
                outputBufferSize = Math.max(outputBufferSize, AudioTrack.getMinBufferSize(outputSampleRate, channelLayout, pcmEncoding) * 2);
                bufferSize = outputBufferSize;
                frameSizeBytes = outputChannelCount * 2;  // AudioFormat.ENCODING_PCM_16BIT

                // Segments from the previous track are discarded, and the tracker is pointed at
                // this player's clock.
                ptsTracker.entries.clear();
                ptsTracker.totalSize = 0L;
                ptsTracker.clock = clock;

                // Zero lets the first syncClock on the new track run at once.
                syncInterval = 0L;

                SDAVSource.native_debug_msg("SDPrimaryAudioPlayer",
                            "Creating AudioTrack" +
                            ",  mime type: " + mimeType +
                            " sample rate: " + outputSampleRate +
                            " out_channel_count: " + outputChannelCount +
                            " channel_mask: " + channelLayout +
                            " encoding: " + pcmEncoding +
                            " buffer_size: " + outputBufferSize +
                            " frame_size_bytes: " + frameSizeBytes
                    );

                // Kept in a local until it has passed the state check, so the field never holds a
                // track that failed to initialize.
                final AudioTrack audioTrack;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        AudioAttributes attributes = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                                .build();

                        audioTrack = new AudioTrack(attributes,
                                new AudioFormat.Builder().setSampleRate(outputSampleRate)
                                        .setChannelMask(channelLayout)
                                        .setEncoding(pcmEncoding)
                                        .build(), outputBufferSize, AudioTrack.MODE_STREAM, audioSessionId);
                    } else {
                        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                                outputSampleRate,
                                channelLayout,
                                pcmEncoding,
                                outputBufferSize,
                                AudioTrack.MODE_STREAM);
                    }
                    // A track that failed to initialize is released and reported. The field stays
                    // null after stopTrack, so writeOutput does nothing.
                    if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                        SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "Audio device failed to initialize");
                        audioTrack.release();
                        listener.reportAudioError();
                        return;
                    }
                    // Restarts the byte count that writeOutput compares against bufferSize to
                    // start playback.
                    bytesWritten = 0;
                    ((PlaybackController) listener).listener.onFormatChanged(outputChannelCount, outputSampleRate);
                } catch (Exception e) {
                    SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "Audio track creation failed: " + e);
                    listener.reportAudioError();
                    return;
                }
                synchronized (lock) {
                    this.audioTrack = audioTrack;
                }
            }
        }
    }

    /**
     * Writes the remaining bytes of the oldest decoded buffer to the track, starts playback once
     * the track is primed, and records the buffer's frames as a timing segment. Returns how many
     * ms runPlayer may wait for commands; 0 with no track makes runPlayer skip the wait.
     */
    public long writeOutput() {
        final long INPUT_TIMEOUT_MS = 10L;
        final long EOS_TIMEOUT_MS = 100L;

        if (audioTrack == null) {
            return 0L;
        }
        // With nothing decoded the player waits longer at end of stream, since no more input will
        // arrive.
        if (outputIndices.isEmpty()) {
            if (state == PlayerState.EOS) {
                return EOS_TIMEOUT_MS;
            }
            return INPUT_TIMEOUT_MS;
        }
        // While blocked, each call releases one decoded buffer unrendered, so the codec keeps
        // running without sound.
        if (inputBlocked) {
            int codecIndex = outputIndices.peekFirst();
            if (rawCodec != null) {
                rawCodec.releaseOutput(codecIndex, false);
            } else if (codec != null) {
                codec.releaseOutputBuffer(codecIndex, false);
            }
            outputIndices.removeFirst();
            pendingOutputs.removeFirst();
            return INPUT_TIMEOUT_MS;
        }

        int actualBytesWritten = 0;
        // Peeked, not removed. It leaves the queues only once fully written.
        TimedBuffer oldestOutput = pendingOutputs.peekFirst();  // get oldest known output (not yet removed)
        byte[] javaBuffer = new byte[oldestOutput.info.size];

        int codecIndex = outputIndices.peekFirst();  // get oldest known output index (not yet removed)
        ByteBuffer buffer = null;
        if (rawCodec != null) {
            if (rawCodec.state == 2)
                rawCodec.state = 3;
            buffer = rawCodec.buffers[codecIndex];
        } else if (codec != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                buffer = codec.getOutputBuffer(codecIndex);
            } else {
                buffer = outputBuffers[codecIndex];
            }
        }

        if (buffer != null) {
            // clear resets the limit to capacity, so reading `size` bytes from `offset` stays
            // within bounds for the remaining part.
            buffer.clear();
            buffer.position(oldestOutput.info.offset);
            buffer.get(javaBuffer, 0, javaBuffer.length);
        }
        // May accept fewer bytes than offered; the rest stays in the buffer for the next call.
        actualBytesWritten = audioTrack.write(javaBuffer, 0, javaBuffer.length);
        // A negative result is an error code. Everything is flushed, and on the MediaCodec path
        // the player restarts with software decoding.
        if (actualBytesWritten < 0) {
            flush();
            if (codec != null) {
                restart(true);
            }
            return INPUT_TIMEOUT_MS;
        }
        bytesWritten += actualBytesWritten;
        // A track that is not yet playing starts once it is primed: either it refused part of a
        // write, or bytesWritten reached bufferSize. Example: with 32768-byte buffers and full
        // 4096-byte writes, playback starts after the eighth write.
        if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING &&
                (actualBytesWritten != javaBuffer.length
                        || (bytesWritten >= bufferSize))) {
            AudioTimestamp timestamp = new AudioTimestamp();
            if (!audioTrack.getTimestamp(timestamp)) {
                try {
                    timestamp.framePosition = audioTrack.getPlaybackHeadPosition();
                } catch (Exception e) {
                    SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "getPlaybackHeadPosition exception: " + ErrorLogger.stackTrace(e));
                    timestamp.framePosition = 0;
                }
            }
            // Baseline for syncClock, so its first diff counts only frames played after this
            // start.
            lastFramePosition = timestamp.framePosition;
            audioTrack.play();

            // On M and later the routed and preferred devices are logged, and routedDevice records
            // the current route.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AudioDeviceInfo currentDevice = audioTrack.getRoutedDevice();
                AudioDeviceInfo preferredDevice = audioTrack.getPreferredDevice();

                if (currentDevice != null) {
                    SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "ROUTED " + currentDevice.getProductName() + " type:" + currentDevice.getType());
                }
                if (preferredDevice != null) {
                    SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "PREFER " + preferredDevice.getProductName() + " type:" + preferredDevice.getType());
                }
                routedDevice = currentDevice;
            }
        }

        if (!clock.isStarted()) {
            clock.start();
        }

        // One segment per decoded buffer, recorded on its first write (offset 0), when javaBuffer
        // holds the whole buffer. Buffers sharing a pts merge into the last segment. Passthrough
        // counts a fixed number of frames per buffer.
        if (oldestOutput.info.offset == 0 && actualBytesWritten > 0) {
            int frameCount = ac3Passthrough ? 1536 : (javaBuffer.length / frameSizeBytes);  // 1536 samples per AC3 frame
            double rate = oldestOutput.rate;
            long pts = (oldestOutput.info.presentationTimeUs * 90000) / 1000000;
            ptsTracker.totalSize += frameCount;
            SampleWindow.Sample last = ptsTracker.entries.peekLast();
            if (last != null && last.timestamp == pts) {
                last.size += frameCount;
            } else {
                ptsTracker.entries.addLast(new SampleWindow.Sample(pts, frameCount, rate));
            }
        }
        oldestOutput.info.offset += actualBytesWritten;
        oldestOutput.info.size -= actualBytesWritten;

        // A write of zero bytes also ends the buffer: it is released and its unwritten bytes are
        // dropped.
        if (oldestOutput.info.size == 0 || actualBytesWritten <= 0) {
            outputIndices.removeFirst();  // remove the oldest - ours
            pendingOutputs.removeFirst();
            if (rawCodec != null) {
                rawCodec.releaseOutput(codecIndex, false);
            } else if (codec != null) {
                codec.releaseOutputBuffer(codecIndex, false);  // invariant
            }
        }
        return INPUT_TIMEOUT_MS;
    }

    /**
     * Player thread body. Each pass runs the work for the current state, then takes at most one
     * command or waits up to the returned timeout. It ends on STOP with timer cancellation and
     * shutdown.
     */
    public void runPlayer() {
        final long COMMAND_TIMEOUT_MS = 100;

        SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "-- SDPrimaryAudioPlayer player_run BEGIN --");

        // First stats run immediately, then every 30 seconds.
        statsTimer.schedule(new StatsTask(this), 0, 30 * 1000);

        while (!stopRequested) {
            long timeoutMs = COMMAND_TIMEOUT_MS;

            // A failed configure leaves ERROR, and only the command handling below then does
            // anything.
            if (state == PlayerState.CONFIGURE) {
                configure(false);
            }

            // Any exception in this work restarts the player with software decoding and skips
            // command handling for that pass.
            try {

                if (state == PlayerState.FLUSH2PAUSE) {
                    SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "Process Flush2Pause");
                    flush();
                    state = PlayerState.PAUSE;
                }

                if (state == PlayerState.PAUSE) {
                    SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "Process Pause");
                    state = PlayerState.PAUSED;
                    SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "Paused");
                    ((PlaybackController) listener).markAudioDone();
                }

                if (state == PlayerState.RUNNING) {
                    feedInput();
                }

                if (state == PlayerState.RUNNING || state == PlayerState.EOS) {
                    syncClock();
                    drainOutput();
                    // The wait hint from writeOutput is capped at 100 ms.
                    timeoutMs = Math.min(writeOutput(), COMMAND_TIMEOUT_MS);
                }
            } catch (Exception e) {
                SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "Running trap, state: " + state + ", detail:" + ErrorLogger.stackTrace(e));
                restart(true);
                continue;
            }

            PlayerCommand command;
            // Polling and waiting share `lock` with the request methods, so a command added before
            // the wait triggers notifyAll and ends the wait early.
            synchronized (lock) {
                command = commands.pollFirst();
                if (command == null) {
                    if (timeoutMs > 0) {
                        try {
                            lock.wait(timeoutMs);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    // Whether the wait timed out or was woken, the loop starts over and does the
                    // state work before looking at commands again.
                    continue;
                }
            }

            SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "Command: " + command.type + ", state: " + state);

            if (command.type == PlayerCommand.CommandType.STOP) {
                // The loop condition ends the loop; shutdown happens after it.
                stopRequested = true;
                continue;
            }

            // Reconfigure and routing changes rebuild codec and track only while RUNNING, and keep
            // passthrough eligible by passing false.
            if (command.type == PlayerCommand.CommandType.RECONFIGURE) {
                if (state == PlayerState.RUNNING) {
                    restart(false);
                } else {
                    SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", " Reconfigure ignored");
                }
            }

            if (command.type == PlayerCommand.CommandType.ROUTING_CHANGE) {
                if (state == PlayerState.RUNNING) {
                    restart(false);
                } else {
                    SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", " Routing change ignored");
                }
            }

            // FLUSH2PAUSE and PAUSE only take effect while RUNNING. The state change itself is
            // carried out at the top of the next pass.
            if (command.type == PlayerCommand.CommandType.FLUSH2PAUSE) {
                if (state == PlayerState.RUNNING) {
                    state = PlayerState.FLUSH2PAUSE;
                } else {
                    SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", " Flush 2 Pause ignored");
                }
            }

            if (command.type == PlayerCommand.CommandType.PAUSE) {
                if (state == PlayerState.RUNNING) {
                    state = PlayerState.PAUSE;
                } else {
                    SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", " Pause ignored");
                }
            }
            if (command.type == PlayerCommand.CommandType.RESUME) {
                if (state == PlayerState.PAUSED) {
                    state = PlayerState.RUNNING;
                } else {
                    SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", " Resume ignored");
                }
            }

            // Blocking changes only how writeOutput treats decoded buffers; decoding continues.
            if (command.type == PlayerCommand.CommandType.BLOCK_AV) {
                inputBlocked = true;
            }
            if (command.type == PlayerCommand.CommandType.UNBLOCK_AV) {
                inputBlocked = false;
            }
        }

        SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "-- SDPrimaryAudioPlayer player_run STOP --");
        // stopRequested is already true here, so shutdown's playback wait returns at once.
        statsTimer.cancel();
        shutdown();
        SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "-- SDPrimaryAudioPlayer player_run STOPPED --");
    }

    /**
     * Picks the output path from device, settings and the forceSoftwareDecode flag, and sets up
     * that codec and its output format. It then resets the index queues and enters RUNNING; any
     * failure reports a codec error and enters ERROR.
     */
    public void configure(boolean forceSoftwareDecode) {
        boolean configured = false;

        // With no primary audio in the source, the method goes straight to the failure report.
        if (source.native_primary_audio_present(source.sourceBuffer)) {
            mimeType = source.native_primary_audio_mime_type_get(source.sourceBuffer);
            sourceSampleRate = source.native_primary_audio_info_sample_rate_get(source.sourceBuffer);
            sourceChannelCount = source.getAudioChannelCount();

            SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "Type: " + mimeType + ", Rate: " + sourceSampleRate + ", Channel count: " + sourceChannelCount);

            // Configure decoding...
            SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "-- SDPrimaryAudioPlayer CONFIGURE --");

            // The loop repeats only when a passthrough codec fails to configure or start; it then
            // retries with forceSoftwareDecode set, so it runs at most twice.
            while (true) {

                SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "-- configure --");

                boolean isTv = ((PlaybackController) listener).isTelevisionMode();
                boolean isHeadphonesConnected = ((PlaybackController) listener).isHeadsetOrBluetoothConnected();
                // Two channels are forced unless the device is in TV mode with no headset or
                // Bluetooth output.
                boolean forceChannel2 = !isTv || isHeadphonesConnected;

                if (forceChannel2) {
                    systemChannelCount = 2;
                } else {
                    systemChannelCount = ((PlaybackController) listener).deviceSettings.channelCount;
                }
                restrictedChannelCount = Math.max(2, systemChannelCount);

                SDAVSource.native_debug_msg("SDPrimaryAudioPlayer",
                        " force_two_ch: " + forceChannel2 +
                                ", is_headphones_connected: " + isHeadphonesConnected +
                                ", is_tv: " + isTv +
                                ", System channels: " + systemChannelCount +
                                ", channel_count: " + sourceChannelCount +
                                ", restricted_channels: " + restrictedChannelCount);

                // Passthrough stays on only if the platform supports it, no headset is connected,
                // both the device setting and the user allow AC3, and software decoding was not
                // forced.
                ac3Passthrough = true;

                if (!AppFlags.isAc3PassthroughSupported(context)) {
                    ac3Passthrough = false;
                }

                if (isHeadphonesConnected) {
                    SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "ac3 passthrough unsupported: headphones connected");
                    ac3Passthrough = false;
                }

                boolean isEnabled = ((PlaybackController) listener).deviceSettings.ac3Enabled
                        && ((PlaybackController) listener).listener.getUserEnabledAc3State();
                if (!isEnabled) {
                    SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "ac3 passthrough unsupported: user disabled");
                    ac3Passthrough = false;
                }

                if (forceSoftwareDecode) {
                    SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "ac3 passthrough unsupported: force sw decode");
                    ac3Passthrough = false;
                }

                // Try AC3 passthrough first...
                if (ac3Passthrough) {

                    SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "-- configure ac3 passthru mode --");

                    try {
                        // The native recode stage must report 0; anything else goes to the catch
                        // and falls back to software decoding.
                        int ret = source.native_primary_audio_ac3_recode(source.sourceBuffer);

                        if (ret != 0) {
                            throw new Exception("REAC3 setup failed: " + ret);
                        }

                        // A restricted count of 2 stays 2; anything else is raised or cut to 6.
                        final int ac3RestrictedChannels = restrictedChannelCount == 2 ? 2 : 6;

                        SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "ac3 passthrough: restricted_channels: " + restrictedChannelCount + ", ac3_restricted_channels: " + ac3RestrictedChannels);

                        codec = MediaCodec.createByCodecName("OMX.google.raw.decoder");
                        pcmEncoding = AudioFormat.ENCODING_AC3;
                        outputFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW,
                                48000,
                                ac3RestrictedChannels);
                        outputFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, channelMask(ac3RestrictedChannels));
                        restrictedChannelCount = ac3RestrictedChannels;
                        outputChannelCount = ac3RestrictedChannels;
                    } catch (Exception e) {
                        SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "AC3 Passthrough configure failed: Cannot create OMX.google.raw.decoder: " + e + ", stack: " + ErrorLogger.stackTrace(e));
                        ac3Passthrough = false;
                        if (codec != null) {
                            codec.release();
                            codec = null;
                        }
                    }
                }

                // Fall back on custom software codec instead...
                if (!ac3Passthrough) {
                    // Setup software AC3/Other to PCM decoder
                    SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "-- configure ffmpeg s/w decode mode --");

                    // 0 keeps the source channel count
                    int decodeChannels = restrictedChannelCount < 6 ? restrictedChannelCount : 0;

                    // Example: restricted 2 decodes to 2 channels, while restricted 6 or 8 passes
                    // 0, so the output carries sourceChannelCount channels.
                    SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "decode_channels: " + decodeChannels + ", restricted_channels: " + restrictedChannelCount);

                    int ret = source.native_primary_audio_decode(source.sourceBuffer, decodeChannels, DECODE_SAMPLE_RATE, DECODE_FRAME_SIZE);

                    // A native decode setup failure ends configuration with no retry.
                    if (ret != 0) {
                        SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "sw decode: failed: " + ret);
                        configured = false;
                        break;
                    }
                    int currentChannelCount = decodeChannels == 0 ? sourceChannelCount : restrictedChannelCount;

                    SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "current_channel_count: " + currentChannelCount);

                    try {
                        int CODEC_INPUT_CAPACITY = 96000;
                        rawCodec = new RawAudioCodec(CODEC_INPUT_CAPACITY);
                        pcmEncoding = AudioFormat.ENCODING_PCM_16BIT;
                        outputFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW,
                                DECODE_SAMPLE_RATE,
                                currentChannelCount);
                        outputFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, channelMask(currentChannelCount));
                    } catch (Exception e) {
                        SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "Cannot create SDAudioRawCodec: " + e + ", stack: " + ErrorLogger.stackTrace(e));
                        if (rawCodec != null) {
                            rawCodec.release();
                            rawCodec = null;
                        }
                        configured = false;
                        break;
                    }
                    outputChannelCount = currentChannelCount;
                }

                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        outputFormat.setInteger(MediaFormat.KEY_PRIORITY, 0 /* real-time */);
                    }
                    SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "-- audio track format: " + outputFormat.toString() + " --");
                    if (rawCodec != null) {
                        rawCodec.configure(outputFormat, null, null, 0);
                        // The raw codec must be in configured state (1) after configure; it is
                        // marked started (2), and feedInput moves it to running (3).
                        if (rawCodec.state != 1)  // configured
                            throw new IllegalStateException("Cannot start in state: " + rawCodec.state);
                        rawCodec.state = 2;  // started
                    } else {
                        codec.configure(outputFormat, null, null, 0);
                        codec.start();
                    }
                } catch (Exception e) {
                    SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "Codec configure/start failed: " + ErrorLogger.stackTrace(e));
                    // A software-path failure is final. A passthrough failure releases the codec
                    // and retries as software decoding.
                    if (!ac3Passthrough) {
                        SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "Not trying force s/w decode - decode already");
                        configured = false;
                        break;
                    } else {
                        SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "trying force s/w decode");
                        if (codec != null) {
                            codec.release();
                            codec = null;
                        }
                        forceSoftwareDecode = true;
                        configured = false;
                        continue;
                    }
                }

                // Before Lollipop, buffers are reached through these arrays instead of per-index
                // getters.
                if (codec != null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        inputBuffers = codec.getInputBuffers();
                        outputBuffers = codec.getOutputBuffers();
                    }
                }
                // Fresh queues, so indices from any earlier codec are never reused.
                inputIndices = new LinkedList<>();
                outputIndices = new LinkedList<>();
                heldOutputIndex = -1;
                pendingOutputs = new LinkedList<>();

                SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "-- audio codec configured --");
                configured = true;
                break;
            }

            if (configured) {
                // Example: a 50 ms output latency becomes 50 × 90000 / 1000 = 4500 ticks; zero or
                // negative values become 0.
                latency = ((PlaybackController) listener).getOutputLatency();
                if (latency > 0) {
                    latency = latency * 90000 / 1000;  // ms to 90 kHz ticks
                } else {
                    latency = 0;
                }
                state = PlayerState.RUNNING;
                return;
            }
        }

        // Reached when there is no primary audio, or when configuration failed and the loop broke
        // out.
        SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", "-- SDPrimaryAudioPlayer CONFIGURE FAIL --");
        listener.reportAudioCodecError();
        state = PlayerState.ERROR;
    }

    /**
     * Queues an empty end-of-stream buffer into the oldest free input index, if there is one. It
     * then enters EOS, so input stops while draining and writing go on. A null message reports a
     * normal end of stream rather than an error.
     */
    public void stopWithError(String errorMessage) {
        try {
            // With no free index the removal throws and is ignored, so no end-of-stream buffer is
            // queued.
            int codecIndex = inputIndices.removeFirst();  // remove oldest input index
            if (rawCodec != null) {
                rawCodec.queueInput(codecIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM, 0, 0);
            } else if (codec != null) {
                codec.queueInputBuffer(codecIndex,
                        0 /* offset */,
                        0 /* size */,
                        0 /* time */,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM
                );
            }
        } catch (Exception ignore) {}
        state = PlayerState.EOS;
        listener.reportAudioStreamEnd(errorMessage);
    }

    /**
     * Flushes the codec, drops every known input and output index along with the held buffer, and
     * stops any track. The queues are cleared first, so stopTrack only waits for audio already in
     * the track.
     */
    public void flush() {
        if (rawCodec != null) {
            rawCodec.flush();
        } else if (codec != null) {
            codec.flush();
        }
        // A flush before Lollipop can replace the buffer arrays, so they are fetched again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && codec != null) {
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();
        }
        inputIndices.clear();
        outputIndices.clear();
        heldOutputIndex = -1;
        pendingOutputs.clear();

        if (audioTrack != null) {
            stopTrack();
            // Set only when a track existed, so drainOutput rebuilds it on its next call.
            flushPending = true;  // flush audio track, and reconfigure on output format changed
        }
    }

    /**
     * Called with false for reconfigure and routing commands, and with true after errors so
     * passthrough is skipped.
     */
    public void restart(boolean forceSoftwareDecode) {
        shutdown();  // shutdown audio decoder and audio track
        source.native_primary_audio_flush(source.sourceBuffer);  // flush audio input
        source.native_primary_audio_resume(source.sourceBuffer);  // restart audio input only
        configure(forceSoftwareDecode);  // reconfigure audio decoder and audio track from current state
    }

    /**
     * Maps a channel count to an AudioFormat output mask. Before M, case 8 falls through to
     * default, and any unlisted count gets the six-channel mask.
     */
    public static int channelMask(int channels) {
        switch (channels) {
            case 1:
                return AudioFormat.CHANNEL_OUT_MONO;
            case 2:
                return AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_RIGHT;
            case 3:
                return AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_RIGHT |
                        AudioFormat.CHANNEL_OUT_FRONT_CENTER;
            case 4:
                return AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_RIGHT |
                        AudioFormat.CHANNEL_OUT_BACK_LEFT | AudioFormat.CHANNEL_OUT_BACK_RIGHT;
            case 5:
                return AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_RIGHT |
                        AudioFormat.CHANNEL_OUT_FRONT_CENTER | AudioFormat.CHANNEL_OUT_BACK_LEFT |
                        AudioFormat.CHANNEL_OUT_BACK_RIGHT;
            case 6:
                return AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_RIGHT |
                        AudioFormat.CHANNEL_OUT_FRONT_CENTER | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY |
                        AudioFormat.CHANNEL_OUT_BACK_LEFT | AudioFormat.CHANNEL_OUT_BACK_RIGHT;
            case 8:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_RIGHT |
                            AudioFormat.CHANNEL_OUT_FRONT_CENTER | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY |
                            AudioFormat.CHANNEL_OUT_BACK_LEFT | AudioFormat.CHANNEL_OUT_BACK_RIGHT |
                            AudioFormat.CHANNEL_OUT_SIDE_LEFT | AudioFormat.CHANNEL_OUT_SIDE_RIGHT;
                }
            default:
                return AudioFormat.CHANNEL_OUT_FRONT_LEFT | AudioFormat.CHANNEL_OUT_FRONT_RIGHT |
                        AudioFormat.CHANNEL_OUT_FRONT_CENTER | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY |
                        AudioFormat.CHANNEL_OUT_BACK_LEFT | AudioFormat.CHANNEL_OUT_BACK_RIGHT;
        }
    }

    /**
     * All fields used by runPlayer are set before the thread starts at the end, and the player
     * begins in CONFIGURE.
     */
    public PrimaryAudioPlayer(Context context, SDAVSource source, PlaybackClock clock,
                              PlaybackErrorSink listener, AudioManager audioManager,
                              boolean inputBlocked) {
        this.context = context;
        this.source = source;
        this.clock = clock;
        this.listener = listener;
        this.flushPending = false;
        this.inputBlocked = inputBlocked;

        // Before Lollipop, or without an AudioManager, audioSessionId stays 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && audioManager != null) {
            audioSessionId = audioManager.generateAudioSessionId();
        }
        this.commands = new LinkedList<PlayerCommand>();
        this.state = PlayerState.CONFIGURE;
        this.playerThread = new Thread(this::runPlayer, "SDPrimaryAudioPlayer sd_audio_player");
        this.playerThread.start();
    }

    /**
     * Stops a playing track under `lock`, then joins the player thread. The join returns only
     * after runPlayer exits, which needs a STOP command.
     */
    public void waitStopped() {
        SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", " WAIT STOPPED..");

        try {
            synchronized (lock) {
                if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    audioTrack.stop();
                }
            }
            playerThread.join();
        } catch (InterruptedException ignored) {
        }

        SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", " ..STOPPED");
    }

    /**
     * Each request method adds a command under `lock` and calls notifyAll, so a player waiting in
     * runPlayer wakes at once.
     */
    public void requestPause() {
        SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", " PAUSE");
        synchronized (lock) {
            commands.addLast(new PlayerCommand(PlayerCommand.CommandType.PAUSE));
            lock.notifyAll();
        }
    }

    public void requestResume() {
        SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", " RESUME");
        synchronized (lock) {
            commands.addLast(new PlayerCommand(PlayerCommand.CommandType.RESUME));
            lock.notifyAll();
        }
    }

    public void flushAndPause() {
        SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", " FLUSH AND PAUSE");
        synchronized (lock) {
            commands.addLast(new PlayerCommand(PlayerCommand.CommandType.FLUSH2PAUSE));
            lock.notifyAll();
        }
    }

    /**
     * Going to the head means STOP is handled before any commands already waiting in the queue.
     */
    public void requestStop() {
        SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", " STOP");
        synchronized (lock) {
            // Priority over other commands
            commands.addFirst(new PlayerCommand(PlayerCommand.CommandType.STOP));
            lock.notifyAll();
        }
    }

    public void requestRoutingChange() {
        SDAVSource.native_debug_msg("SDPrimaryAudioPlayer", " ROUTING CHANGE");
        synchronized (lock) {
            commands.addLast(new PlayerCommand(PlayerCommand.CommandType.ROUTING_CHANGE));
            lock.notifyAll();
        }
    }

    /**
     * Applied only when runPlayer reaches it in the queue, so buffers written before then still
     * play.
     */
    public void requestBlock() {
        synchronized (lock) {
            commands.addLast(new PlayerCommand(PlayerCommand.CommandType.BLOCK_AV));
            lock.notifyAll();
        }
    }

    public void requestUnblock() {
        synchronized (lock) {
            commands.addLast(new PlayerCommand(PlayerCommand.CommandType.UNBLOCK_AV));
            lock.notifyAll();
        }
    }

    /**
     * Reflects the latest configure attempt; it can change after restart or a passthrough failure.
     */
    public boolean isPassthrough() {
        return ac3Passthrough;
    }
}
