/*
 * Stands in for the native media library behind com.syvanex.view.SDAVSource (its .so files can't be
 * had): debug output, device discovery over HTTP, and a media source that reads a stream over HTTP,
 * keeps what it has read (a time-shift buffer, so it can seek) and hands out its audio, video and
 * subtitle units the way the players ask for them (pts in 90 kHz ticks).
 * The stream is the plain container that TunerDevice serves: the bytes "SVX1", then units of
 * [kind byte][track byte][pts long][length int][payload], kinds 'H' header (properties text:
 * video, width, height, interlace, aspect, fps, audio, rate, channels, languages, subtitles),
 * 'A' audio (16-bit little-endian PCM), 'V' video (deflated planar YUV 4:2:0), 'S' subtitle text,
 * 'R' content advisory ("SYS:RATING[:FLAGS]").
 * Initialising a source registers decoders with Robolectric's MediaCodec and MediaCodecList.
 */
package com.syvanex.stub;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnSuccessListener;
import com.syvanex.view.SDAVSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.zip.Inflater;

import static java.nio.charset.StandardCharsets.UTF_8;

@Implements(SDAVSource.class)
public class ShadowSDAVSource {
    static final String CODEC_NAME = "stub.video.decoder";
    static final int A = 0, V = 1, S = 2;
    static final Map<ByteBuffer, Source> SOURCES = Collections.synchronizedMap(new IdentityHashMap<>());
    static volatile boolean debug = true;
    static volatile String debugPrefix = "";

    static final class Unit {
        final int track; final long pts; final byte[] data;
        Unit(int track, long pts, byte[] data) { this.track = track; this.pts = pts; this.data = data; }
    }

    /** One connected stream: what has been read so far, and where each output reads. */
    static final class Source {
        final List<List<Unit>> units = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        final int[] next = new int[3];
        final Unit[] last = new Unit[3];
        Properties header;
        String error, advisory = "DETECTING";
        HttpURLConnection conn;
        boolean ended, closed, audioPaused, videoPaused, videoDecode, infoUpdated = true, seekDone;
        int decodeChannels = -1, decodeRate, audioTrack, subtitleTrack;
        long seekPts = -1;

        void read(DataInputStream in) {
            try {
                while (true) {
                    int kind = in.readUnsignedByte(), track = in.readUnsignedByte();
                    long pts = in.readLong();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    synchronized (this) {
                        if (closed) return;
                        if (kind == 'H') {
                            header = new Properties();
                            header.load(new StringReader(new String(data, UTF_8)));
                        } else if (kind == 'R') {
                            advisory = new String(data, UTF_8);
                        } else if ("AVS".indexOf(kind) >= 0) {
                            units.get("AVS".indexOf(kind)).add(new Unit(track, pts, data));
                        }
                    }
                }
            } catch (EOFException e) {
                // the device ended the stream
            } catch (IOException e) {
                synchronized (this) { if (!closed) error = "stream read failed: " + e.getMessage(); }
            } finally {
                synchronized (this) { ended = true; }
            }
        }

        String get(String key, String otherwise) { return header == null ? otherwise : header.getProperty(key, otherwise); }
        int num(String key) { return (int) Double.parseDouble(get(key, "0")); }
        boolean has(String key) { return header != null && header.containsKey(key); }
        String[] names(String key) { String v = get(key, ""); return v.isEmpty() ? new String[0] : v.split(","); }

        /** Skips to the next unit of the selected track; null when none has arrived. */
        Unit peek(int kind) {
            List<Unit> list = units.get(kind);
            int track = kind == A ? audioTrack : kind == S ? subtitleTrack : 0;
            while (next[kind] < list.size() && list.get(next[kind]).track != track) next[kind]++;
            return next[kind] < list.size() ? list.get(next[kind]) : null;
        }

