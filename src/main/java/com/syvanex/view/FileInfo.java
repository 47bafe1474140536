/*
 * Holds a file together with two flags and its total space, which is read once when the object is
 * constructed.
 */
package com.syvanex.view;

import java.io.File;

public class FileInfo {
    public final File file;
    public final boolean msdos;
    public final long totalSpace;
    public final boolean primary;

    public FileInfo(File file, boolean msdos, boolean primary) {
        this.file = file;
        this.msdos = msdos;
        this.totalSpace = file.getTotalSpace();
        this.primary = primary;
    }
}
