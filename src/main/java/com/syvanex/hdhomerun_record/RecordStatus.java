/*
 * Shows a status page built from two preference values: the record-enable switch and the status
 * code that RecordService writes. The code is mapped to a message, wrapped in an HTML body with a
 * heading and rendered into a text view. Both values are read only in onCreate, so the page does
 * not change while it stays open.
 */
package com.syvanex.hdhomerun_record;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

import com.syvanex.view.R;

/* Status display for record engine. */
public class RecordStatus extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_record_status);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A missing key counts as disabled.
        boolean recordEnabled = prefs.getBoolean(getString(R.string.preferences_record_enable_key), false);

        String recordEnabledHtml = recordEnabled
                ? "Record engine: ENABLED<br>"
                : "Record engine: DISABLED<br>";

        SharedPreferences statusPrefs = getSharedPreferences(getString(R.string.preferences_record), Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        // Defaults to 0, shown as Not running, when the service has never written a status.
        int statusCode = statusPrefs.getInt(getString(R.string.preferences_record_status_code_key), 0);

        /* Convert status code to HTML for display to the user. */
        StringBuilder builder = new StringBuilder();
        builder.append(recordEnabledHtml);
        builder.append("Condition: ");

        // Codes above -100 are the service's own. Lower ones are engine results offset by -100.
        if (statusCode > -100) {
            switch (statusCode)
            {
                case 0:
                    builder.append("Not running");
                    break;
                case 1:
                    builder.append("Running");
                    break;
                case -2:
                    builder.append("No suitable record storage found.<br>Requires at least 500GB exFAT or NTFS drive.<br>Note: MS-DOS FAT drives are not supported.");
                    break;
                case -3:
                    builder.append("Unsupported operating system.<br>NOTE: Record engine requires Lollipop (5.0) or later.");
                    break;
                case -4:
                    builder.append("Unsupported device. Record engine unavailable.");
                    break;
                default:
                    builder.append("Unknown (contact Examplecorp): ").append(statusCode);
                    break;
            }
        } else {
            // Undoes the offset; for example, a stored -103 is shown as -3.
            statusCode += 100;
            builder.append("Record engine failed to start (contact Examplecorp): ").append(statusCode);
        }

        /* package HTML in body tags */
        builder.insert(0, "<html><body><h1>Use this device for making recordings</h1>");
        builder.append("</body></html>");

        // Render the HTML string into the text view.
        TextView textView = findViewById(R.id.record_status_text_view);
        Spanned spanned;
        // The two-argument form exists from Android N. The legacy parsing mode matches the
        // one-argument form.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(builder.toString());
        }else{
            spanned = Html.fromHtml(builder.toString(), Html.FROM_HTML_MODE_LEGACY);
        }
        textView.setText(spanned);
    }
}