        /** Hands out the next unit of a kind (audio decoded to PCM, video decoded to YUV when asked). */
        int take(int kind, ByteBuffer out, int offset, int length) {
            last[kind] = null;
            if ((kind == A && audioPaused) || (kind == V && videoPaused) || peek(kind) == null) return 0;
            Unit unit = last[kind] = units.get(kind).get(next[kind]++);
            byte[] data = unit.data;
            try {
                if (kind == A && decodeChannels >= 0) data = pcm(data);
                if (kind == V && videoDecode) data = yuv(data);
            } catch (Exception e) {
                error = "decode failed: " + e;
                last[kind] = null;
                return 0;
            }
            int n = Math.min(data.length, length);
            out.put(offset, data, 0, n);
            return n;
        }

        /** Interleaved 16-bit PCM at decodeRate with decodeChannels (0 keeps the source's). */
        byte[] pcm(byte[] data) {
            int inCh = Math.max(1, num("channels")), inRate = num("rate");
            int outCh = decodeChannels > 0 ? decodeChannels : inCh;
            ShortBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            int frames = (int) ((long) (in.remaining() / inCh) * decodeRate / inRate);
            ByteBuffer out = ByteBuffer.allocate(frames * outCh * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (int f = 0; f < frames; f++) {
                int from = (int) ((long) f * inRate / decodeRate) * inCh;
                for (int c = 0; c < outCh; c++) out.putShort(in.get(from + Math.min(c, inCh - 1)));
            }
            return out.array();
        }

        /** Planar Y, U, V with rows padded to 4 bytes, then the 32-byte geometry trailer. */
        byte[] yuv(byte[] data) throws Exception {
            int w = num("width"), h = num("height"), cw = (w + 1) / 2, ch = (h + 1) / 2;
            byte[] raw = new byte[w * h + 2 * cw * ch];
            Inflater inflater = new Inflater();
            inflater.setInput(data);
            if (inflater.inflate(raw) != raw.length) throw new IOException("short video frame");
            inflater.end();
            int ys = (w + 3) & ~3, cs = (cw + 3) & ~3, from = 0;
            ByteBuffer out = ByteBuffer.allocate(ys * h + 2 * cs * ch + 32);
            for (int[] plane : new int[][]{{w, h, ys}, {cw, ch, cs}, {cw, ch, cs}}) {
                for (int row = 0; row < plane[1]; row++, from += plane[0]) {
                    out.put(raw, from, plane[0]).position(out.position() + plane[2] - plane[0]);
                }
            }
            out.putShort((short) w).putShort((short) h).putShort((short) cw).putShort((short) 0).putShort((short) ch);
            return out.array();
        }

        int flags(int kind) {
            if (last[kind] != null) return kind == V ? 2 : 0;
            return ended && peek(kind) == null ? 1 : 0;
        }

        /** The buffered range, from the video units (audio ones for a stream without video). */
        List<Unit> timeline() { return units.get(units.get(V).isEmpty() ? A : V); }
    }

    /** Runs f on the source of this buffer under its lock; otherwise when no source is connected there. */
    static <T> T on(ByteBuffer buffer, T otherwise, Function<Source, T> f) {
        Source s = buffer == null ? null : SOURCES.get(buffer);
        if (s == null) return otherwise;
        synchronized (s) { return f.apply(s); }
    }

    static void run(ByteBuffer buffer, Consumer<Source> f) { on(buffer, null, s -> { f.accept(s); return null; }); }

    /**
     * Robolectric runs this empty body in place of SDAVSource's static initializer, so none of
     * that initializer's code runs under these tests.
     */
    @Implementation protected static void __staticInitializer__() {}

    // ---- debug ----

    @Implementation protected static void native_debug_msg(String tag, String message) { if (debug) System.err.println(debugPrefix + tag + ": " + message); }
    @Implementation protected static void native_set_debug(boolean enabled) { debug = enabled; }
    @Implementation protected static void native_set_debug_prefix(String prefix) { debugPrefix = prefix == null ? "" : prefix; }

    // ---- discovery: the devices' discover.json replies, kept in the caller's buffer ----

