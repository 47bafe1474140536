package com.syvanex.view.tif;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.syvanex.view.ChannelInputs;

import java.util.List;

/**
 * Broadcast receiver for boot-completed and package-replaced events. It either schedules an EPG
 * sync or re-schedules persisted jobs.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SDBootReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {

        // Returns below API 21, where there is no JobScheduler.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) &&
                !Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            return;
        }

        JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null) {
            return;
        }

        List<JobInfo> jobInfos = jobScheduler.getAllPendingJobs();
        // When nothing is pending, a sync is scheduled only if an input id was stored under
        // "bundle_key_input_id".
        if (jobInfos.isEmpty()) {
            // No jobs pending.

            // Without a stored input id there is nothing to schedule.
            String inputId = context.getSharedPreferences("preference_epg_sync", Context.MODE_PRIVATE)
                    .getString("bundle_key_input_id", null);
            if (inputId == null) {
                return;
            }

            ChannelInputs.scheduleSync(context, inputId);
            return;
        }

        // Together with the first version check, this block runs only on API 21 and 22.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Re-schedule persisted jobs on API 22 and below.
            for (JobInfo jobInfo : jobInfos) {
                if (jobInfo.isPersisted()) {
                    jobScheduler.schedule(jobInfo);
                }
            }
        }
    }
}
