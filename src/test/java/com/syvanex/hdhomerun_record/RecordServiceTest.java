/*
 * Robolectric tests driving RecordService through start, storage changes, stop and engine failure.
 * They observe it through the stored status code, the arguments ShadowSDNativeService holds for
 * the running engine, the wake lock, and the RecordStatus screen. Volumes come from ShadowVolumes,
 * sized in decimal gigabytes. setUp clears the volumes and resets the native stub so no test
 * inherits another's state. start() returns only after the service's record thread has finished
 * its start attempt.
 */
package com.syvanex.hdhomerun_record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.syvanex.stub.ShadowSDNativeService;
import com.syvanex.view.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVolumes.class)
public class RecordServiceTest {
    /**
     * Decimal gigabyte; in these tests 64 GB is refused as too small and 500 GB is accepted.
     */
    static final long GB = 1_000_000_000L;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowVolumes.volumes.clear();
        ShadowSDNativeService.reset();
    }

    /** Starts the service as App.startRecordService does with diagnostics off, and waits for its start. */
    private RecordService start() throws InterruptedException {
        Intent intent = new Intent(app, RecordService.class).putExtra("debug_timeout_ms", -1L);
        RecordService service = Robolectric.buildService(RecordService.class, intent).create().startCommand(0, 1).get();
        // Waits at most 10 seconds, then asserts the thread ended, so a hung start fails the test
        // instead of racing the assertions.
        service.recordThread.join(10_000);
        assertFalse(service.recordThread.isAlive());
        return service;
    }

    private int status() {
        // 99 is the default when no code is stored, so a status never written cannot match an
        // expected code.
        return app.getSharedPreferences(app.getString(R.string.preferences_record), Context.MODE_MULTI_PROCESS)
                .getInt(app.getString(R.string.preferences_record_status_code_key), 99);
    }

    private String statusScreen() {
        // A new activity per call, so the screen shows the status as stored at that moment.
        RecordStatus activity = Robolectric.buildActivity(RecordStatus.class).setup().get();
        return ((TextView) activity.findViewById(R.id.record_status_text_view)).getText().toString();
    }

    /** The record folder the finder made on a volume (its only entry). */
    private static String recordFolder(File volume) {
        // The volume must hold exactly one entry, the folder the finder made.
        File[] made = volume.listFiles();
        assertEquals(1, made.length);
        assertTrue(made[0].isDirectory());
        return made[0].getPath();
    }

    @Test
    public void smallDiskGivesNoStorageStatus() throws Exception {
        ShadowVolumes.add(tmp.newFolder("card"), 64 * GB);
        start();
        // -2 is the no-storage code, and the engine was never launched.
        assertEquals(-2, status());
        assertNull(ShadowSDNativeService.runningArgs());
        assertTrue(statusScreen().contains("Condition: No suitable record storage found."));
    }

    @Test
    public void bigVolumeStartsEngine() throws Exception {
        // The enable preference is set so the screen can be checked for ENABLED.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.preferences_record_enable_key), true).commit();
        File volume = ShadowVolumes.add(tmp.newFolder("usb"), 500 * GB);
        RecordService service = start();

        String guid = PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.preferences_dvr_guid_key), null);
        assertNotNull(guid);
        // The expected arguments are the record/start command, the port, the storage id from the
        // guid preference the service stored, and the single record folder.
        assertArrayEquals(new String[]{"record", "start", "Port=53123", "StorageID=" + guid,
                "RecordPath=" + recordFolder(volume)}, ShadowSDNativeService.runningArgs());
        assertEquals(1, status());
        assertTrue(service.wakeLock.isHeld());
        // Foreground notification id the service is expected to use.
        assertEquals(1337, shadowOf(service).getLastForegroundNotificationId());
        String screen = statusScreen();
        assertTrue(screen, screen.contains("Record engine: ENABLED"));
        assertTrue(screen, screen.contains("Condition: Running"));
    }

    @Test
    public void storageBroadcastRestartsWithBothPaths() throws Exception {
        File first = ShadowVolumes.add(tmp.newFolder("first"), 500 * GB);
        RecordService service = start();
        // The first lock is kept to check that the restart releases it.
        PowerManager.WakeLock firstLock = service.wakeLock;

        File second = ShadowVolumes.add(tmp.newFolder("second"), 500 * GB);
        // The broadcast is delivered by idling the main looper, and the storage check then runs
        // off the main thread, so the test must poll.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(second)));
        shadowOf(Looper.getMainLooper()).idle();
        long end = System.currentTimeMillis() + 10_000;
        // Waits for a record path holding two folders joined by ';', then for status 1, both
        // within one 10-second deadline.
        while (ShadowSDNativeService.runningArgs() == null
                || !ShadowSDNativeService.runningArgs()[4].contains(";")) {
            assertTrue("engine not restarted", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // This loop does not fail on timeout; the assertEquals on status below does.
        while (status() != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }

        // The volume that is not the primary one comes first.
        assertEquals("RecordPath=" + recordFolder(second) + ";" + recordFolder(first),
                ShadowSDNativeService.runningArgs()[4]);
        assertEquals(1, status());
        // The restart released the old lock and holds a new one.
        assertFalse(firstLock.isHeld());
        assertTrue(service.wakeLock.isHeld());
    }

    @Test
    public void stopRecordingStopsEngineAndReleasesWakeLock() throws Exception {
        ShadowVolumes.add(tmp.newFolder("usb"), 500 * GB);
        RecordService service = start();
        PowerManager.WakeLock lock = service.wakeLock;
        assertTrue(lock.isHeld());

        service.stopRecording();

        assertNull(ShadowSDNativeService.runningArgs());
        assertEquals(0, status());
        assertFalse(lock.isHeld());
        assertNull(service.wakeLock);
    }

    @Test
    public void storageCheckRestartsOnlyWhenFoldersChange() throws Exception {
        ShadowVolumes.add(tmp.newFolder("usb"), 500 * GB);
        RecordService service = start();
        PowerManager.WakeLock lock = service.wakeLock;

        // Unchanged folders mean no restart: the same lock object is still held.
        service.handleStorageChange();
        assertSame(lock, service.wakeLock);
        assertTrue(lock.isHeld());

        // With no volumes left, the check stops the engine, releases the lock and stores the
        // no-storage code.
        ShadowVolumes.volumes.clear();
        service.handleStorageChange();
        assertNull(ShadowSDNativeService.runningArgs());
        assertFalse(lock.isHeld());
        assertEquals(-2, status());
    }

    @Test
    public void engineFailureStoresItsCodeAndStopsService() throws Exception {
        // An empty storage id is kept as stored, and the engine refuses it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.preferences_dvr_guid_key), "").commit();
        // With the refused storage id, the start ends in an engine error instead of a running
        // engine.
        ShadowVolumes.add(tmp.newFolder("usb"), 500 * GB);
        RecordService service = start();

        // The engine's error code is stored shifted by -100; RecordStatusTest shows -105 displayed
        // as -5.
        assertEquals(ShadowSDNativeService.ERR_ARGS - 100, status());
        assertNull(service.wakeLock);
        // After the failure the service stops itself and holds no wake lock.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
