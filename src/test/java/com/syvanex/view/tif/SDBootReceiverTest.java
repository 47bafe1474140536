/*
 * Sends boot-time broadcasts and inspects the job scheduler: with no input id in the
 * preference_epg_sync preferences nothing is scheduled, and once one is stored a single persisted,
 * periodic SyncJobService job carries that id, also with SDK_INT forced to Lollipop.
 */
package com.syvanex.view.tif;

import static com.syvanex.view.tif.TifTests.INPUT;
import static com.syvanex.view.tif.TifTests.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** On boot the guide sync is scheduled once channels have been published for an input. */
@RunWith(RobolectricTestRunner.class)
public class SDBootReceiverTest {

    /**
     * Idling the main looper lets the receiver handle the broadcast before pending jobs are read;
     * the list covers all pending jobs, not just new ones.
     */
    private static List<JobInfo> bootAndListJobs(String action) {
        context().sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        return context().getSystemService(JobScheduler.class).getAllPendingJobs();
    }

    @Test
    public void bootSchedulesTheSyncOnlyWhenAnInputIdIsStored() {
        assertTrue(bootAndListJobs(Intent.ACTION_BOOT_COMPLETED).isEmpty());

        context().getSharedPreferences("preference_epg_sync", Context.MODE_PRIVATE).edit()
                .putString("bundle_key_input_id", INPUT).commit();
        // A package-replaced broadcast schedules the sync as well as boot completion does.
        List<JobInfo> jobs = bootAndListJobs(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertEquals(1, jobs.size());
        JobInfo job = jobs.get(0);
        assertEquals(INPUT, job.getExtras().getString("bundle_key_input_id"));
        assertEquals(SyncJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPersisted() && job.isPeriodic());

        // API 21 has the job scheduler too
        context().getSystemService(JobScheduler.class).cancelAll();
        // The static SDK_INT is rewritten by reflection, and the finally restores it so later
        // tests see the real level.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP);
        try {
            // cancelAll has just emptied the scheduler, so exactly one job proves this broadcast
            // scheduled again.
            assertEquals(1, bootAndListJobs(Intent.ACTION_BOOT_COMPLETED).size());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
