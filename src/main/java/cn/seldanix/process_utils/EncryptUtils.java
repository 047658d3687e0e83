package cn.seldanix.process_utils;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Makes the time key that HttpProxy adds to requests. The transform is Base64 (RFC 4648, standard
 * alphabet, no line breaks) of the UTF-8 text.
 */
public class EncryptUtils {
	public static String encrypt(String plain) {
		if (plain == null) {
			return "";
		}
		return Base64.encodeToString(plain.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
	}
}
