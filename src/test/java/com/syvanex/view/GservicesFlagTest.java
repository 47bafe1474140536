/*
 * Writes string values into the direct-boot cache preferences and checks that long and integer
 * flags parse them. Each flag falls back to its default of 5 on text that is not a number, on a
 * value too large for its type, and on a missing key.
 */
package com.syvanex.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GservicesFlagTest {

    @Test
    public void directBootCacheValueIsParsedOrFallsBackToTheDefault() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences cache = context.getSharedPreferences("gservices-direboot-cache", 0);
        LongGservicesFlag longFlag = new LongGservicesFlag("k", 5L);
        IntegerGservicesFlag intFlag = new IntegerGservicesFlag("k", 5);

        cache.edit().putString("k", "42").commit();
        assertEquals(42L, longFlag.getFromDirectBootCache(context));
        assertEquals(42, intFlag.getFromDirectBootCache(context));

        cache.edit().putString("k", "4x").commit();
        assertEquals(5L, longFlag.getFromDirectBootCache(context));

        // 2147483648 is one more than Integer.MAX_VALUE, so the integer flag cannot hold it and
        // returns its default.
        cache.edit().putString("k", "2147483648").commit();
        assertEquals(5, intFlag.getFromDirectBootCache(context));

        cache.edit().remove("k").commit();
        assertEquals(5, intFlag.getFromDirectBootCache(context));
    }
}
