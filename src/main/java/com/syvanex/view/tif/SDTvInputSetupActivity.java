/*
 * Runs the setup screen for a TV input: it reads the input id from the launching intent, starts a
 * ChannelPublishTask with this activity as its callback, shows the task's progress on a progress
 * bar, and finishes when publishing completes. Without an input id the activity finishes at once.
 */
package com.syvanex.view.tif;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.media.tv.TvInputInfo;
import android.os.Build;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.syvanex.view.ChannelPublishCallback;
import com.syvanex.view.ChannelPublishTask;
import com.syvanex.view.R;

import java.util.regex.Pattern;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SDTvInputSetupActivity extends Activity implements ChannelPublishCallback {

    /**
     * Each pattern matches a whole string. For example, "t7qam256" matches DVBT_PATTERN but not
     * DVBT2_PATTERN, and "tt7qam256" matches only DVBT2_PATTERN.
     */
    private static final Pattern ATSC_C_PATTERN = Pattern.compile("^(qam256|qam64)$");
    private static final Pattern DVBT_PATTERN = Pattern.compile("^t[678]qam.*$");
    private static final Pattern DVBT2_PATTERN = Pattern.compile("^tt[678]qam.*$");
    private static final Pattern DVBC_PATTERN = Pattern.compile("^a[678]qam.*$");
    private static final Pattern ATSC_VSB_PATTERN = Pattern.compile("^8vsb$");

    public Activity activity;
    public String inputId;
    public ProgressBar progressBar;
    public ChannelPublishTask setupTask;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;

        Intent intent = getIntent();
        inputId = intent.getStringExtra(TvInputInfo.EXTRA_INPUT_ID);
        if (inputId == null) {
            finish();
            return;
        }

        setContentView(R.layout.setup_progress);
        progressBar = findViewById(R.id.progressBar);

        // The task reports back through onProgress and onPublishComplete.
        setupTask = new ChannelPublishTask(this.activity, inputId, this);
        setupTask.execute();
    }

    @Override
    public void onProgress(Integer value) {
        // Progress arriving after the activity has begun finishing is dropped. The first update
        // switches the bar from indeterminate to determinate on the UI thread.
        if (activity.isFinishing()) {
            return;
        }

        runOnUiThread(() -> {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(value);
        });
    }

    @Override
    public void onPublishComplete() {
        activity.finish();
    }

}