    @Implementation protected static int native_devices_discover(ByteBuffer devices, int[] ipAddrs, int ipAddrCount) {
        List<String> hosts = new ArrayList<>();
        if (ipAddrs == null) {
            for (String host : System.getProperty("syvanex.devices", "").split(",")) {
                if (!host.trim().isEmpty()) hosts.add(host.trim());
            }
        } else {
            for (int i = 0; i < ipAddrCount; i++) {
                int a = ipAddrs[i];
                hosts.add((a >>> 24) + "." + (a >> 16 & 255) + "." + (a >> 8 & 255) + "." + (a & 255));
            }
        }
        JSONArray found = new JSONArray();
        for (String host : hosts) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + "/discover.json").openConnection();
                c.setConnectTimeout(500);
                c.setReadTimeout(2000);
                JSONObject device;
                try (InputStream in = c.getInputStream()) {
                    device = new JSONObject(new String(in.readAllBytes(), UTF_8));
                }
                int colon = host.lastIndexOf(':');
                byte[] ip = InetAddress.getByName(colon < 0 ? host : host.substring(0, colon)).getAddress();
                found.put(device.put("IP", ByteBuffer.wrap(ip).getInt()));
            } catch (Exception e) {
                native_debug_msg("discover", host + " skipped: " + e);
            }
        }
        byte[] json = found.toString().getBytes(UTF_8);
        ByteBuffer out = devices.duplicate();
        out.clear();
        out.putInt(json.length).put(json);
        return found.length();
    }

    static JSONObject device(ByteBuffer devices, int index) {
        ByteBuffer in = devices.duplicate();
        in.clear();
        byte[] json = new byte[in.getInt()];
        in.get(json);
        try {
            JSONObject device = new JSONArray(json.length == 0 ? "[]" : new String(json, UTF_8)).optJSONObject(index);
            return device == null ? new JSONObject() : device;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    @Implementation protected static int native_devices_ip_addr_get(ByteBuffer devices, int index) { return device(devices, index).optInt("IP"); }
    @Implementation protected static String native_devices_base_url_get(ByteBuffer devices, int index) { return device(devices, index).optString("BaseURL"); }
    @Implementation protected static String native_devices_auth_get(ByteBuffer devices, int index) { return device(devices, index).optString("DeviceAuth"); }
    @Implementation protected static String native_devices_lineup_url_get(ByteBuffer devices, int index) { return device(devices, index).optString("LineupURL"); }
    @Implementation protected static String native_devices_storage_id_get(ByteBuffer devices, int index) { return device(devices, index).optString("StorageID"); }
    @Implementation protected static String native_devices_storage_url_get(ByteBuffer devices, int index) { return device(devices, index).optString("StorageURL"); }

    @Implementation protected static int native_devices_device_id_get(ByteBuffer devices, int index) {
        try {
            return (int) Long.parseLong(device(devices, index).optString("DeviceID", "0"), 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- set-up ----

    @Implementation protected void native_initialize(Context context, OnSuccessListener<SafetyNetApi.AttestationResponse> listener) {
        // No attestation service stands in, so the listener is never called. The video MIME types
        // the streams use get a decoder (the copying codec, with room for a frame) and a list entry.
        List<MediaCodecInfo.CodecCapabilities> caps = new ArrayList<>();
        for (String mime : new String[]{"video/avc", "video/mpeg2"}) {
            ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
            caps.add(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createVideoFormat(mime, 1920, 1088))
                    .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                    .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build());
        }
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.getName().equals(CODEC_NAME)) return;
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(CODEC_NAME)
                .setCapabilities(caps.toArray(new MediaCodecInfo.CodecCapabilities[0])).build());
        ReflectionHelpers.setStaticField(MediaCodecList.class, "sAllCodecInfos", null);
        ReflectionHelpers.setStaticField(MediaCodecList.class, "sRegularCodecInfos", null);
    }

    @Implementation protected void native_set_tmp_path(String path) { native_debug_msg("SDAVSource", "time-shift buffer kept in memory, not in " + path); }

    // ---- connect / disconnect ----

    @Implementation protected int native_connect(ByteBuffer source, String url, byte[] data) {
        native_data_source_disconnect(source);
        Source s = new Source();
        SOURCES.put(source, s);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(5000);
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                s.error = "HTTP " + c.getResponseCode() + " " + c.getResponseMessage();
                c.disconnect();
                return -1;
            }
            DataInputStream in = new DataInputStream(new BufferedInputStream(c.getInputStream()));
            byte[] magic = new byte[4];
            in.readFully(magic);
            if (!new String(magic, UTF_8).equals("SVX1")) {
                s.error = "unsupported stream format";
                c.disconnect();
                return -1;
            }
            s.conn = c;
            Thread reader = new Thread(() -> s.read(in), "SDAVSource reader");
            reader.setDaemon(true);
            reader.start();
            return 0;
        } catch (IOException | RuntimeException e) {
            s.error = "connect failed: " + e;
            return -1;
        }
    }

    @Implementation protected void native_data_source_disconnect(ByteBuffer source) {
        run(source, s -> {
            s.closed = true;
            if (s.conn != null) s.conn.disconnect();
        });
    }

    @Implementation protected void native_data_source_free(ByteBuffer source) {
        native_data_source_disconnect(source);
        SOURCES.remove(source);
    }

    @Implementation protected String native_stream_get_error_message(ByteBuffer source) { return on(source, null, s -> s.error); }

    @Implementation protected void native_low_memory_warning(ByteBuffer source) {
        // drops the units every output has already read
        run(source, s -> {
            for (int k = A; k <= S; k++) {
                s.units.get(k).subList(0, s.next[k]).clear();
                s.next[k] = 0;
            }
        });
    }

    // ---- connect polls: 0 pending, >0 done, <0 failed ----

    @Implementation protected int native_primary_select_normal_audio(ByteBuffer source) {
        return on(source, -1, s -> {
            if (s.header == null) return s.ended ? -1 : 0;
            if (s.has("audio")) return 1;
            s.error = "no audio in stream";
            return -1;
        });
    }

    @Implementation protected int native_primary_audio_info_ready(ByteBuffer source) {
        return on(source, -1, s -> {
            if (!s.units.get(A).isEmpty()) return 1;
            if (!s.ended) return 0;
            if (s.error == null) s.error = "stream ended before audio";
            return -1;
        });
    }

    @Implementation protected int native_subtitle_ready(ByteBuffer source) {
        return on(source, -1, s -> s.header == null ? (s.ended ? -1 : 0) : s.has("subtitles") ? 1 : -1);
    }

    @Implementation protected int native_primary_video_info_ready(ByteBuffer source) {
        // a stream without video is ready at once
        return on(source, -1, s -> s.header != null && !s.has("video") || !s.units.get(V).isEmpty() ? 1 : s.ended ? -1 : 0);
    }

    @Implementation protected boolean native_primary_audio_present(ByteBuffer source) { return on(source, false, s -> s.has("audio")); }
    @Implementation protected boolean native_primary_video_present(ByteBuffer source) { return on(source, false, s -> s.has("video")); }
    @Implementation protected boolean native_subtitles_present(ByteBuffer source) { return on(source, false, s -> s.has("subtitles")); }

    // ---- duration (seconds buffered) and seeking within what has been read ----

    @Implementation protected long native_get_reported_duration(ByteBuffer source) {
        return on(source, 0L, s -> s.timeline().isEmpty() ? 0 : (s.timeline().get(s.timeline().size() - 1).pts - s.timeline().get(0).pts) / 90000);
    }

    @Implementation protected long native_stream_is_seekable(ByteBuffer source) { return on(source, 0L, s -> s.timeline().size() > 1 ? 1L : 0L); }

    @Implementation protected void native_seek_to(ByteBuffer source, int position) {
        run(source, s -> {
            s.seekPts = position * 90000L;
            s.seekDone = false;
        });
    }

    @Implementation protected void native_seek_apply(ByteBuffer source) {
        run(source, s -> {
            List<Unit> t = s.timeline();
            if (s.seekPts < 0 || t.isEmpty()) return;
            s.seekPts = Math.max(t.get(0).pts, Math.min(s.seekPts, t.get(t.size() - 1).pts));
            for (int k = A; k <= S; k++) {
                List<Unit> list = s.units.get(k);
                int i = 0;
                while (i < list.size() && list.get(i).pts < s.seekPts) i++;
                s.next[k] = i;
                s.last[k] = null;
            }
            s.audioPaused = s.videoPaused = false;
            s.infoUpdated = s.seekDone = true;
        });
    }

    @Implementation protected int native_seek_progress_get(ByteBuffer source) { return on(source, 0, s -> s.seekDone ? 1 : 0); }
    @Implementation protected long native_seek_pts_get(ByteBuffer source) { return on(source, 0L, s -> Math.max(0, s.seekPts)); }

    // ---- audio ----

    @Implementation protected String native_primary_audio_mime_type_get(ByteBuffer source) { return on(source, null, s -> s.get("audio", null)); }

    @Implementation protected int native_primary_audio_info_sample_rate_get(ByteBuffer source) {
        return on(source, 0, s -> s.decodeChannels >= 0 ? s.decodeRate : s.num("rate"));
    }

    @Implementation protected int native_primary_audio_info_channel_count_get(ByteBuffer source) {
        return on(source, 0, s -> s.decodeChannels > 0 ? s.decodeChannels : s.num("channels"));
    }

    @Implementation protected long native_primary_audio_info_duration_get(ByteBuffer source) {
        // the length of the unit last handed out, in 90 kHz ticks
        return on(source, 0L, s -> s.last[A] == null ? 0 : (long) s.last[A].data.length / (2 * Math.max(1, s.num("channels"))) * 90000 / Math.max(1, s.num("rate")));
    }

    @Implementation protected int native_primary_audio_decode(ByteBuffer source, int channels, int sampleRate, int frameSize) {
        return on(source, -1, s -> {
            if (!s.has("audio") || sampleRate <= 0) return -1;
            s.decodeChannels = Math.max(0, channels);
            s.decodeRate = sampleRate;
            return 0;
        });
    }

    @Implementation protected void native_primary_audio_stop_decode(ByteBuffer source) { run(source, s -> s.decodeChannels = -1); }

    @Implementation protected int native_primary_audio_ac3_recode(ByteBuffer source) {
        // there is no AC3 encoder here: the stream's PCM can only be decoded
        return -1;
    }

    @Implementation protected void native_primary_audio_stop_ac3_recode(ByteBuffer source) {} // recoding never starts
    @Implementation protected int native_primary_audio_data_get(ByteBuffer source, ByteBuffer output, int offset, int length) {
        return on(source, 0, s -> s.take(A, output, offset, length));
    }

    @Implementation protected int native_primary_audio_flags_get(ByteBuffer source) { return on(source, 0, s -> s.flags(A)); }
    @Implementation protected long native_primary_audio_pts_get(ByteBuffer source) { return on(source, 0L, s -> s.last[A] == null ? 0 : s.last[A].pts); }
    @Implementation protected void native_primary_audio_pause(ByteBuffer source) { run(source, s -> s.audioPaused = true); }
    @Implementation protected void native_primary_audio_resume(ByteBuffer source) { run(source, s -> s.audioPaused = false); }
    @Implementation protected void native_primary_audio_flush(ByteBuffer source) { run(source, s -> s.last[A] = null); }
    @Implementation protected int native_audio_get_track_count(ByteBuffer source) { return on(source, 0, s -> s.names("languages").length); }

    @Implementation protected String native_audio_language(ByteBuffer source, int track) {
        return on(source, "", s -> track >= 0 && track < s.names("languages").length ? s.names("languages")[track] : "");
    }

    @Implementation protected int native_audio_select_track(ByteBuffer source, int track) {
        return on(source, -1, s -> track < 0 || track >= s.names("languages").length ? -1 : (s.audioTrack = track));
    }

    @Implementation protected String native_next_audio_track(ByteBuffer source) {
        return on(source, "", s -> {
            String[] names = s.names("languages");
            return names.length == 0 ? "" : names[s.audioTrack = (s.audioTrack + 1) % names.length];
        });
    }

    // ---- video ----

    @Implementation protected String native_primary_video_mime_type_get(ByteBuffer source) { return on(source, null, s -> s.get("video", null)); }
    @Implementation protected int native_primary_video_info_width_get(ByteBuffer source) { return on(source, 0, s -> s.num("width")); }
    @Implementation protected int native_primary_video_info_height_get(ByteBuffer source) { return on(source, 0, s -> s.num("height")); }
    @Implementation protected int native_primary_video_info_interlace_get(ByteBuffer source) { return on(source, 0, s -> s.num("interlace")); }
    @Implementation protected boolean native_primary_video_info_valid(ByteBuffer source) { return on(source, false, s -> s.has("video")); }

    @Implementation protected double native_primary_video_info_aspect_ratio_get(ByteBuffer source) {
        return on(source, 0.0, s -> Double.parseDouble(s.get("aspect", "0")));
    }

    @Implementation protected double native_primary_video_info_frame_rate_get(ByteBuffer source) {
        return on(source, 0.0, s -> Double.parseDouble(s.get("fps", "0")));
    }

    @Implementation protected boolean native_primary_video_info_updated(ByteBuffer source) {
        // true once after the video information became known, and again after each seek
        return on(source, false, s -> {
            boolean updated = s.infoUpdated && s.has("video");
            s.infoUpdated &= !updated;
            return updated;
        });
    }

    @Implementation protected boolean native_primary_video_is_reference_stream(ByteBuffer source) {
        // the video carries the stream's own timing (a live broadcast), so late frames may be dropped
        return on(source, false, s -> s.has("video"));
    }

    @Implementation protected int native_primary_video_decode(ByteBuffer source, int flags) {
        return on(source, -1, s -> {
            s.videoDecode = s.has("video");
            return s.videoDecode ? 0 : -1;
        });
    }

    @Implementation protected int native_primary_video_data_get(ByteBuffer source, ByteBuffer output, int offset, int length) {
        return on(source, 0, s -> s.take(V, output, offset, length));
    }

    @Implementation protected int native_primary_video_flags_get(ByteBuffer source) { return on(source, 0, s -> s.flags(V)); }
    @Implementation protected long native_primary_video_pts_get(ByteBuffer source) { return on(source, 0L, s -> s.last[V] == null ? 0 : s.last[V].pts); }
    @Implementation protected void native_primary_video_pause(ByteBuffer source) { run(source, s -> s.videoPaused = true); }
    @Implementation protected void native_primary_video_flush(ByteBuffer source) { run(source, s -> s.last[V] = null); }

    @Implementation protected double native_video_compute_zoom(double videoAspect, double screenAspect, boolean fill) {
        // zoomed video grows until it covers the screen; otherwise it keeps its fitted size
        if (!fill || !(videoAspect > 0) || !(screenAspect > 0)) return 1.0;
        return Math.max(videoAspect / screenAspect, screenAspect / videoAspect);
    }

    // ---- subtitles and content advisory ----

    @Implementation protected int native_subtitle_data_ready(ByteBuffer source) { return on(source, 0, s -> s.subtitleTrack >= 0 && s.peek(S) != null ? 1 : 0); }

    @Implementation protected String native_subtitle_get_data(ByteBuffer source) {
        return on(source, "", s -> {
            Unit u = s.last[S] = s.subtitleTrack >= 0 ? s.peek(S) : null;
            if (u == null) return "";
            s.next[S]++;
            return new String(u.data, UTF_8);
        });
    }

    @Implementation protected long native_subtitle_get_data_pts(ByteBuffer source) { return on(source, 0L, s -> s.last[S] == null ? 0 : s.last[S].pts); }
    @Implementation protected void native_subtitle_flush(ByteBuffer source) { run(source, s -> s.last[S] = null); }

    @Implementation protected int native_subtitle_select_track(ByteBuffer source, int track) {
        // <0: off; 0: no such track (off); >0: selected
        return on(source, -1, s -> {
            int count = s.names("subtitles").length;
            int result = track < 0 || count == 0 ? -1 : track >= count ? 0 : 1;
            s.subtitleTrack = result > 0 ? track : -1;
            return result;
        });
    }

    @Implementation protected String native_subtitle_get_display_name(ByteBuffer source) {
        return on(source, "off", s -> s.subtitleTrack >= 0 && s.subtitleTrack < s.names("subtitles").length ? s.names("subtitles")[s.subtitleTrack] : "off");
    }

    @Implementation protected String native_content_advisory_get(ByteBuffer source) { return on(source, "DETECTING", s -> s.advisory); }
}
