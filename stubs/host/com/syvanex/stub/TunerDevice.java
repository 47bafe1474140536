/*
 * Stands in for a network TV tuner device (with storage(), a record engine) and for the guide
 * service: a plain HTTP server on 127.0.0.1 (a free port) serving
 *   /discover.json         DeviceID, DeviceAuth, BaseURL, LineupURL (+ StorageID, StorageURL)
 *   /lineup.json           GuideNumber, GuideName, Modulation, HD, URL per channel (+ OriginalNetworkID,
 *                          TransportStreamID, ProgramNumber, Affiliate for a channel given them)
 *   /auto/v<GuideNumber>   the channel's live stream, in the container ShadowSDAVSource reads
 *   /images/<n>.png        a small channel logo
 *   /recorded_files.json   the (empty) recordings of a record engine
 *   /api/guide?DeviceAuth= the guide: GuideNumber, GuideName, ImageURL, Guide [StartTime, EndTime, Title]
 * A stream carries a header, a content advisory, then every 100 ms: a tone in two audio tracks
 * (16 kHz mono PCM), one video frame (a bar moving over a flat picture, deflated YUV 4:2:0) and
 * every 2 s a subtitle line "<GuideNumber> <GuideName>". It is sent 2 s ahead of real time, then
 * paced like a broadcast, and ends when the channel is removed or the device closes.
 */
package com.syvanex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Chained calls configure a fake tuner, and start binds a loopback HTTP server on a free port.
 * Each request runs on a cached daemon thread in handle, which picks a reply by path and always
 * closes the exchange. The lineup, guide and storage ID are read and changed under the instance
 * lock, so channels can be added or removed while clients are connected. baseUrl and streamUrl
 * need start to have run first. Each stream loop rereads the lineup at every step, so
 * removeChannel or close ends it at the next step. publish shares the started devices' host:port
 * list through the syvanex.devices system property.
 */
public class TunerDevice {
    private static final long LEAD_MS = 2000;
    private static final Map<String, byte[]> FRAMES = new ConcurrentHashMap<>();

    private record Channel(String number, String name, String modulation, boolean hd,
                           Integer originalNetworkId, Integer transportStreamId, Integer programNumber, String affiliate) {}

    private record Program(long start, long end, String title) {}

    private final int deviceId;
    private final String deviceAuth;
    private String storageId;
    private final Map<String, Channel> lineup = new LinkedHashMap<>();
    private final Map<String, List<Program>> guide = new HashMap<>();
    private HttpServer server;
    private volatile boolean closed;

    public TunerDevice(int deviceId, String deviceAuth) {
        this.deviceId = deviceId;
        this.deviceAuth = deviceAuth;
    }

    public synchronized TunerDevice storage(String storageId) { this.storageId = storageId; return this; }
    public TunerDevice channel(String guideNumber, String guideName, String modulation, boolean hd) {
        return channel(guideNumber, guideName, modulation, hd, null, null, null, null);
    }

    public synchronized TunerDevice channel(String guideNumber, String guideName, String modulation, boolean hd,
            Integer originalNetworkId, Integer transportStreamId, Integer programNumber, String affiliate) {
        lineup.put(guideNumber, new Channel(guideNumber, guideName, modulation, hd,
                originalNetworkId, transportStreamId, programNumber, affiliate));
        return this;
    }

    public synchronized TunerDevice removeChannel(String guideNumber) { lineup.remove(guideNumber); return this; }

    public synchronized TunerDevice program(String guideNumber, long startSec, long endSec, String title) {
        guide.computeIfAbsent(guideNumber, k -> new ArrayList<>()).add(new Program(startSec, endSec, title));
        return this;
    }

