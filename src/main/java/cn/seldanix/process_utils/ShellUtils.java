package cn.seldanix.process_utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Shell commands around the adb daemon and the adb client. Where a command does not exist (as on
 * a machine that is not Android) the checks answer false.
 */
public class ShellUtils {
	private static final String TAG = "ShellUtils";
	/** the adb daemon of this device, reached over local TCP */
	static final String LOCAL_ADB_DEVICE = "127.0.0.1:5555";

	public static class CommandResult {
		public int result;
		public String output;

		CommandResult(int result, String output) {
			this.result = result;
			this.output = output;
		}
	}

	/**
	 * Runs the command and waits for it. result is the exit code, or -1 when it could not be
	 * started; output is what it printed (stdout and stderr).
	 */
	public static CommandResult execCommand(String... command) {
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			StringBuilder output = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				output.append(line).append('\n');
			}
			reader.close();
			return new CommandResult(process.waitFor(), output.toString());
		} catch (Exception e) {
			Log.w(TAG, "execCommand(" + command[0] + "): " + e);
			return new CommandResult(-1, "");
		}
	}

	/**
	 * True when the adb daemon runs (system property init.svc.adbd is "running").
	 */
	public static boolean isAdbEnabled() {
		CommandResult ret = execCommand("getprop", "init.svc.adbd");
		return ret.result == 0 && ret.output.trim().equals("running");
	}

	/**
	 * Starts the adb daemon listening on local TCP; true when it runs afterwards.
	 */
	public static boolean startAdbService() {
		if (execCommand("setprop", "service.adb.tcp.port", "5555").result != 0
				|| execCommand("setprop", "ctl.start", "adbd").result != 0) {
			return false;
		}
		for (int i = 0; i < 10 && !isAdbEnabled(); i++) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return isAdbEnabled();
	}

	/**
	 * True when the adb client reaches this device's daemon and lists it as "device".
	 */
	public static boolean isAdbOnline() {
		if (execCommand("adb", "connect", LOCAL_ADB_DEVICE).result != 0) {
			return false;
		}
		CommandResult ret = execCommand("adb", "devices");
		if (ret.result != 0) {
			return false;
		}
		for (String line : ret.output.split("\n")) {
			String[] fields = line.trim().split("\\s+");
			if (fields.length == 2 && fields[0].equals(LOCAL_ADB_DEVICE) && fields[1].equals("device")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Drops the adb client's connection to this device.
	 */
	public static void releaseAdb() {
		execCommand("adb", "disconnect", LOCAL_ADB_DEVICE);
	}
}
