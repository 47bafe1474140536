package com.syvanex.hdhomerun_record;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test shadow of the context's external folders: the app's folder on each of a list of mounted
 * storage volumes, each reporting the total size it is given (the host's own disks can't be sized).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowVolumes extends ShadowContextImpl {

    static final List<File> volumes = new CopyOnWriteArrayList<>();

    /** Mounts a volume of totalSpace bytes whose app folder is folder; the first one is primary. */
    static File add(File folder, long totalSpace) {
        folder.mkdirs();
        File volume = new File(folder.getPath()) {
            @Override
            public long getTotalSpace() {
                return totalSpace;
            }
        };
        ShadowEnvironment.setExternalStorageState(volume, Environment.MEDIA_MOUNTED);
        volumes.add(volume);
        return volume;
    }

    @Implementation
    protected File[] getExternalFilesDirs(String type) {
        return volumes.toArray(new File[0]);
    }

    @Implementation
    protected File getExternalFilesDir(String type) {
        return volumes.isEmpty() ? null : volumes.get(0);
    }
}
