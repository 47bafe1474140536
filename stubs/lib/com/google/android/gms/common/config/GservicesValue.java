// Stand-in for Google Play services' com.google.android.gms.common.config.GservicesValue: a flag
// with a key (f) and a default (g), read from the Gservices table (b_2) or from the direct-boot
// cache a subclass reads.
package com.google.android.gms.common.config;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class GservicesValue<T> {
    protected final String f;
    protected final T g;

    protected GservicesValue(String key, T defaultValue) {
        this.f = key;
        this.g = defaultValue;
    }

    protected abstract T a(String key);

    protected abstract T a(Context context, String key, T defaultValue);

    public final T get() {
        return a(f);
    }

    public final T getFromDirectBootCache(Context context) {
        return a(context, f, g);
    }

    /** The Gservices key/value table; a missing or unparsable value gives the default. */
    public static final class b_2 {
        public static final Map<String, String> values = new ConcurrentHashMap<>();

        public static Integer a(String key, Integer defaultValue) {
            try {
                String value = values.get(key);
                return value == null ? defaultValue : Integer.valueOf(value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        public static Long a(String key, Long defaultValue) {
            try {
                String value = values.get(key);
                return value == null ? defaultValue : Long.valueOf(value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
    }
}
