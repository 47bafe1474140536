/*
 * Checks the text RecordStatus shows for each stored status code. The enable preference is never
 * set, so every screen must read DISABLED. Each case is a code followed by the strings its screen
 * must contain.
 */
package com.syvanex.hdhomerun_record;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.syvanex.view.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordStatusTest {

    @Test
    public void showsConditionOfEachStatusCode() {
        Context app = RuntimeEnvironment.getApplication();
        // 7 and -99 fall to the unknown message with the raw code. -100 and -105 report a failed
        // start with the code plus 100, so -100 shows 0 and -105 shows -5.
        Object[][] cases = {
                {0, "Condition: Not running"},
                {-3, "Condition: Unsupported operating system."},
                {-4, "Condition: Unsupported device."},
                {7, "Condition: Unknown (contact ", "): 7"},
                {-99, "Condition: Unknown (contact ", "): -99"},
                {-100, "Condition: Record engine failed to start (contact ", "): 0"},
                {-105, "Condition: Record engine failed to start (contact ", "): -5"},
        };
        for (Object[] c : cases) {
            app.getSharedPreferences(app.getString(R.string.preferences_record), Context.MODE_MULTI_PROCESS).edit()
                    .putInt(app.getString(R.string.preferences_record_status_code_key), (Integer) c[0]).commit();
            RecordStatus activity = Robolectric.buildActivity(RecordStatus.class).setup().get();
            String text = ((TextView) activity.findViewById(R.id.record_status_text_view)).getText().toString();
            assertTrue(text, text.contains("Record engine: DISABLED"));
            for (int i = 1; i < c.length; i++) {
                // On failure the message names the code and shows the whole screen text.
                assertTrue(c[0] + ": " + text, text.contains((String) c[i]));
            }
        }
    }
}
