/*
 * Encrypts text with Triple DES under a key string and returns the Base64 ciphertext without line
 * breaks.
 */
package com.selrora.pet.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Triple DES (ECB, PKCS5 padding) under a key string, Base64 out. */
public class Des3Util {

	public static String encrypt(String plainText, String key) {
		try {
			byte[] keyBytes = new byte[24];
			byte[] given = key.getBytes("UTF-8");
			// The key's bytes fill a 24-byte key: a shorter key is zero-padded and a longer one is
			// cut at 24 bytes.
			System.arraycopy(given, 0, keyBytes, 0, Math.min(given.length, keyBytes.length));
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "DESede"));
			return Base64.encodeToString(cipher.doFinal(plainText.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
