/*
 * Collects candidate recording directories at construction. Each app-specific external volume
 * qualifies if it is mounted, holds at least 400000000000 bytes, has a known file system type and
 * is not cifs. It gets an HDHomeRun subfolder, created when absent except on msdos, and is
 * inserted into recordPaths in priority order. Afterwards the legacy shared external storage is
 * checked, and recordDir is set only when an HDHomeRun directory already exists there and the
 * volume is large enough. joinRecordPaths turns recordPaths into one semicolon-separated string.
 */
package com.syvanex.view;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.syvanex.hdhomerun_record.SDNativeService;

import java.io.File;
import java.util.LinkedList;
import java.util.ListIterator;

public class RecordPathFinder {

	/**
	 * Kept sorted by the insertion loop in the constructor; it stays empty when no volume
	 * qualifies.
	 */
	public final LinkedList<FileInfo> recordPaths = new LinkedList<>();
	/**
	 * Stays null unless every legacy storage check at the end of the constructor passes.
	 */
	public File recordDir;

	public RecordPathFinder(Context context) {
		final SDNativeService nativeService = new SDNativeService();
		// Entries may be null for storage that is currently unavailable, hence the null check in
		// the loop.
		final File[] all_storage_paths = context.getExternalFilesDirs(null);
		SDAVSource.native_debug_msg("SDRecordPath ", "all_storage_paths length: " + all_storage_paths.length);
		for (final File path : all_storage_paths) {
			if (path == null) {
				SDAVSource.native_debug_msg("SDRecordPath ", "Path contains null");
			}
			else {
				SDAVSource.native_debug_msg("SDRecordPath ", "Storage path: " + path.getAbsolutePath());
				// From LOLLIPOP on, the per-file getExternalStorageState is used, and before that
				// getStorageState. Any state other than exactly "mounted" skips the volume,
				// read-only mounts included.
				if (((Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) ? "mounted".compareTo(Environment.getExternalStorageState(path)) : ("mounted".compareTo(Environment.getStorageState(path)))) != 0) {
					SDAVSource.native_debug_msg("SDRecordPath ", "Not mounted: " + path.getAbsolutePath());
				}
				else if (path.getTotalSpace() < 400000000000L) {
					SDAVSource.native_debug_msg("SDRecordPath ", "Path: " + path.getAbsolutePath() + ", too small: " + path.getTotalSpace());
				}
				else {
					final File directory = new File(path, "HDHomeRun");
					// A plain file already named HDHomeRun blocks the volume rather than being
					// replaced.
					if (directory.exists() && !directory.isDirectory()) {
						SDAVSource.native_debug_msg("SDRecordPath ", "HDHomeRun not dir: " + directory.getAbsolutePath());
					}
					else {
						final String fsType = nativeService.native_dir_get_fs_type(path.getAbsolutePath());
						if (fsType == null) {
							SDAVSource.native_debug_msg("SDRecordPath ", "Cannot determine type for: " + path.getAbsolutePath());
						}
						else {
							SDAVSource.native_debug_msg("SDRecordPath ", "FS Type: " + fsType);
							// cifs volumes are dropped after only the type line is logged.
							if (fsType.compareTo("cifs") == 0) {
								continue;
							}
							final boolean isMsdos = fsType.compareTo("msdos") == 0;
							// On msdos the folder is never created, so such a volume is used only
							// if HDHomeRun already exists there.
							if (!directory.exists()) {
								if (isMsdos) {
									SDAVSource.native_debug_msg("SDRecordPath ", "MSDOS: " + directory.getAbsolutePath());
									continue;
								}
								SDAVSource.native_debug_msg("SDRecordPath ", "create HDHomeRun: " + directory.getAbsolutePath());
								if (!directory.mkdir()) {
									SDAVSource.native_debug_msg("SDRecordPath ", "Unable to create HDHomeRun: " + directory.getAbsolutePath());
									continue;
								}
							}
							final File external_files_dir = context.getExternalFilesDir(null);
							// A volume is primary when its path equals the app's default external
							// files directory.
							final boolean isPrimary = external_files_dir != null && path.compareTo(external_files_dir) == 0;
							if (isPrimary) {
								SDAVSource.native_debug_msg("SDRecordPath ", "Is Primary: " + directory.getAbsolutePath());
							}
							final FileInfo file_info = new FileInfo(directory, isMsdos, isPrimary);
							SDAVSource.native_debug_msg("SDRecordPath ", "Add: " + directory.getAbsolutePath() + ", total space: " + directory.getTotalSpace());
							// Insertion keeps the list ordered: other volumes before the primary
							// one, then non-msdos before msdos, then larger
							// totalSpace first. The new entry goes before the first existing one
							// it ties with or beats, so among equals the newest comes first.
							final ListIterator<FileInfo> iterator = recordPaths.listIterator();
							int n = 0;
							while (iterator.hasNext()) {
								final FileInfo existing = iterator.next();
								int order;
								if (!file_info.primary && existing.primary) {
									order = 1;
								}
								else if (file_info.primary && !existing.primary) {
									order = -1;
								}
								else if (!file_info.msdos && existing.msdos) {
									order = 1;
								}
								else if (file_info.msdos && !existing.msdos) {
									order = -1;
								}
								else {
									order = Long.compare(file_info.totalSpace, existing.totalSpace);
								}
								// Example: the list holds X, non-primary, non-msdos, 500 GB, and
								// the new Y is non-primary, non-msdos, 1 TB. The space compare
								// gives order 1, so the loop stops at n 0 and Y goes first. A
								// primary Y would instead get order -1 and move past X.
								if (order >= 0) {
									break;
								}
								++n;
							}
							// When no existing entry ties with or loses to the new one, n equals
							// the size and the entry is appended.
							recordPaths.add(n, file_info);
						}
					}
				}
			}
		}
		// The legacy checks affect only recordDir; these early returns keep recordPaths as already
		// built.
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			SDAVSource.native_debug_msg("SDRecordPath ", "No legacy external storage mounted");
			return;
		}
		final File external_storage_directory = Environment.getExternalStorageDirectory();
		if (external_storage_directory == null) {
			SDAVSource.native_debug_msg("SDRecordPath ", "No legacy external storage");
			return;
		}
		SDAVSource.native_debug_msg("SDRecordPath ", "Legacy External Storage is available, path: " + external_storage_directory.getAbsolutePath() + ", total_space: " + external_storage_directory.getTotalSpace() + ", free_space: " + external_storage_directory.getFreeSpace() + ", usable_space: " + external_storage_directory.getUsableSpace());
		if (external_storage_directory.getTotalSpace() < 400000000000L) {
			SDAVSource.native_debug_msg("SDRecordPath ", "Legacy External storage too small");
			return;
		}
		final String recordDirPath = external_storage_directory.getAbsolutePath() + "/HDHomeRun";
		final File record_dir = new File(recordDirPath);
		if (!record_dir.exists()) {
			SDAVSource.native_debug_msg("SDRecordPath ", "Legacy External folder does not exist");
			return;
		}
		if (!record_dir.isDirectory()) {
			SDAVSource.native_debug_msg("SDRecordPath ", "Legacy External storage HDHomeRun is not a directory");
			return;
		}
		SDAVSource.native_debug_msg("SDRecordPath ", "Legacy External storage has HDHomeRun folder");
		recordDir = new File(recordDirPath);
	}

	/**
	 * Joins the entry paths in list order with ";" and returns null for an empty list. When the
	 * first entry is msdos, "null;" is prefixed, e.g. [msdos /a, /b] gives "null;/a;/b", while
	 * [/b, msdos /a] gives "/b;/a".
	 */
	public final String joinRecordPaths() {
		final StringBuilder sb = new StringBuilder();
		if (recordPaths.isEmpty()) {
			SDAVSource.native_debug_msg("SDRecordPath ", "record_paths_get is empty");
			return null;
		}
		int first = 0;
		final ListIterator<FileInfo> iterator = recordPaths.listIterator();
		while (iterator.hasNext()) {
			final FileInfo file_info = iterator.next();
			if (0 < first) {
				sb.append(";");
			}
			else if (file_info.msdos) {
				SDAVSource.native_debug_msg("SDRecordPath ", "No record path, setting null");
				sb.append("null;");
			}
			sb.append(file_info.file.getAbsolutePath());
			++first;
		}
		SDAVSource.native_debug_msg("SDRecordPath ", "record_paths_get: " + sb);
		return sb.toString();
	}
}
