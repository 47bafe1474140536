/*
 * Opens PreferencesActivity with extras that say whether AC3 passthrough and recording are
 * supported, then checks the checkbox entries against the default shared preferences. Unsupported
 * entries are disabled and shown unchecked, while their stored value is kept. Toggling the
 * early-access entry writes both its own key and the UI URL key, and the entry carrying an intent
 * resolves to RecordStatus.
 */
package com.syvanex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;

import com.syvanex.hdhomerun_record.RecordStatus;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The preferences screen as App.openPreferences opens it. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads the same default preferences the screen writes to, so the test can preset values and
     * inspect what gets stored.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private PreferencesActivity open(boolean ac3, int record) {
        Intent intent = new Intent(app, PreferencesActivity.class)
                .putExtra("ac3_passthrough_supported", ac3).putExtra("record_supported", record);
        // setup takes the activity through create, start and resume, so the preference screen is
        // built before it is returned.
        return Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
    }

    private static CheckBoxPreference box(PreferencesActivity screen, int key) {
        // Looks up a preference by the string resource holding its key and casts it, since the
        // entries used here are checkboxes.
        return (CheckBoxPreference) screen.findPreference(screen.getString(key));
    }

    @Test
    public void unsupportedEntriesAreOffAndDisabledAndStoredChoicesKept() {
        prefs.edit().putBoolean(app.getString(R.string.preferences_audio_use_ac3_key), true).commit();
        PreferencesActivity screen = open(false, 0);
        CheckBoxPreference ac3 = box(screen, R.string.preferences_audio_use_ac3_key);
        assertFalse(ac3.isEnabled());
        assertFalse(ac3.isChecked());
        assertTrue(prefs.getBoolean(app.getString(R.string.preferences_audio_use_ac3_key), false));
        // With record passed as 0, recording stays enabled; with -4, as below, it is disabled.
        assertTrue(box(screen, R.string.preferences_record_enable_key).isEnabled());

        screen = open(true, -4);
        // With AC3 now supported, the stored true value that was kept shows as checked.
        assertTrue(box(screen, R.string.preferences_audio_use_ac3_key).isChecked());
        assertFalse(box(screen, R.string.preferences_record_enable_key).isEnabled());
    }

    @Test
    public void earlyAccessSwitchesTheUiVersionAndStatusEntryOpensRecordStatus() throws Exception {
        PreferencesActivity screen = open(true, 0);
        // onClick is protected on Preference, so reflection is used to perform the toggle a tap
        // would.
        Method click = TwoStatePreference.class.getDeclaredMethod("onClick");
        click.setAccessible(true);
        click.invoke(box(screen, R.string.preferences_category_access_early_features_key));
        assertTrue(prefs.getBoolean(app.getString(R.string.preferences_category_access_early_features_key), false));
        assertEquals("uibeta", prefs.getString(app.getString(R.string.preferences_ui_url_key), null));
        click.invoke(box(screen, R.string.preferences_category_access_early_features_key));
        assertEquals("ui", prefs.getString(app.getString(R.string.preferences_ui_url_key), null));

        Intent status = null;
        // Scans the top-level entries and keeps the last one that has an intent.
        for (int i = 0; i < screen.getPreferenceScreen().getPreferenceCount(); i++) {
            Preference entry = screen.getPreferenceScreen().getPreference(i);
            if (entry.getIntent() != null) {
                status = entry.getIntent();
            }
        }
        assertNotNull(status);
        // Resolving through the package manager checks that the intent reaches an activity
        // declared for the app, not only that a class name matches.
        assertEquals(RecordStatus.class.getName(),
                app.getPackageManager().resolveActivity(status, 0).activityInfo.name);
    }
}
