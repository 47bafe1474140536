/*
 * Publishes a local tuner device's lineup into the TV provider and reads the channel rows back:
 * through the setup activity, which inserts rows, updates and deletes them on a repeat run and
 * schedules the guide sync; through App, which publishes only on Fire TV and only while no input
 * id is stored; and directly through ChannelPublishTask to check how modulation strings map to
 * channel types. Each test starts with a three-channel device published on loopback, and tearDown
 * closes and unpublishes it.
 */
package com.syvanex.view.tif;

import static com.syvanex.view.tif.TifTests.INPUT;
import static com.syvanex.view.tif.TifTests.context;
import static com.syvanex.view.tif.TifTests.rows;
import static com.syvanex.view.tif.TifTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.os.AsyncTask;

import com.syvanex.stub.TunerDevice;
import com.syvanex.stub.TvInputManagerService;
import com.syvanex.stub.TvProvider;
import com.syvanex.view.App;
import com.syvanex.view.ChannelInputs;
import com.syvanex.view.ChannelPublishCallback;
import com.syvanex.view.ChannelPublishTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Channel publishing: the setup activity, App on Fire TV, and the task's rules. */
@RunWith(RobolectricTestRunner.class)
public class SDTvInputSetupActivityTest {
    /**
     * Columns read back per row; _id is kept so the repeat-run test can compare ids, and strip
     * removes it where only content matters.
     */
    private static final String[] COLUMNS = {"display_number", "display_name", "type", "video_format", "_id"};
    private TunerDevice device;

    @Before
    public void setUp() throws IOException {
        System.setProperty("syvanex.ssdp.group", "127.0.0.1");
        TvProvider.register();
        // Each channel is number, name, modulation and a flag; per the expected rows, 8vsb gives
        // TYPE_ATSC_T, qam256 TYPE_ATSC_C, t8qam64 TYPE_DVB_T, and the flag true gives
        // VIDEO_FORMAT_720P while false gives VIDEO_FORMAT_480I.
        device = new TunerDevice(0x1040A0B0, "auth-a").channel("2.1", "Alpha", "8vsb", true)
                .channel("5", "Bravo", "qam256", false).channel("7", "Charlie", "t8qam64", true).start();
        TunerDevice.publish(device);
    }

    @After
    public void tearDown() {
        device.close();
        TunerDevice.publish();
        TvInputManagerService.unregister();
    }

    private static List<String> channels() {
        // Going by the assertions, rows yields one string per row, ordered by display_number, as
        // name=value pairs in the order of the given columns.
        return rows(TvContract.buildChannelsUriForInput(INPUT), "display_number", COLUMNS);
    }

    private static void runSetup() throws InterruptedException {
        Intent intent = new Intent(context(), SDTvInputSetupActivity.class).putExtra(TvInputInfo.EXTRA_INPUT_ID, INPUT);
        SDTvInputSetupActivity activity = Robolectric.buildActivity(SDTvInputSetupActivity.class, intent).setup().get();
        // The activity finishes itself once publishing is done, so waitFor polls isFinishing.
        waitFor(activity::isFinishing);
    }

