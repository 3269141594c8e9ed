package com.lanvino.common.util.rogers;

import android.util.Base64;

import com.lanvino.common.util.Log;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts an encrypted provisioning response: Base64 of a 16-byte IV followed by the
 * AES/CBC/PKCS5 ciphertext, under a key made of the first 16 bytes of the SHA-256 of the user
 * name. A response that is already XML is returned as it is.
 */
public class ProvisioningDecrypter
{
	private static final String LOG_TAG = "ProvisioningDecrypter";

	public static String decrypt(String data, String username) {
		if (data == null || data.trim().startsWith("<"))
			return data;
		try {
			byte[] raw = Base64.decode(data.trim(), Base64.DEFAULT);
			if (raw.length <= 16)
				throw new IllegalArgumentException("too short");
			byte[] hash = MessageDigest.getInstance("SHA-256").digest((username == null ? "" : username).getBytes("UTF-8"));
			SecretKeySpec key = new SecretKeySpec(hash, 0, 16, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(raw, 0, 16));
			return new String(cipher.doFinal(raw, 16, raw.length - 16), "UTF-8");
		} catch (Exception e) {
			Log.e(LOG_TAG, "Unable to decrypt the provisioning response: " + e);
			return data;
		}
	}
}
