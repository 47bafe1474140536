package com.syvanex.view;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

import com.syvanex.view.tif.SyncJobService;

/**
 * Schedules the guide sync of a TV input.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class ChannelInputs {

    /**
     * SyncJobService announces the end of this job (id 1) with a sync-finished broadcast.
     */
    public static final int SYNC_JOB_ID = 1;
    public static final long SYNC_PERIOD_MS = 12 * 60 * 60 * 1000L;

    /**
     * A persisted job repeating every 12 hours while a network is up. SyncJobService reads the
     * input id from the extras and, without "bundle_key_current_program_only", syncs 14 days.
     */
    public static void scheduleSync(Context context, String inputId) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("bundle_key_input_id", inputId);

        JobInfo job = new JobInfo.Builder(SYNC_JOB_ID, new ComponentName(context, SyncJobService.class))
                .setExtras(extras)
                .setPeriodic(SYNC_PERIOD_MS)
                .setPersisted(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();

        JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            jobScheduler.schedule(job);
            SDAVSource.native_debug_msg("TIF", "guide sync scheduled for " + inputId);
        }
    }
}
