package com.syvanex.view;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Build;
import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Channel lists by guide number: the devices' lineups, the guide service's channels, and this
 * input's channels in the TV provider.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class ChannelMap {

    /**
     * Reads each device's lineup. A guide number carried by several devices keeps its first entry,
     * with the other devices' URLs added after its own. A null list discovers the devices first. A
     * device whose lineup cannot be read is left out, so the map is never null.
     */
    public static Map<String, GuideChannel> loadChannels(List<DeviceInfo> devices) {
        if (devices == null) {
            devices = SDAVSource.discoverDevices();
        }

        Map<String, GuideChannel> channels = new LinkedHashMap<>();
        for (DeviceInfo device : devices) {
            if (device.lineupUrl == null || device.lineupUrl.isEmpty()) {
                continue;
            }
            try {
                for (GuideChannel channel : readChannels(device.lineupUrl)) {
                    GuideChannel known = channels.get(channel.guideNumber);
                    if (known == null) {
                        channels.put(channel.guideNumber, channel);
                    } else {
                        known.urls.addAll(channel.urls);
                    }
                }
            } catch (IOException | RuntimeException e) {
                SDAVSource.native_debug_msg("TIF", "lineup failed: " + device.lineupUrl + " " + e);
            }
        }
        return channels;
    }

    /**
     * The channels of inputId in the TV provider, display number to channel Uri. The map may be
     * changed by the caller.
     */
    public static Map<String, Uri> queryChannelUris(ContentResolver contentResolver, String inputId) {
        Map<String, Uri> uris = new HashMap<>();
        String[] projection = {TvContract.Channels._ID, TvContract.Channels.COLUMN_DISPLAY_NUMBER};
        try (Cursor cursor = contentResolver.query(TvContract.buildChannelsUriForInput(inputId), projection, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                uris.put(cursor.getString(1), TvContract.buildChannelUri(cursor.getLong(0)));
            }
        }
        return uris;
    }

    /**
     * Asks the guide service for the channels and programs of each discovered device, by its
     * DeviceAuth. The service address is the system property syvanex.guide.url. A guide number
     * already read from another device is not replaced.
     */
    public static Map<String, GuideChannel> downloadGuideChannels() throws IOException {
        String base = System.getProperty("syvanex.guide.url", "https://api.vendor.example/api/guide");

        Map<String, GuideChannel> channels = new LinkedHashMap<>();
        for (DeviceInfo device : SDAVSource.discoverDevices()) {
            if (device.deviceAuth == null || device.deviceAuth.isEmpty()) {
                continue;
            }
            for (GuideChannel channel : readChannels(base + "?DeviceAuth=" + URLEncoder.encode(device.deviceAuth, "UTF-8"))) {
                channels.putIfAbsent(channel.guideNumber, channel);
            }
        }
        return channels;
    }

    /**
     * Reads a JSON array of channel objects from url.
     */
    private static List<GuideChannel> readChannels(String url) throws IOException {
        URLConnection conn = new URL(url).openConnection();
        conn.setConnectTimeout(5000);
        List<GuideChannel> list = new ArrayList<>();
        try (JsonReader jsonReader = new JsonReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
            jsonReader.beginArray();
            while (jsonReader.hasNext()) {
                list.add(new GuideChannel(jsonReader));
            }
            jsonReader.endArray();
        }
        return list;
    }
}
