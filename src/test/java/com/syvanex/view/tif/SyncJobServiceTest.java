/*
 * Checks the guide sync against a fake tuner device and a content provider registered for the
 * test. The fake device serves a three-program guide for channel 5. Each sync test stores programs
 * for that channel and runs the job through onStartJob. It then waits, by idling the main looper,
 * until Robolectric's shadow reports that the job finished. Finally it reads the rows back sorted
 * by start time and compares them as "column=value" strings. setUp must start and publish the
 * device and set the guide URL property before any sync; tearDown undoes all three.
 */
package com.syvanex.view.tif;

import static com.syvanex.view.tif.TifTests.INPUT;
import static com.syvanex.view.tif.TifTests.channel;
import static com.syvanex.view.tif.TifTests.insert;
import static com.syvanex.view.tif.TifTests.rows;
import static com.syvanex.view.tif.TifTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.content.ContentUris;
import android.content.Intent;
import android.database.MatrixCursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.PersistableBundle;
import android.util.JsonReader;

import com.syvanex.stub.TunerDevice;
import com.syvanex.stub.TvProvider;
import com.syvanex.view.ProgramEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

/** The guide sync: merging downloaded programs into the stored ones. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobServiceTest {
    /**
     * _id comes first and the order matches row(), so the strings that rows() builds compare equal
     * to the ones store() returns.
     */
    private static final String[] COLUMNS = {"_id", "title", "start_time_utc_millis", "end_time_utc_millis"};
    /**
     * Start time in seconds, ten minutes before now, so the first downloaded program is already
     * under way when a test runs.
     */
    private final long t0 = System.currentTimeMillis() / 1000 - 600;
    private TvProvider provider;
    private TunerDevice device;
    private Uri channel;

    @Before
    public void setUp() throws IOException {
        System.setProperty("syvanex.ssdp.group", "127.0.0.1");
        provider = TvProvider.register();
        channel = channel("5");
        // The downloaded guide: News t0 to t0+3600 s, Show t0+3600 to t0+9000 s, Movie t0+9000 to
        // t0+14400 s.
        device = new TunerDevice(0x1040A0B2, "auth-c").channel("5", "Bravo", "qam256", false)
                .program("5", t0, t0 + 3600, "News").program("5", t0 + 3600, t0 + 9000, "Show")
                .program("5", t0 + 9000, t0 + 14400, "Movie").start();
        TunerDevice.publish(device);
        // baseUrl is taken only after start(), so the guide URL points at the running fake
        // device's /api/guide.
        System.setProperty("syvanex.guide.url", device.baseUrl() + "/api/guide");
    }

    @After
    public void tearDown() {
        // Closes the device, publishes an empty device list and clears the guide URL, so no test
        // inherits another's device.
        device.close();
        TunerDevice.publish();
        System.clearProperty("syvanex.guide.url");
    }

    /**
     * Times are written in milliseconds (seconds × 1000) as text. The expected row takes its _id
     * from the inserted URI's last path segment, for example "_id=3, title=News,
     * start_time_utc_millis=<t0*1000>, …".
     */
    private String store(long start, long end, String title) {
        Uri uri = insert(TvContract.Programs.CONTENT_URI, "channel_id", ContentUris.parseId(channel), "title", title,
                "start_time_utc_millis", start * 1000, "end_time_utc_millis", end * 1000);
        return row(uri.getLastPathSegment(), title, start, end);
    }

    /**
     * Builds the same "column=value" string that TifTests.rows produces for COLUMNS, with seconds
     * turned into milliseconds.
     */
    private static String row(String id, String title, long start, long end) {
        return "_id=" + id + ", title=" + title + ", start_time_utc_millis=" + start * 1000 + ", end_time_utc_millis=" + end * 1000;
    }

    private SyncJobService sync() throws InterruptedException {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("bundle_key_input_id", INPUT);
        // The job id is 1, and the extras carry the input id under the key that the sync status
        // broadcast also uses.
        JobParameters params = new JobParameters(null, null, 1, extras, null, null, 0, false, false, false, null, null, null);
        SyncJobService service = Robolectric.buildService(SyncJobService.class).create().get();
        service.onStartJob(params);
        // Bounded at 20 s by waitFor; the shadow's flag turns true only after the service calls
        // jobFinished.
        waitFor(() -> shadowOf(service).getIsJobFinished());
        return service;
    }

    private List<String> programs() {
        return rows(TvContract.buildProgramsUriForChannel(channel), "start_time_utc_millis", COLUMNS);
    }

    /**
     * Stored programs: Earlier ends before the guide starts, News matches the guide exactly, Show
     * ends at t0+7200 instead of t0+9000, and Old (t0+7200 to t0+10800) matches nothing
     * downloaded.
     */
    @Test
    public void syncLeavesUpdatesDeletesAndInsertsPrograms() throws Exception {
        String earlier = store(t0 - 3600, t0, "Earlier");
        String news = store(t0, t0 + 3600, "News");
        String show = store(t0 + 3600, t0 + 7200, "Show");
        store(t0 + 7200, t0 + 10800, "Old");

        sync();

        List<String> rows = programs();
        // Four rows remain: Old is gone and Movie has been added.
        assertEquals(4, rows.size());
        // Earlier and News come back unchanged. Show keeps its _id and only its end moves from
        // t0+7200 to t0+9000.
        assertEquals(List.of(earlier, news, show.replace("end_time_utc_millis=" + (t0 + 7200) * 1000,
                "end_time_utc_millis=" + (t0 + 9000) * 1000)), rows.subList(0, 3));
        // Movie is a new row whose _id can't be known beforehand, so only the text after the id is
        // checked.
        assertTrue(rows.get(3), rows.get(3).endsWith(", title=Movie, start_time_utc_millis=" + (t0 + 9000) * 1000
                + ", end_time_utc_millis=" + (t0 + 14400) * 1000));
        assertTrue(provider.logoFile(ContentUris.parseId(channel)).length() > 0);
        // The first broadcast must be the sync status change for this input.
        Intent finished = shadowOf(TifTests.context()).getBroadcastIntents().get(0);
        assertEquals("action_sync_status_changed", finished.getAction());
        assertEquals(INPUT, finished.getStringExtra("bundle_key_input_id"));
    }

    @Test
    public void storedProgramsAreMergedInStartTimeOrderWhateverTheirRowOrder() throws Exception {
        // Inserted in reverse start order, so a merge that followed row order would pair the wrong
        // programs.
        store(t0 + 3600, t0 + 9000, "Show");
        store(t0, t0 + 3600, "News");
        List<String> stored = programs();

        sync();

        List<String> rows = programs();
        // Both stored rows survive with their ids and values, and exactly one downloaded program
        // (Movie) is added.
        assertEquals(stored, rows.subList(0, 2));
        assertEquals(3, rows.size());
    }

    private static ProgramEntry downloaded(String json) throws IOException {
        return new ProgramEntry(new JsonReader(new StringReader(json)));
    }

    private static ProgramEntry stored(String genres) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"title", "start_time_utc_millis", "end_time_utc_millis", "canonical_genre"});
        // 1000_000 ms equals the JSON's StartTime of 1000 s, and 2000_000 ms its EndTime of 2000
        // s.
        cursor.addRow(new Object[] {"News", 1000_000L, 2000_000L, genres});
        // fromCursor reads the current row, so the cursor must first be moved onto it.
        cursor.moveToFirst();
        return ProgramEntry.fromCursor(cursor);
    }

    @Test
    public void aStoredProgramEqualsItsDownloadUnlessTheGenresChanged() throws Exception {
        // The download carries an EpisodeNumber that the stored cursor lacks, yet the two compare
        // equal; its Filter "News" lines up with the stored genre "NEWS".
        ProgramEntry news = downloaded("{\"StartTime\":1000,\"EndTime\":2000,\"Title\":\"News\",\"EpisodeNumber\":\"S01E02\",\"Filter\":[\"News\"]}");
        assertEquals(stored("NEWS"), news);
        assertEquals(stored("NEWS").hashCode(), news.hashCode());
        // Only the genre differs here ("SPORTS" against "News"), and that alone makes the entries
        // unequal.
        assertNotEquals(stored("SPORTS"), news);
    }
}
