package com.syvanex.view;

import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One device found by SDAVSource.discoverDevices, holding what the device reported about itself.
 * Tuners report a lineup URL; record engines report a storage id and storage URL.
 */
public class DeviceInfo {
    public InetAddress ipAddress;
    public String baseUrl;
    public String discoverUrl;
    public String deviceAuth;
    public String storageId;
    public String storageUrl;
    public String lineupUrl;
    public int deviceId;

    /**
     * The device as the page reads it, under the names of the device's discover.json. The id is
     * 8-digit uppercase hex as in SDAVSource.formatDeviceIds; a zero id and empty values are left out.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if (deviceId != 0) {
                json.put("DeviceID", String.format("%08X", deviceId));
            }
            json.put("LocalIP", ipAddress.getHostAddress());
            putIfSet(json, "BaseURL", baseUrl);
            putIfSet(json, "DiscoverURL", discoverUrl);
            putIfSet(json, "DeviceAuth", deviceAuth);
            putIfSet(json, "LineupURL", lineupUrl);
            putIfSet(json, "StorageID", storageId);
            putIfSet(json, "StorageURL", storageUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private static void putIfSet(JSONObject json, String name, String value) throws JSONException {
        if (value != null && !value.isEmpty()) {
            json.put(name, value);
        }
    }
}
