package com.syvanex.view;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * This device's settings as playback uses them: the id handed to the source on connect, the
 * channels its HDMI output takes, and whether the system lets encoded surround (AC3) out.
 */
public final class DeviceSettings {

    /**
     * The ANDROID_ID text as bytes. Heap-backed, because the connect call passes its array.
     */
    public final ByteBuffer id;
    /**
     * Output channels used in TV mode without a headset; 2 unless an HDMI output reports more.
     */
    public int channelCount = 2;
    /**
     * False only when the system's encoded surround output setting is "never" (1).
     */
    public final boolean ac3Enabled;

    public DeviceSettings(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        id = ByteBuffer.wrap((androidId == null ? "" : androidId).getBytes(StandardCharsets.UTF_8));
        ac3Enabled = Settings.Global.getInt(context.getContentResolver(), "encoded_surround_output", 0) != 1;

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (device.getType() == AudioDeviceInfo.TYPE_HDMI) {
                    for (int count : device.getChannelCounts()) {
                        channelCount = Math.max(channelCount, count);
                    }
                }
            }
        }
        SDAVSource.native_debug_msg("SDPlayer", "HDMI channels: " + channelCount + ", ac3: " + ac3Enabled);
    }
}
