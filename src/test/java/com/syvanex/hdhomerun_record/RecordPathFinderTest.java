/*
 * Robolectric tests of RecordPathFinder against volumes supplied by ShadowVolumes, with a mount
 * table in a temp file that ShadowSDNativeService points at. setUp runs the finder once on a probe
 * volume to learn the record folder's name, then clears volumes and mount lines so each test
 * starts empty. Every volume() call appends a line and rewrites the whole table. found() turns the
 * finder's record paths into the names of their volumes, checking that each ends in the learned
 * folder name.
 */
package com.syvanex.hdhomerun_record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.syvanex.stub.ShadowSDNativeService;
import com.syvanex.view.FileInfo;
import com.syvanex.view.RecordPathFinder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVolumes.class)
public class RecordPathFinderTest {
    /**
     * The tests expect a volume of exactly BIG bytes to qualify and one of BIG - 1 ("small") not
     * to.
     */
    static final long BIG = 400_000_000_000L;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Context app;
    private final List<String> mounts = new ArrayList<>();
    private String folderName;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ShadowVolumes.volumes.clear();
        ShadowSDNativeService.reset();
        // Learn the record folder's name from one plain volume.
        volume("probe", "ext4", BIG);
        // Taken from the finder itself, so no test hardcodes the folder name.
        folderName = new RecordPathFinder(app).recordPaths.get(0).file.getName();
        ShadowVolumes.volumes.clear();
        mounts.clear();
    }

    /** A mounted volume of the given size and file-system type (null: not in the mount table). */
    private File volume(String name, String fsType, long size) throws IOException {
        File folder = ShadowVolumes.add(tmp.newFolder(name), size);
        if (fsType != null) {
            // A line in /proc/mounts layout: device, mount point, file-system type, options and
            // two zero fields.
            mounts.add("dev " + folder.getCanonicalPath() + " " + fsType + " rw 0 0");
        }
        Path table = tmp.getRoot().toPath().resolve("mounts");
        // Rewrites the file with every line so far.
        Files.write(table, mounts);
        ShadowSDNativeService.mountTable = table;
        return folder;
    }

    private List<String> found(RecordPathFinder finder) {
        List<String> paths = new ArrayList<>();
        for (FileInfo info : finder.recordPaths) {
            paths.add(info.file.getParentFile().getName());
            assertEquals(folderName, info.file.getName());
        }
        return paths;
    }

    @Test
    public void keepsOnlyUsableFolders() throws IOException {
        // Each volume below tests one reason to keep or drop. Here the storage state is set to
        // unmounted, so this volume is dropped.
        File unmounted = volume("unmounted", "ext4", BIG);
        ShadowEnvironment.setExternalStorageState(unmounted, "unmounted");
        volume("small", "ext4", BIG - 1);
        // A plain file already holding the folder's name keeps the folder from being made, so this
        // volume is dropped.
        new File(volume("blocked", "ext4", BIG), folderName).createNewFile();
        volume("share", "cifs", BIG);
        File fat = volume("fat", "vfat", BIG);
        new File(volume("fatready", "vfat", BIG), folderName).mkdir();
        // A volume with no mount-table line has an unknown type and is dropped.
        volume("unknown", null, BIG);
        volume("disk", "ext4", BIG);

        RecordPathFinder finder = new RecordPathFinder(app);

        assertEquals(List.of("disk", "fatready"), found(finder));
        assertFalse(new File(fat, folderName).exists());
        // Building the finder alone leaves recordDir unset.
        assertNull(finder.recordDir);
    }

    @Test
    public void ordersFoldersAndMarksFatFirst() throws IOException {
        volume("primary", "ext4", BIG);
        new File(volume("fat", "vfat", BIG), folderName).mkdir();
        RecordPathFinder finder = new RecordPathFinder(app);
        // A FAT folder in first place is passed after an empty ("null") record path.
        assertEquals(List.of("fat", "primary"), found(finder));
        // With a FAT folder first, the joined string starts with "null;" and then lists both
        // paths, separated by ';'.
        assertEquals("null;" + finder.recordPaths.get(0).file + ";" + finder.recordPaths.get(1).file,
                finder.joinRecordPaths());

        // A new finder sees all four volumes. disk1 and disk2 are neither primary nor FAT and are
        // the same size, so disk2, added later, comes first.
        volume("disk1", "ext4", BIG);
        volume("disk2", "ext4", BIG);
        // Not primary before primary, not FAT before FAT, then (same size here) the newest first.
        assertEquals(List.of("disk2", "disk1", "fat", "primary"), found(new RecordPathFinder(app)));
    }
}
