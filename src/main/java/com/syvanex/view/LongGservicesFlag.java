/*
 * The Long counterpart of IntegerGservicesFlag. It looks up through GservicesValue.b_2, or reads a
 * cached string from private shared preferences and falls back to the given default.
 */
package com.syvanex.view;

import android.content.Context;

import com.google.android.gms.common.config.GservicesValue;

public final class LongGservicesFlag extends GservicesValue {

    @Override
    public final Object a(String key) {
        return GservicesValue.b_2.a(f, (Long) g);
    }

    @Override
    public final Object a(Context context, String name, Object defValue) {
        Long defaultValue = (Long) defValue;
        String string;

        // A stored "9000000000" returns that long. A missing key, or text that Long.parseLong
        // rejects, returns defValue unchanged.
        string = context.getSharedPreferences("gservices-direboot-cache", Context.MODE_PRIVATE).getString(name, null);
        if (string != null) {
            try {
                defaultValue = Long.parseLong(string);
            } catch (NumberFormatException ignored) {
            }
        }
        return defaultValue;
    }

    public LongGservicesFlag(String key, Long defaultValue) {
        super(key, defaultValue);
    }
}
