package cn.seldanix.dyload_base.multiplets;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Crash reporting on the Java side: an uncaught exception is written as a dump file into the crash
 * dumps directory, then handed on to the handler that was there before.
 */
public class BreakpadDup {
	private static final String TAG = "BreakpadDup";

	public enum Type {
		seldanix_core
	}

	private static Type sEnabledType = null;

	/**
	 * False when the dumps directory can't be made.
	 */
	public static synchronized boolean enableCrashReporter(Context context, Type type) {
		final File dump_dir = new File(DyLoadConstantsDup.getBreakpadCrashDumpsDir(context));
		if (!dump_dir.isDirectory() && !dump_dir.mkdirs()) {
			Log.e(TAG, "enableCrashReporter(): can't make " + dump_dir);
			return false;
		}
		if (sEnabledType != null) {
			return true;
		}
		sEnabledType = type;
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				writeDump(dump_dir, thread, ex);
				if (previous != null) {
					previous.uncaughtException(thread, ex);
				}
			}
		});
		return true;
	}

	private static void writeDump(File dump_dir, Thread thread, Throwable ex) {
		File dump = new File(dump_dir, sEnabledType.name() + "-" + System.currentTimeMillis() + ".dmp");
		try {
			PrintWriter writer = new PrintWriter(new FileWriter(dump));
			writer.println("thread: " + thread.getName());
			ex.printStackTrace(writer);
			writer.close();
		} catch (Exception e) {
			Log.e(TAG, "can't write crash dump " + dump + ": " + e);
		}
	}
}
