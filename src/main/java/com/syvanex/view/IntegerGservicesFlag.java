/*
 * A GservicesValue for Integer flags. One lookup goes through GservicesValue.b_2 with the f and g
 * fields. The other reads a cached string from private shared preferences and falls back to the
 * given default.
 */
package com.syvanex.view;

import android.content.Context;

import com.google.android.gms.common.config.GservicesValue;

public final class IntegerGservicesFlag extends GservicesValue {

    @Override
    public final Object a(String key) {
        // The key argument is not consulted; the lookup passes f and g, with g cast to Integer.
        return GservicesValue.b_2.a(f, (Integer) g);
    }

    @Override
    public final Object a(Context context, String name, Object defValue) {
        Integer defaultValue = (Integer) defValue;
        String string;

        // A stored "42" returns 42. A missing key, or text such as "abc" that is not a valid int,
        // returns defValue unchanged.
        string = context.getSharedPreferences("gservices-direboot-cache", Context.MODE_PRIVATE).getString(name, null);
        if (string != null) {
            try {
                defaultValue = Integer.parseInt(string);
            } catch (NumberFormatException ignored) {
            }
        }
        return defaultValue;
    }

    public IntegerGservicesFlag(String key, Integer defaultValue) {
        super(key, defaultValue);
    }
}
