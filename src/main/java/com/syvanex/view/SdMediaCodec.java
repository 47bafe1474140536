/*
 * Implements MediaCodec-style input and output calls over five fixed direct buffers holding planar
 * YUV frames, and draws them with OpenGL ES 2 on a private render thread. A producer dequeues an
 * input index, fills the Y, U and V planes plus a 32-byte trailer, and queues it. A consumer then
 * dequeues that index as output and releases it with render true, which hands it to the render
 * thread. That thread uploads the planes to three textures, waits on the clock when a frame is
 * early, draws, and returns the index to the free pool. Calls must follow configure, then start,
 * then getInputBuffers or dequeueInputBuffer.
 */
package com.syvanex.view;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class SdMediaCodec {
    private static final String TAG = "SDMediaCodec";

    /**
     * Read by the render thread only once, when that thread begins and builds its renderer.
     */
    public Surface surface;
    public MediaFormat inputFormat;
    public MediaFormat outputFormat;
    public final Object lock;
    // 0 idle, 1 configured, 2 paused (started), 3 started (running), 4 stopped, 5 ended
    public Integer state;
    public final Thread thread;
    public GlRenderer renderer;
    public QuadBuffers quad;
    public YuvTextures yuvTextures;
    /**
     * Index the render thread is showing; while drawing is set it is kept across wake-ups as the
     * frame waits for its time.
     */
    public int currentBufferIndex;
    public boolean drawing;
    /**
     * Counts resets asked for by stop and flush; the render thread applies one per wake-up and
     * decrements this under the lock.
     */
    public int pendingFlushes;
    /**
     * Counts indices the producer may take from freeInputIndices; each return of an index to that
     * queue releases one permit.
     */
    public final Semaphore freeInputPermits;
    /**
     * Counts indices waiting in outputQueue for dequeueOutputBuffer.
     */
    public final Semaphore freeOutputPermits;
    /**
     * Wakes the render thread for new frames, flushes, stop and release; it starts with five
     * permits, so the loop runs its state checks a few times before anything is queued.
     */
    public final Semaphore drawSignal;
    /**
     * Per-index frame geometry; timestamps and bufferFlags are parallel arrays indexed by the same
     * buffer index 0 to 4 and written by queueInputBuffer.
     */
    public final FrameInfo[] bufferInfos;
    public final long[] timestamps;
    public final int[] bufferFlags;
    public final ByteBuffer[] inputBuffers;
    public final Queue<Integer> freeInputIndices;
    /**
     * Indices released for display, taken only by the render thread.
     */
    public final ConcurrentLinkedQueue<Integer> renderQueue;
    /**
     * Indices whose frames passed the size check in queueInputBuffer, in the order they were
     * queued.
     */
    public final Queue<Integer> outputQueue;
    public final PlaybackClock clock;

    public SdMediaCodec(final PlaybackClock clock) {
        this.lock = new Object();
        this.state = 0;
        // The thread is created here but started only by start, so runRenderLoop runs at most once
        // per instance.
        this.thread = new Thread(this::runRenderLoop, "SDMediaCodec sdmediacodec_run");
        this.clock = clock;
        this.drawSignal = new Semaphore(5);
        this.freeInputPermits = new Semaphore(5);
        this.freeOutputPermits = new Semaphore(5);
        this.bufferInfos = new FrameInfo[5];
        this.timestamps = new long[5];
        this.bufferFlags = new int[5];
        this.inputBuffers = new ByteBuffer[5];
        this.freeInputIndices = new ConcurrentLinkedQueue<>();
        // All five buffers start free, each with one permit.
        for (int index = 0; index < 5; ++index) {
            this.inputBuffers[index] = ByteBuffer.allocateDirect(3110432);
            this.freeInputIndices.add(index);
            this.freeInputPermits.release();
            this.bufferInfos[index] = new FrameInfo();
        }
        this.renderQueue = new ConcurrentLinkedQueue<>();
        this.outputQueue = new ConcurrentLinkedQueue<>();
    }

    /**
     * Returns a new array holding the same five buffer objects, so the caller writes straight into
     * the memory the render thread reads; the call also moves a paused codec to running.
     */
    public ByteBuffer[] getInputBuffers() {
        synchronized (lock) {
            if (this.state == 2) {
                this.state = 3;
            }
            final ByteBuffer[] buffers = new ByteBuffer[5];
            System.arraycopy(inputBuffers, 0, buffers, 0, 5);
            return buffers;
        }
    }

    /**
     * Returns a free index, or -1 (the value of MediaCodec.INFO_TRY_AGAIN_LATER) when no permit
     * comes within the timeout, the wait is interrupted, or no index is queued.
     */
    public int dequeueInputBuffer(long timeoutUs) {
        synchronized (lock) {
            if (state == 2) {
                state = 3;
            }
            if (state != 3) {
                throw new IllegalStateException("Cannot dequeueInputBuffer in state: " + state);
            }
        }
        // The permit wait happens outside the lock, so a blocked producer does not keep stop,
        // flush or release from taking it.
        try {
            if (!freeInputPermits.tryAcquire(timeoutUs, TimeUnit.MICROSECONDS)) {
                return -1;
            }
        } catch (final InterruptedException ignored) {
            return -1;
        }
        Integer polled = freeInputIndices.poll();
        if (polled == null) {
            polled = -1;
        }
        final int index = polled;
        // Resetting limit and position gives the producer the whole capacity to write into from
        // offset 0.
        if (index >= 0) {
            ((Buffer) inputBuffers[index]).limit(inputBuffers[index].capacity());
            ((Buffer) inputBuffers[index]).position(0);
        }
        return index;
    }

    /**
     * Does not clear buffers itself: it returns to idle, so configure may follow, and leaves the
     * buffer reset to the render thread through pendingFlushes.
     */
    public void stop() {
        synchronized (lock) {
            if (state != 3 && state != 4 && state != 2) {
                throw new IllegalStateException("Cannot wait_stop in state: " + state);
            }
            ++pendingFlushes;
            state = 0;
            drawSignal.release();
        }
    }

    public MediaFormat getInputFormat() {
        synchronized (lock) {
            return inputFormat;
        }
    }

    /**
     * Allowed only while running; once the render thread handles the request, all five indices are
     * free again and every queue is empty.
     */
    public void flush() {
        synchronized (lock) {
            if (state != 3) {
                throw new IllegalStateException("Cannot flush in state: " + state);
            }
            ++pendingFlushes;
            drawSignal.release();
        }
    }

    /**
     * Moves to the ended state from any state and blocks until the render loop has deleted its GL
     * objects; if the thread was never started, join returns at once.
     */
    public void release() {
        synchronized (lock) {
            state = 5;
            drawSignal.release();
        }
        try {
            thread.join();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The render thread is started under the lock, so it cannot see state 1; the codec stays
     * paused until the first getInputBuffers or dequeueInputBuffer. After stop and configure, the
     * render thread is still running and is not started again.
     */
    public void start() {
        synchronized (lock) {
            if (state != 1) {
                throw new IllegalStateException("Cannot start in state: " + state);
            }
            // Thread.start throws IllegalThreadStateException on a second call, so a start after
            // stop and configure only changes the state.
            if (thread.getState() == Thread.State.NEW) {
                thread.start();
            }
            state = 2;
        }
    }

    /**
     * Reads the frame geometry from the buffer's trailer; if the three planes fit before it, the
     * index moves to outputQueue, otherwise it goes back to the free pool without any signal;
     * offset is not used, as planes are read from the buffer's position.
     */
    public void queueInputBuffer(final int index, final int offset, final int size, final long timestamp_us, final int flags) {
        synchronized (lock) {
            if (state != 3) {
                throw new IllegalStateException("Cannot queueInputBuffer in state: " + state);
            }
        }
        // Under 32 bytes there is no room for the trailer, so the index is recycled and nothing is
        // output.
        if (size < 32) {
            freeInputIndices.add(index);
            freeInputPermits.release();
        } else {
            timestamps[index] = timestamp_us;
            bufferFlags[index] = flags;
            // The last 32 bytes hold the frame geometry as big-endian 16-bit values
            int pos = size - 32;
            final ByteBuffer buffer = inputBuffers[index];
            // Absolute get calls leave the buffer position unchanged; bytes 6-7 and 10-11 of the
            // trailer are read and discarded, and bytes 12-31 are not read.
            final int width = ((buffer.get(pos++) & 0xFF) << 8) | (buffer.get(pos++) & 0xFF);
            final int height = ((buffer.get(pos++) & 0xFF) << 8) | (buffer.get(pos++) & 0xFF);
            final int chromaWidth = ((buffer.get(pos++) & 0xFF) << 8) | (buffer.get(pos++) & 0xFF);
            buffer.get(pos++);
            buffer.get(pos++);
            final int chromaHeight = ((buffer.get(pos++) & 0xFF) << 8) | (buffer.get(pos++) & 0xFF);
            buffer.get(pos++);
            buffer.get(pos);
            bufferInfos[index].width = width;
            bufferInfos[index].height = height;
            bufferInfos[index].chromaWidth = chromaWidth;
            bufferInfos[index].chromaHeight = chromaHeight;
            ((Buffer) buffer).limit(size - 32);
            // For 1280x720 with 640x360 chroma, 921600 + 2 * 230400 = 1382400 bytes must remain,
            // so with position 0 size must be at least 1382432; long math keeps the sum from
            // overflowing.
            if (planeBytes(width, height) + 2L * planeBytes(chromaWidth, chromaHeight) > buffer.remaining()) {
                freeInputIndices.add(index);
                freeInputPermits.release();
                return;
            }
            outputQueue.add(index);
            freeOutputPermits.release();
        }
    }

    // Bytes read for one luminance plane with the default 4-byte row alignment
    private static long planeBytes(final int width, final int height) {
        // Widths round up to a multiple of 4: 638x360 counts 640 * 360 = 230400 bytes.
        return ((width + 3L) & ~3L) * height;
    }

    /**
     * render false recycles the index at once; render true queues it for display, and the index
     * returns to the free pool only after it is drawn.
     */
    public void releaseOutputBuffer(final int index, final boolean render) {
        synchronized (lock) {
            if (state != 3) {
                throw new IllegalStateException("Cannot releaseOutputBuffer in state: " + state);
            }
        }
        if (!render) {
            freeInputIndices.add(index);
            freeInputPermits.release();
        } else {
            // With bit 0x800000 cleared, the render loop shows this frame without waiting on the
            // clock.
            bufferFlags[index] = (bufferFlags[index] & ~0x800000);
            renderQueue.add(index);
            drawSignal.release();
        }
    }

    public MediaFormat getOutputFormat() {
        synchronized (lock) {
            return outputFormat;
        }
    }

    /**
     * Allowed only from idle; stores the surface and format and does not use crypto or flags.
     */
    public void configure(final MediaFormat format, final Surface surface, final MediaCrypto crypto, final int flags) {
        synchronized (lock) {
            if (state != 0) {
                throw new IllegalStateException("Cannot configure in state: " + state);
            }
            this.surface = surface;
            this.inputFormat = format;
            state = 1;
        }
    }

    /**
     * Returns a ready index, -1 on timeout, interrupt or an empty queue, or -2 (the value of
     * MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) once for a frame that carries bit 0x8000.
     */
    public int dequeueOutputBuffer(final MediaCodec.BufferInfo info, final long timeoutUs) {
        synchronized (lock) {
            if (state != 3) {
                throw new IllegalStateException("Cannot dequeueOutputBuffer in state: " + state);
            }
        }
        boolean acquired;
        try {
            acquired = freeOutputPermits.tryAcquire(timeoutUs, TimeUnit.MICROSECONDS);
        } catch (final InterruptedException ignored) {
            return -1;
        }
        if (!acquired) {
            return -1;
        }
        // Peeking first leaves the index queued when -2 is returned, so the next call hands out
        // the same frame.
        Integer peeked = outputQueue.peek();
        if (peeked == null) {
            return -1;
        }
        final int index = peeked;
        info.flags = bufferFlags[index];
        info.offset = 0;
        // Reports four bytes per luma pixel rather than the YUV bytes held, e.g. 1280x720 gives
        // 3686400.
        info.size = bufferInfos[index].width * bufferInfos[index].height * 4;
        info.presentationTimeUs = timestamps[index];
        if ((info.flags & 0x8000) != 0x0) {
            // Clearing the bit and putting the permit back makes the next call return this frame
            // normally.
            bufferFlags[index] &= ~0x8000;
            freeOutputPermits.release();
            return -2;
        }
        peeked = outputQueue.poll();
        if (peeked == null) {
            return -1;
        }
        return index;
    }

    /**
     * Runs with the lock held by the render loop, or at shutdown; it empties every queue and
     * permit count, then frees all five indices again.
     */
    public final void flushBuffers() {
        SDAVSource.native_debug_msg(TAG, "-- SDMediaCodec flush_buffers --");
        synchronized (lock) {
            freeInputPermits.drainPermits();
            freeInputIndices.clear();
            outputQueue.clear();
            freeOutputPermits.drainPermits();
            renderQueue.clear();
            for (int index = 0; index < 5; ++index) {
                freeInputIndices.add(index);
                freeInputPermits.release();
            }
        }
    }

    /**
     * Body of the render thread; every GL call in this class runs here, since YuvTextures and
     * QuadBuffers are built only in this method.
     */
    public final void runRenderLoop() {
        SDAVSource.native_debug_msg(TAG, "-- SDMediaCodec sdmediacodec_run BEGIN --");
        SDAVSource.native_debug_msg(TAG, "-- SDMediaCodec init_opengl BEGIN --");
        renderer = new GlRenderer();
        renderer.surface = surface;
        renderer.vertexShaderSource = "attribute vec3 a_position;attribute vec2 a_texture_coordinates;varying vec2 v_texture_coordinates;void main() {   v_texture_coordinates = a_texture_coordinates;   gl_Position = vec4(a_position, 1.0);}";
        // The mat3 is column-major and yuv multiplies it from the left, giving R = Y + 1.402V, G =
        // Y - 0.344U - 0.714V and B = Y + 1.772U.
        renderer.fragmentShaderSource = "precision mediump float;uniform sampler2D u_texture_y;uniform sampler2D u_texture_u;uniform sampler2D u_texture_v;varying vec2 v_texture_coordinates;const highp mat3 yuv2rgb = mat3(1.0,  0.000,  1.402,1.0, -0.344, -0.714,1.0,  1.772,  0.000);void main() {   vec3 yuv = vec3(     texture2D(u_texture_y, v_texture_coordinates).r,     texture2D(u_texture_u, v_texture_coordinates).r - 0.5,     texture2D(u_texture_v, v_texture_coordinates).r - 0.5   );   vec3 rgb = yuv * yuv2rgb;   gl_FragColor = vec4(rgb, 1.0);}";
        // If GL setup fails the thread ends at once, and a later release just joins it.
        if (!renderer.initialize()) {
            SDAVSource.native_debug_msg(TAG, "Init failed");
            return;
        }
        yuvTextures = new YuvTextures(renderer.getProgram());
        SDAVSource.native_debug_msg(TAG, "-- SDMediaCodec init_opengl DONE --");
        long sleep = 0L;
        while (true) {
            try {
                // sleep is set only when a held frame is early; the timed wait retries it after
                // the delay, or sooner on any new signal.
                if (sleep == 0L) {
                    drawSignal.acquire();
                } else {
                    drawSignal.tryAcquire(sleep, TimeUnit.MILLISECONDS);
                }
            } catch (final InterruptedException ignored) {
            }
            sleep = 0L;
            // Under the lock, any state but ended applies one pending reset per wake-up and goes
            // back to waiting unless running; only the ended state falls through to cleanup.
            checkState:
            {
                synchronized (lock) {
                    if (state != 5) {
                        if (pendingFlushes > 0) {
                            --pendingFlushes;
                            flushBuffers();
                        }
                        if (state != 3) {
                            continue;
                        }
                        break checkState;
                    }
                }
                SDAVSource.native_debug_msg(TAG, "-- SDMediaCodec sdmediacodec_run ENDING --");
                // Frees all indices and deletes the GL objects before the thread exits, which lets
                // the join in release return.
                flushBuffers();
                SDAVSource.native_debug_msg(TAG, "-- SDMediaCodec cleanup_opengl BEGIN --");
                if (quad != null) {
                    quad.unbind();
                    quad.releaseBuffers();
                }
                yuvTextures.releaseTextures();
                renderer.release();
                SDAVSource.native_debug_msg(TAG, "-- SDMediaCodec cleanup_opengl DONE --");
                SDAVSource.native_debug_msg(TAG, "-- SDMediaCodec sdmediacodec_run END --");
                return;
            }
            // A frame that is already held is not uploaded again; only its timing is checked.
            if (!drawing) {
                if (renderQueue.isEmpty()) {
                    continue;
                }
                currentBufferIndex = renderQueue.remove();
                drawing = true;
                int width = bufferInfos[currentBufferIndex].width;
                int height = bufferInfos[currentBufferIndex].height;
                int chromaWidth = bufferInfos[currentBufferIndex].chromaWidth;
                int chromaHeight = bufferInfos[currentBufferIndex].chromaHeight;
                YuvTextures textures = yuvTextures;
                Buffer frame = inputBuffers[currentBufferIndex];
                // The U plane follows luma, and V follows U; for 1280x720 with 640x360 chroma, U
                // starts at +921600 and V at +1152000.
                textures.basePosition = frame.position();
                textures.uOffset = textures.basePosition + (int) planeBytes(width, height);
                textures.vOffset = textures.uOffset + (int) planeBytes(chromaWidth, chromaHeight);
                // While the luma size matches, the existing textures are refilled in place; a new
                // luma size reallocates all three.
                if (textures.width == width && textures.height == height) {
                    GLES20.glActiveTexture(textures.textureUnits[0]);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures.textureIds[0]);
                    GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, frame);
                    frame.position(textures.uOffset);
                    GLES20.glActiveTexture(textures.textureUnits[1]);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures.textureIds[1]);
                    GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, chromaWidth, chromaHeight, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, frame);
                    frame.position(textures.vOffset);
                    GLES20.glActiveTexture(textures.textureUnits[2]);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures.textureIds[2]);
                    GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, chromaWidth, chromaHeight, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, frame);
                } else {
                    textures.width = width;
                    textures.height = height;
                    GLES20.glActiveTexture(textures.textureUnits[0]);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures.textureIds[0]);
                    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, frame);
                    frame.position(textures.uOffset);
                    GLES20.glActiveTexture(textures.textureUnits[1]);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures.textureIds[1]);
                    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, chromaWidth, chromaHeight, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, frame);
                    frame.position(textures.vOffset);
                    GLES20.glActiveTexture(textures.textureUnits[2]);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures.textureIds[2]);
                    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, chromaWidth, chromaHeight, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, frame);
                }
                // Restoring the position leaves the buffer as the producer left it.
                frame.position(textures.basePosition);
                int targetWidth = renderer.surfaceWidth;
                int targetHeight = renderer.surfaceHeight;
                // The quad and its attribute setup are rebuilt only when the surface size changes;
                // with equal viewport and image sizes the quad covers the whole surface.
                if (quad == null || quad.imageWidth != targetWidth || quad.imageHeight != targetHeight) {
                    if (quad != null) {
                        quad.unbind();
                        quad.releaseBuffers();
                    }
                    quad = new QuadBuffers(targetWidth, targetHeight, targetWidth, targetHeight, renderer.getProgram());
                    GLES20.glEnableVertexAttribArray(quad.positionLocation);
                    GLES20.glEnableVertexAttribArray(quad.texCoordLocation);
                    // Leaving the index buffer bound lets every later glDrawElements read it from
                    // offset 0.
                    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, quad.buffers[1]);
                    // outputFormat changes only when the quad is rebuilt, using the size of the
                    // frame being drawn at that moment.
                    outputFormat = MediaFormat.createVideoFormat("video/raw", width, height);
                }
            }
            final int bufferFlag = bufferFlags[currentBufferIndex];
            final long timestamp = timestamps[currentBufferIndex];
            // Only frames that still carry bit 0x800000 wait for the clock; a frame 4500 ticks
            // ahead waits 50 ms and stays held with drawing set.
            if ((bufferFlag & 0x800000) != 0x0) {
                final long advance = timestamp - clock.getPts();
                if (advance > 0L) {
                    // Timestamps run at 90 ticks per millisecond
                    sleep = advance / 90L;
                    continue;
                }
            }
            // GL_UNSIGNED_SHORT matches the short index buffer.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, quad.indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, 0);
            renderer.swapBuffers();
            // After the swap the index goes back to the free pool so the producer can reuse it.
            drawing = false;
            freeInputIndices.add(currentBufferIndex);
            freeInputPermits.release();
        }
    }

    /**
     * Holds three luminance textures for the Y, U and V planes, each on its own texture unit, plus
     * the upload offsets computed for each frame.
     */
    private static final class YuvTextures {
        public final int[] textureIds;
        public final int[] samplerLocations;
        public final int[] textureUnits;
        public int width;
        public int height;
        public int basePosition;
        public int uOffset;
        public int vOffset;

        public YuvTextures(final int program) {
            this.textureIds = new int[3];
            this.samplerLocations = new int[3];
            this.textureUnits = new int[]{GLES20.GL_TEXTURE0, GLES20.GL_TEXTURE1, GLES20.GL_TEXTURE2};
            GLES20.glGenTextures(textureIds.length, textureIds, 0);
            // A zero first id means generation failed; setup is skipped and releaseTextures
            // deletes nothing.
            if (textureIds[0] == 0) {
                return;
            }
            samplerLocations[0] = GLES20.glGetUniformLocation(program, "u_texture_y");
            samplerLocations[1] = GLES20.glGetUniformLocation(program, "u_texture_u");
            samplerLocations[2] = GLES20.glGetUniformLocation(program, "u_texture_v");
            for (int index = 0; index < textureIds.length; ++index) {
                GLES20.glActiveTexture(textureUnits[index]);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[index]);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                // Clamp-to-edge wrapping with non-mipmap filters lets OpenGL ES 2 sample textures
                // whose sizes are not powers of two.
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                // Each sampler uniform gets unit number 0, 1 or 2, matching the units the render
                // loop binds each plane to.
                GLES20.glUniform1i(samplerLocations[index], textureUnits[index] - GLES20.GL_TEXTURE0);
            }
        }

        public void releaseTextures() {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            if (textureIds[0] == 0) {
                return;
            }
            GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
        }
    }

    /**
     * Full-surface quad made of interleaved position and texture-coordinate data, a second copy of
     * that data for the coordinate attribute, and an index buffer of two triangles.
     */
    private static final class QuadBuffers {
        public final int[] buffers;
        public final int positionLocation;
        public final int texCoordLocation;
        public final int imageWidth;
        public final int imageHeight;
        public final FloatBuffer vertexBuffer;
        public final ShortBuffer indexBuffer;

        public QuadBuffers(final int viewportWidth, final int viewportHeight, final int imageWidth, final int imageHeight, final int program) {
            this.buffers = new int[3];
            SDAVSource.native_debug_msg(TAG, " ImageCoords, width: " + imageWidth + ", height: " + imageHeight);
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            final float scaleX = imageWidth / (float) viewportWidth;
            final float scaleY = imageHeight / (float) viewportHeight;
            // Each vertex is x, y, z, u, v; v is 0 at the top so the first row of a frame appears
            // at the top of the surface.
            final float[] vertices = {-scaleX, scaleY, 0.0f, 0.0f, 0.0f, -scaleX, -scaleY, 0.0f, 0.0f, 1.0f, scaleX, -scaleY, 0.0f, 1.0f, 1.0f, scaleX, scaleY, 0.0f, 1.0f, 0.0f};
            final ByteBuffer vertexBytes = ByteBuffer.allocateDirect(vertices.length * 4);
            vertexBytes.order(ByteOrder.nativeOrder());
            vertexBuffer = vertexBytes.asFloatBuffer();
            vertexBuffer.put(vertices);
            ((Buffer) vertexBuffer).position(0);
            // Triangles 0-1-2 and 2-3-0 together cover the quad.
            final short[] indices = {0, 1, 2, 2, 3, 0};
            final ByteBuffer indexBytes = ByteBuffer.allocateDirect(indices.length * 2);
            indexBytes.order(ByteOrder.nativeOrder());
            indexBuffer = indexBytes.asShortBuffer();
            indexBuffer.put(indices);
            ((Buffer) indexBuffer).position(0);
            GLES20.glGenBuffers(buffers.length, buffers, 0);
            positionLocation = GLES20.glGetAttribLocation(program, "a_position");
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.capacity() * 4, vertexBuffer, GLES20.GL_STATIC_DRAW);
            GLES20.glEnableVertexAttribArray(positionLocation);
            // The stride of 20 bytes spans one whole vertex.
            GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 20, 0);
            // The pointer stays recorded with its buffer after it is disabled and unbound;
            // runRenderLoop enables both attributes again before drawing.
            GLES20.glDisableVertexAttribArray(positionLocation);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            texCoordLocation = GLES20.glGetAttribLocation(program, "a_texture_coordinates");
            // The same interleaved data goes into a second buffer for the coordinate attribute;
            // offset 12 skips the three position floats.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[2]);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.capacity() * 4, vertexBuffer, GLES20.GL_STATIC_DRAW);
            GLES20.glEnableVertexAttribArray(texCoordLocation);
            GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 20, 12);
            GLES20.glDisableVertexAttribArray(texCoordLocation);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[1]);
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.capacity() * 2, indexBuffer, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        }

        public void releaseBuffers() {
            GLES20.glDeleteBuffers(buffers.length, buffers, 0);
        }

        /**
         * Undoes the bindings runRenderLoop sets up, before the buffers are deleted or replaced.
         */
        public void unbind() {
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
            GLES20.glDisableVertexAttribArray(texCoordLocation);
            GLES20.glDisableVertexAttribArray(positionLocation);
        }
    }
}
