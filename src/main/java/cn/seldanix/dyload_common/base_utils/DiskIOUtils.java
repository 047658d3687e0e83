package cn.seldanix.dyload_common.base_utils;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

/**
 * File and directory helpers. Every path argument may be null, which counts as "no such file".
 */
public class DiskIOUtils {
	private static final String TAG = "DiskIOUtils";

	/**
	 * Makes the directory and its missing parents. True when the directory exists afterwards.
	 */
	public static boolean createDir(String path) {
		if (path == null || path.length() == 0) {
			return false;
		}
		File dir = new File(path);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			Log.w(TAG, "createDir(): can't make " + path);
		}
		return dir.isDirectory();
	}

	public static boolean chmod(File file, int mode) {
		return file != null && chmod(file.getAbsolutePath(), mode);
	}

	/**
	 * mode as for chmod(2), e.g. 0755. Done through java.nio where the platform has it (API 26
	 * on), else through the chmod command.
	 */
	public static boolean chmod(String path, int mode) {
		if (path == null || !new File(path).exists()) {
			return false;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				Set<PosixFilePermission> perms = EnumSet.noneOf(PosixFilePermission.class);
				PosixFilePermission[] bits = PosixFilePermission.values(); // OWNER_READ .. OTHERS_EXECUTE
				for (int i = 0; i < 9; i++) {
					if ((mode & (0400 >> i)) != 0) {
						perms.add(bits[i]);
					}
				}
				Files.setPosixFilePermissions(new File(path).toPath(), perms);
				return true;
			} catch (Throwable e) {
				Log.w(TAG, "chmod(): java.nio failed for " + path + ": " + e);
			}
		}
		try {
			Process process = Runtime.getRuntime().exec(new String[] { "chmod", Integer.toOctalString(mode), path });
			return process.waitFor() == 0;
		} catch (Exception e) {
			Log.e(TAG, "chmod(): " + e);
			return false;
		}
	}

	/**
	 * Deletes a file, or a directory with all it holds. null is ignored.
	 */
	public static void deleteFileOrDir(String path) {
		if (path == null || path.length() == 0) {
			return;
		}
		deleteRecursive(new File(path));
	}

	private static void deleteRecursive(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteRecursive(child);
				}
			}
		}
		if (file.exists() && !file.delete()) {
			Log.w(TAG, "deleteFileOrDir(): can't delete " + file);
		}
	}

	/**
	 * Bytes free to this app on the file system of path; a path not made yet is measured at its
	 * nearest existing parent. 0 when unknown.
	 */
	public static long getFreeSpace(String path) {
		if (path == null) {
			return 0;
		}
		File file = new File(path).getAbsoluteFile();
		while (file != null && !file.exists()) {
			file = file.getParentFile();
		}
		return file == null ? 0 : file.getUsableSpace();
	}

	public static boolean isWriteable(String dirPath) {
		if (dirPath == null || dirPath.length() == 0) {
			return false;
		}
		File dir = new File(dirPath);
		return dir.isDirectory() && dir.canWrite();
	}

	/**
	 * True for an existing regular file; null and "" give false.
	 */
	public static boolean isFileExist(String path) {
		return path != null && path.length() > 0 && new File(path).isFile();
	}
}
