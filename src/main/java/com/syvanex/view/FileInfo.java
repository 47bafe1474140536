package com.syvanex.view;

import java.io.File;

public class FileInfo {
    public final File file;
    public final boolean enabled;
    public final long totalSpace;
    public final boolean removable;

    public FileInfo(File file, boolean enabled, boolean removable) {
        this.file = file;
        this.enabled = enabled;
        // Read once, at construction, so later changes are not reflected; File.getTotalSpace gives
        // 0 when the path does not name a volume.
        this.totalSpace = file.getTotalSpace();
        this.removable = removable;
    }
}
