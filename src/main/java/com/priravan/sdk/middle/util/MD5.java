/*
 * Computes an MD5 digest and writes it as lower-case hex, 32 characters for the 16 digest bytes.
 */
package com.priravan.sdk.middle.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/** Lower-case hex MD5 of a string (UTF-8) or of a file's bytes; null when there is none. */
public class MD5 {

	public static String encodeToString(String str) {
		if (str == null) {
			return null;
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			return toHex(digest.digest(str.getBytes("UTF-8")));
		} catch (Exception e) {
			return null;
		}
	}

	public static String encodeToString(File file) {
		if (file == null || !file.isFile()) {
			return null;
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			// Reads 8 KB at a time until read returns -1 at end of file.
			while ((n = in.read(buffer)) > 0) {
				digest.update(buffer, 0, n);
			}
			in.close();
			return toHex(digest.digest());
		} catch (Exception e) {
			return null;
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// The mask turns a signed byte into 0..255 and %02x pads it to two digits: byte -1
			// gives "ff" and byte 10 gives "0a".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
