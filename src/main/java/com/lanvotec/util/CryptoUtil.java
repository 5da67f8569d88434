package com.lanvotec.util;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of text under a string key: the result is Base64 of a random IV followed by the
 * cipher text.
 */
public class CryptoUtil {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	public static String encrypt(String text, String key) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, keySpec(key), new IvParameterSpec(iv));
		byte[] data = cipher.doFinal(text.getBytes("UTF-8"));
		byte[] out = new byte[iv.length + data.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(data, 0, out, iv.length, data.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public static String decrypt(String text, String key) throws Exception {
		byte[] in = Base64.decode(text, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, keySpec(key), new IvParameterSpec(in, 0, 16));
		return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
	}

	private static SecretKeySpec keySpec(String key) throws Exception {
		byte[] raw = new byte[16];
		byte[] k = key.getBytes("UTF-8");
		System.arraycopy(k, 0, raw, 0, Math.min(k.length, raw.length));
		return new SecretKeySpec(raw, "AES");
	}
}
