package com.syvanex.view;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Build;

import com.syvanex.hdhomerun_record.SDNativeService;

/**
 * What this device supports, as the settings and the preferences screen offer it.
 */
public final class AppFlags {

    /**
     * Record engine support, as a RecordStatus code: 0 supported, -3 below Lollipop, -4 when the
     * engine's native library cannot be loaded on this device.
     */
    public static int getRecordSupportStatus(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return -3;
        }
        try {
            // The first use runs SDNativeService's static initializer, which loads the libraries.
            new SDNativeService();
        } catch (LinkageError e) {
            SDAVSource.native_debug_msg("APP: ", "Record engine library: " + e);
            return -4;
        }
        return 0;
    }

    /**
     * AC3 passthrough needs ENCODING_AC3 output (API 21) and an audio output that accepts AC3.
     * Before API 23 the sticky HDMI plug broadcast tells what the connected sink accepts.
     */
    public static boolean isAc3PassthroughSupported(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) {
                return false;
            }
            for (AudioDeviceInfo output : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (acceptsAc3(output.getEncodings())) {
                    return true;
                }
            }
            return false;
        }
        Intent plug = context.registerReceiver(null, new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
        return plug != null && acceptsAc3(plug.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS));
    }

    private static boolean acceptsAc3(int[] encodings) {
        if (encodings != null) {
            for (int encoding : encodings) {
                if (encoding == AudioFormat.ENCODING_AC3) {
                    return true;
                }
            }
        }
        return false;
    }
}
