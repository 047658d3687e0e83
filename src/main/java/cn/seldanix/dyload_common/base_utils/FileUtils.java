package cn.seldanix.dyload_common.base_utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtils {

	/**
	 * True when the MD5 of the file equals the given hex sum (case ignored). A missing file
	 * throws.
	 */
	public static boolean checkMD5Sum(String filePath, String expectedMd5) throws IOException, NoSuchAlgorithmException {
		if (expectedMd5 == null) {
			return false;
		}
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream is = new FileInputStream(filePath);
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0) {
				digest.update(buf, 0, n);
			}
		} finally {
			is.close();
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest()) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString().equalsIgnoreCase(expectedMd5.trim());
	}

	/** The whole file as UTF-8 text. */
	public static String readText(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copyStream(in, out);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/** Copies in to its end into out; closes neither. */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}
}