    public TunerDevice start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "tuner device " + Integer.toHexString(deviceId));
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void close() {
        closed = true;
        if (server != null) server.stop(0);
    }

    public String streamUrl(String guideNumber) {
        return baseUrl() + "/auto/v" + guideNumber;
    }

    /** Sets syvanex.devices to the devices' host:port list; with none, clears it. */
    public static void publish(TunerDevice... devices) {
        List<String> hosts = new ArrayList<>();
        for (TunerDevice device : devices) hosts.add(device.baseUrl().substring("http://".length()));
        if (hosts.isEmpty()) System.clearProperty("syvanex.devices");
        else System.setProperty("syvanex.devices", String.join(",", hosts));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/discover.json")) {
                reply(exchange, 200, "application/json", discover().toString());
            } else if (path.equals("/lineup.json")) {
                reply(exchange, 200, "application/json", lineupJson().toString());
            } else if (path.equals("/api/guide")) {
                String auth = query(exchange, "DeviceAuth");
                if (auth == null || !auth.contains(deviceAuth)) reply(exchange, 401, "text/plain", "unknown DeviceAuth");
                else reply(exchange, 200, "application/json", guideJson().toString());
            } else if (path.equals("/recorded_files.json") && storageId != null) {
                reply(exchange, 200, "application/json", "[]");
            } else if (path.startsWith("/images/") && path.endsWith(".png") && channel(path.substring(8, path.length() - 4)) != null) {
                reply(exchange, 200, "image/png", logo(path.substring(8, path.length() - 4)));
            } else if (path.startsWith("/auto/v") && channel(path.substring(7)) != null) {
                stream(exchange, channel(path.substring(7)));
            } else {
                reply(exchange, 404, "text/plain", "not found");
            }
        } catch (JSONException e) {
            reply(exchange, 500, "text/plain", e.toString());
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int code, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), UTF_8);
        }
        return null;
    }

    private synchronized Channel channel(String guideNumber) {
        return lineup.get(guideNumber);
    }

    private synchronized JSONObject discover() throws JSONException {
        JSONObject json = new JSONObject().put("DeviceID", String.format("%08X", deviceId)).put("DeviceAuth", deviceAuth)
                .put("BaseURL", baseUrl()).put("LineupURL", baseUrl() + "/lineup.json");
        if (storageId != null) json.put("StorageID", storageId).put("StorageURL", baseUrl() + "/recorded_files.json");
        return json;
    }

    private synchronized JSONArray lineupJson() throws JSONException {
        JSONArray json = new JSONArray();
        for (Channel c : lineup.values()) {
            json.put(new JSONObject().put("GuideNumber", c.number).put("GuideName", c.name).put("Modulation", c.modulation)
                    .put("HD", c.hd ? 1 : 0).put("URL", streamUrl(c.number)).putOpt("OriginalNetworkID", c.originalNetworkId)
                    .putOpt("TransportStreamID", c.transportStreamId).putOpt("ProgramNumber", c.programNumber)
                    .putOpt("Affiliate", c.affiliate));
        }
        return json;
    }

    private synchronized JSONArray guideJson() throws JSONException {
        JSONArray json = new JSONArray();
        for (Channel c : lineup.values()) {
            JSONArray programs = new JSONArray();
            List<Program> list = new ArrayList<>(guide.getOrDefault(c.number, List.of()));
            list.sort(Comparator.comparingLong(Program::start));
            for (Program p : list) programs.put(new JSONObject().put("StartTime", p.start).put("EndTime", p.end).put("Title", p.title));
            json.put(new JSONObject().put("GuideNumber", c.number).put("GuideName", c.name)
                    .put("ImageURL", baseUrl() + "/images/" + c.number + ".png").put("Guide", programs));
        }
        return json;
    }

    private static byte[] logo(String guideNumber) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 256; i++) image.setRGB(i % 16, i / 16, guideNumber.hashCode() & 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private void stream(HttpExchange exchange, Channel channel) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, 0);
        int w = channel.hd ? 1280 : 720, h = channel.hd ? 720 : 480;
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(exchange.getResponseBody()));
        out.writeBytes("SVX1");
        unit(out, 'H', 0, 0, ("video=" + (channel.hd ? "video/avc" : "video/mpeg2") + "\nwidth=" + w + "\nheight=" + h
                + "\ninterlace=" + (channel.hd ? 0 : 1) + "\naspect=" + (channel.hd ? 16 / 9.0 : 4 / 3.0) + "\nfps=10"
                + "\naudio=audio/raw\nrate=16000\nchannels=1\nlanguages=eng,spa\nsubtitles=CC1\n").getBytes(UTF_8));
        unit(out, 'R', 0, 0, "USTV:TV-G".getBytes(UTF_8));
        long start = System.currentTimeMillis();
        try {
            for (long step = 0; !closed && channel(channel.number) != null; step++) {
                // Near the start, wait is negative for steps 0 to 19, because step×100 stays below
                // the 2000 ms lead. Those 2 s of units are written at once, and the sleep then
                // paces the rest.
                long wait = start + step * 100 - LEAD_MS - System.currentTimeMillis();
                if (wait > 0) {
                    out.flush();
                    Thread.sleep(wait);
                }
                // Each step is 100 ms, and pts advances 9000 per step, which is a 90 kHz clock.
                // For example, step 20 gets pts 180000, which is 2 s into the stream.
                long pts = step * 9000;
                for (int track = 0; track < 2; track++) unit(out, 'A', track, pts, tone(step, 440 * (track + 1)));
                unit(out, 'V', 0, pts, frame(w, h, channel.number.hashCode() & 0x7F, (int) (step % 16)));
                if (step % 20 == 2) unit(out, 'S', 0, pts, (channel.number + " " + channel.name).getBytes(UTF_8));
            }
            out.flush();
        } catch (IOException | InterruptedException e) {
            // the player hung up
        }
    }

    private static void unit(DataOutputStream out, char kind, int track, long pts, byte[] data) throws IOException {
        out.writeByte(kind);
        out.writeByte(track);
        out.writeLong(pts);
        out.writeInt(data.length);
        out.write(data);
    }

    /** 100 ms of a sine tone, 16-bit little-endian mono at 16 kHz, continuing from earlier steps. */
    private static byte[] tone(long step, int hz) {
        ByteBuffer pcm = ByteBuffer.allocate(3200).order(ByteOrder.LITTLE_ENDIAN);
        for (long i = step * 1600; i < (step + 1) * 1600; i++) pcm.putShort((short) (6000 * Math.sin(2 * Math.PI * hz * i / 16000)));
        return pcm.array();
    }

    /** A flat picture of the given luma with a light bar at one of 16 positions, deflated planar YUV 4:2:0. */
    private static byte[] frame(int w, int h, int luma, int phase) {
        return FRAMES.computeIfAbsent(w + "x" + h + "/" + luma + "/" + phase, key -> {
            byte[] yuv = new byte[w * h * 3 / 2];
            for (int y = 0; y < h; y++) {
                Arrays.fill(yuv, y * w, (y + 1) * w, (byte) (16 + luma));
                Arrays.fill(yuv, y * w + phase * w / 16, y * w + (phase + 1) * w / 16, (byte) 235);
            }
            Arrays.fill(yuv, w * h, yuv.length, (byte) 128);
            Deflater deflater = new Deflater();
            deflater.setInput(yuv);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            while (!deflater.finished()) out.write(chunk, 0, deflater.deflate(chunk));
            deflater.end();
            return out.toByteArray();
        });
    }
}
