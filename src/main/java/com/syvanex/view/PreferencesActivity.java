package com.syvanex.view;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

/**
 * The application menu, opened by App.openPreferences. The extras tell what this device supports:
 * "ac3_passthrough_supported" (boolean) and "record_supported" (an AppFlags record status, 0 when
 * supported). App applies the changes in onRestart.
 */
public class PreferencesActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        if (!getIntent().getBooleanExtra("ac3_passthrough_supported", false)) {
            showOff(getString(R.string.preferences_audio_use_ac3_key));
        }
        if (getIntent().getIntExtra("record_supported", -4) != 0) {
            showOff(getString(R.string.preferences_record_enable_key));
        }
        // As the page's own "Early access to new features" setting, it switches the UI version.
        findPreference(getString(R.string.preferences_category_access_early_features_key)).setOnPreferenceChangeListener((preference, value) -> {
            ((ListPreference) findPreference(getString(R.string.preferences_ui_url_key))).setValue((Boolean) value ? "uibeta" : "ui");
            return true;
        });
    }

    /**
     * An unsupported entry is shown off and disabled; the stored choice is left as it is.
     */
    private void showOff(String key) {
        CheckBoxPreference preference = (CheckBoxPreference) findPreference(key);
        preference.setPersistent(false);
        preference.setChecked(false);
        preference.setEnabled(false);
    }
}
