/*
 * Stands in for the native record engine that SDNativeService loads (its record library and the
 * media library), which can't be had.
 * native_record_main("record","start",...) checks its arguments and each RecordPath folder and
 * keeps the engine's running state (one engine per process); "record stop" stops it.
 * native_dir_get_fs_type reads the file-system type of a folder from the mount table.
 * No recording is done.
 */
package com.syvanex.stub;

import com.syvanex.hdhomerun_record.SDNativeService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(SDNativeService.class)
public class ShadowSDNativeService {

    /** Malformed or missing argument, unknown command. */
    public static final int ERR_ARGS = -1;
    /** A RecordPath (or RecordPathMigrate) folder does not exist or is not a folder. */
    public static final int ERR_NO_FOLDER = -2;
    /** A RecordPath folder is not writable. */
    public static final int ERR_NOT_WRITABLE = -3;
    /** "record start" while the engine runs. */
    public static final int ERR_RUNNING = -4;

    /** The mount table native_dir_get_fs_type reads. */
    public static Path mountTable = Paths.get("/proc/mounts");

    private static String[] running;

    @Implementation
    protected static void __staticInitializer__() {
    }

    /** Robolectric resets no state of project shadows between tests; tests that start the engine call this. */
    public static synchronized void reset() {
        running = null;
        mountTable = Paths.get("/proc/mounts");
    }

    /** The arguments the running engine was started with, null when it is stopped. */
    public static synchronized String[] runningArgs() {
        return running == null ? null : running.clone();
    }

    @Implementation
    protected int native_record_main(String... args) {
        synchronized (ShadowSDNativeService.class) {
            if (args == null || args.length < 2 || !"record".equals(args[0])) {
                return ERR_ARGS;
            }
            if ("stop".equals(args[1]) && args.length == 2) {
                running = null;
                return 0;
            }
            if (!"start".equals(args[1])) {
                return ERR_ARGS;
            }
            if (running != null) {
                return ERR_RUNNING;
            }
            Map<String, String> values = new LinkedHashMap<>();
            for (int i = 2; i < args.length; i++) {
                int eq = args[i] == null ? -1 : args[i].indexOf('=');
                if (eq <= 0 || values.put(args[i].substring(0, eq), args[i].substring(eq + 1)) != null) {
                    return ERR_ARGS;
                }
            }
            String port = values.remove("Port");
            String storageId = values.remove("StorageID");
            String recordPath = values.remove("RecordPath");
            String migrate = values.remove("RecordPathMigrate");
            if (!values.isEmpty() || port == null || storageId == null || storageId.isEmpty() || recordPath == null) {
                return ERR_ARGS;
            }
            try {
                int p = Integer.parseInt(port);
                if (p < 1 || p > 65535) {
                    return ERR_ARGS;
                }
            } catch (NumberFormatException e) {
                return ERR_ARGS;
            }
            int folders = 0;
            // "null" stands for no record path in that place.
            for (String path : recordPath.split(";", -1)) {
                if ("null".equals(path)) {
                    continue;
                }
                File dir = new File(path);
                if (path.isEmpty() || !dir.isDirectory()) {
                    return ERR_NO_FOLDER;
                }
                if (!dir.canWrite()) {
                    return ERR_NOT_WRITABLE;
                }
                folders++;
            }
            if (folders == 0) {
                return ERR_ARGS;
            }
            if (migrate != null && !new File(migrate).isDirectory()) {
                return ERR_NO_FOLDER;
            }
            running = args.clone();
            return 0;
        }
    }

    @Implementation
    protected String native_dir_get_fs_type(String dir) {
        String path;
        List<String> lines;
        try {
            path = new File(dir).getCanonicalPath();
            if (!new File(path).exists()) {
                return null;
            }
            lines = Files.readAllLines(mountTable, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return null;
        }
        // The longest mount point holding the folder; a later line of the same length is mounted over
        // the earlier one.
        String type = null;
        int best = -1;
        for (String line : lines) {
            String[] f = line.split(" ");
            if (f.length < 3) {
                continue;
            }
            String mountPoint = unescape(f[1]);
            boolean holds = mountPoint.equals("/") || path.equals(mountPoint) || path.startsWith(mountPoint + "/");
            if (holds && mountPoint.length() >= best) {
                best = mountPoint.length();
                type = f[2];
            }
        }
        return "vfat".equals(type) ? "msdos" : type;
    }

    /** The mount table writes space, tab, newline and backslash as octal escapes (\040 ...). */
    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 3 < s.length() && s.substring(i + 1, i + 4).matches("[0-7]{3}")) {
                sb.append((char) Integer.parseInt(s.substring(i + 1, i + 4), 8));
                i += 3;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
