package com.syvanex.view;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

/**
 * Stands in for a MediaCodec when the source already decodes audio to PCM: an input slot, once
 * queued, is handed back unchanged as an output buffer. The audio player drives it directly
 * through its fields (permits, index queues, state) as SdMediaCodec's caller drives a codec.
 */
public final class RawAudioCodec {

    // 0 idle, 1 configured, 2 started, 3 running
    public int state;
    public final Semaphore inputPermits;
    public final Semaphore outputPermits;
    public final Queue<Integer> freeIndices;
    public final Queue<Integer> readyIndices;
    // All per-slot arrays share one index; a slot moves from free, to ready, and back to free.
    public final ByteBuffer[] buffers;
    public final int[] flags;
    public final long[] timestamps;  // microseconds
    public final long[] durations;  // 90 kHz ticks
    public final int[] channelCounts;
    public MediaFormat inputFormat;
    public MediaFormat outputFormat;

    /**
     * Output info that MediaCodec.BufferInfo has no room for.
     */
    public static class OutputInfo {
        // The buffer's nominal duration in 90 kHz ticks.
        public long ticks;
    }

    public RawAudioCodec(int capacity) {
        this.inputPermits = new Semaphore(0);
        this.outputPermits = new Semaphore(0);
        this.freeIndices = new ConcurrentLinkedQueue<>();
        this.readyIndices = new ConcurrentLinkedQueue<>();
        this.buffers = new ByteBuffer[5];
        this.flags = new int[5];
        this.timestamps = new long[5];
        this.durations = new long[5];
        this.channelCounts = new int[5];
        for (int index = 0; index < 5; ++index) {
            // Direct, so the source can write decoded audio straight into the slot.
            this.buffers[index] = ByteBuffer.allocateDirect(capacity);
            this.freeIndices.add(index);
            this.inputPermits.release();
        }
    }

    public void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        if (state != 0) {
            throw new IllegalStateException("Cannot configure in state: " + state);
        }
        this.inputFormat = format;
        state = 1;
    }

    /**
     * The slot's data runs from offset to offset + size. An empty slot holds no audio and goes
     * straight back to the free pool, so nothing is output for it.
     */
    public void queueInput(int index, int offset, int size, long timestampUs, int flags, int channelCount, long durationTicks) {
        if (state != 3) {
            throw new IllegalStateException("Cannot queueInputBuffer in state: " + state);
        }
        if (size <= 0) {
            freeIndices.add(index);
            inputPermits.release();
            return;
        }
        buffers[index].limit(offset + size);
        buffers[index].position(offset);
        this.flags[index] = flags;
        timestamps[index] = timestampUs;
        durations[index] = durationTicks;
        channelCounts[index] = channelCount;
        readyIndices.add(index);
        outputPermits.release();
    }

    // render is ignored: the caller has already copied the data out.
    public void releaseOutput(int index, boolean render) {
        freeIndices.add(index);
        inputPermits.release();
    }

    /**
     * Every slot goes back to the free pool wherever it was; indices the caller still holds lose
     * their meaning.
     */
    public void flush() {
        inputPermits.drainPermits();
        outputPermits.drainPermits();
        freeIndices.clear();
        readyIndices.clear();
        for (int index = 0; index < buffers.length; ++index) {
            freeIndices.add(index);
            inputPermits.release();
        }
    }

    public void stop() {
        state = 0;
    }

    public void release() {
        state = 0;
        freeIndices.clear();
        readyIndices.clear();
        inputPermits.drainPermits();
        outputPermits.drainPermits();
    }
}