    private static void publish() throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        // execute runs the task asynchronously; the callback sets the flag that waitFor polls.
        new ChannelPublishTask(context(), INPUT, new ChannelPublishCallback() {
            @Override
            public void onPublishComplete() {
                done.set(true);
            }
        }).execute();
        waitFor(done::get);
    }

    @Test
    public void setupPublishesTheLineupThenUpdatesAndDeletesOnTheNextRun() throws Exception {
        runSetup();
        List<String> first = channels();
        assertEquals(3, first.size());
        assertEquals("display_number=2.1, display_name=Alpha, type=TYPE_ATSC_T, video_format=VIDEO_FORMAT_720P", strip(first.get(0)));
        assertEquals("display_number=5, display_name=Bravo, type=TYPE_ATSC_C, video_format=VIDEO_FORMAT_480I", strip(first.get(1)));
        assertEquals("display_number=7, display_name=Charlie, type=TYPE_DVB_T, video_format=VIDEO_FORMAT_720P", strip(first.get(2)));
        assertEquals(INPUT, context().getSharedPreferences("preference_epg_sync", Context.MODE_PRIVATE)
                .getString("bundle_key_input_id", null));
        List<JobInfo> jobs = context().getSystemService(JobScheduler.class).getAllPendingJobs();
        // Setup also stores the input id and schedules exactly one sync job carrying it.
        assertEquals(1, jobs.size());
        assertEquals(INPUT, jobs.get(0).getExtras().getString("bundle_key_input_id"));
        assertEquals(SyncJobService.class.getName(), jobs.get(0).getService().getClassName());

        device.removeChannel("5").channel("7", "Charlie Two", "t8qam64", true);
        // The expected list reuses the first run's full rows, ids included, so equality shows 2.1
        // and 7 were updated in place and 5 was deleted.
        runSetup();
        // the kept rows keep their ids
        assertEquals(List.of(first.get(0), first.get(2).replace("Charlie", "Charlie Two")), channels());
    }

    /** Launches App and waits until any publish task it started has run. */
    private static void launchApp() throws InterruptedException {
        Robolectric.buildActivity(App.class).setup();
        CountDownLatch idle = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task after another, so this latch task runs only after any
        // publish task App queued earlier.
        AsyncTask.SERIAL_EXECUTOR.execute(idle::countDown);
        assertTrue(idle.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void appOnFireTvPublishesTheLineupToItsOwnInputOnce() throws Exception {
        TvInputManagerService.register();
        // Re-adding 2.1 with extra fields; the expected row shows transport_stream_id=23,
        // service_id=3 and affiliation ABC, but original_network_id stays null for this ATSC
        // channel.
        device.channel("2.1", "Alpha", "8vsb", true, 4097, 23, 3, "ABC");
        String[] columns = {"display_number", "type", "original_network_id", "transport_stream_id", "service_id",
                "network_affiliation"};
        launchApp();
        // Without the Fire TV feature App publishes nothing.
        assertEquals(List.of(), channels());

        shadowOf(context().getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        launchApp();
        // Only the DVB-T channel gets zeros for the three ids; the cable ATSC channel with no
        // extra fields gets nulls.
        assertEquals(List.of("display_number=2.1, type=TYPE_ATSC_T, original_network_id=null, transport_stream_id=23,"
                        + " service_id=3, network_affiliation=ABC",
                "display_number=5, type=TYPE_ATSC_C, original_network_id=null, transport_stream_id=null,"
                        + " service_id=null, network_affiliation=null",
                "display_number=7, type=TYPE_DVB_T, original_network_id=0, transport_stream_id=0,"
                        + " service_id=0, network_affiliation=null"),
                rows(TvContract.buildChannelsUriForInput(INPUT), "display_number", columns));
        assertEquals(INPUT, context().getSharedPreferences("preference_epg_sync", Context.MODE_PRIVATE)
                .getString("bundle_key_input_id", null));
        assertEquals(SyncJobService.class.getName(),
                context().getSystemService(JobScheduler.class).getPendingJob(ChannelInputs.SYNC_JOB_ID).getService().getClassName());

        // with the input id stored, a new lineup is not published
        device.removeChannel("5");
        // Channel 5 was removed, yet three rows remain, because the stored input id keeps App from
        // publishing again.
        launchApp();
        assertEquals(3, channels().size());
    }

    @Test
    public void modulationGivesTheChannelType() throws Exception {
        // Leaves exactly four channels, one per modulation string checked below.
        device.removeChannel("2.1").removeChannel("5").removeChannel("7").channel("1", "A", "a8qam256", false)
                .channel("2", "B", "tt8qam64", true).channel("3", "C", "qam64", false).channel("4", "D", "isdb", false);
        publish();
        // a8qam256 gives DVB-C, tt8qam64 DVB-T2, and both qam64 and isdb give ATSC-C.
        assertEquals(List.of("display_number=1, type=TYPE_DVB_C", "display_number=2, type=TYPE_DVB_T2",
                "display_number=3, type=TYPE_ATSC_C", "display_number=4, type=TYPE_ATSC_C"),
                rows(TvContract.buildChannelsUriForInput(INPUT), "display_number", "display_number", "type"));
    }

    private static String strip(String row) {
        // Drops a trailing _id column so rows compare without their generated ids.
        return row.replaceAll(", _id=\\d+$", "");
    }
}
