/*
 * Turns setting text into Base64 cipher text and back. encode takes the UTF-8 bytes, encrypt puts
 * a fresh random IV in front of the AES/CBC output, and decode reverses both steps, with decrypt
 * reading the IV back from the first 16 bytes. The key is derived the same way on each call, so no
 * key state is held between calls.
 */
package com.lanvino.common.controller.settings.types;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts stored secrets (encrypted string settings, "_secure" branding resources) with
 * AES/CBC. The output of encrypt is a random 16 byte IV followed by the cipher text; encode and
 * decode wrap that in Base64 text.
 */
public class SettingsStringEncoder {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * AES block size; encrypt writes exactly this many IV bytes and decrypt reads them back from
     * the front.
     */
    private static final int IV_LEN = 16;
    private static final String KEY_SEED = "lanvino.settings.store";

    private static SecretKeySpec key() throws GeneralSecurityException {
        // The key is the first 16 bytes of the SHA-256 digest of the seed's UTF-8 bytes, which
        // makes it a 128-bit AES key; it is recomputed on each call.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(UTF8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    public static byte[] encrypt(byte[] data) {
        try {
            byte[] iv = new byte[IV_LEN];
            // A new IV on each call means that encrypting the same text twice gives different
            // output.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            byte[] enc = cipher.doFinal(data);
            // Layout is the IV in bytes 0 to 15, then the cipher text; for 5 data bytes PKCS5
            // padding gives 16 cipher bytes, so 32 bytes in all.
            byte[] result = new byte[IV_LEN + enc.length];
            System.arraycopy(iv, 0, result, 0, IV_LEN);
            System.arraycopy(enc, 0, result, IV_LEN, enc.length);
            return result;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    /**
     * Throws IllegalArgumentException when the data is not something encrypt produced.
     */
    public static byte[] decrypt(byte[] data) {
        // Exactly 16 bytes is rejected as well, because padding always adds at least one full
        // block after the IV.
        if (data == null || data.length <= IV_LEN)
            throw new IllegalArgumentException("Not encrypted data");
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(data, 0, IV_LEN));
            return cipher.doFinal(data, IV_LEN, data.length - IV_LEN);
        } catch (GeneralSecurityException e) {
            // Damaged padding, a length that is not a whole number of blocks and similar failures
            // all reach the caller as IllegalArgumentException, like the length check above.
            throw new IllegalArgumentException("Decryption failed", e);
        }
    }

    public static String encode(String clearText) {
        if (clearText == null)
            return null;
        return Base64.encodeToString(encrypt(clearText.getBytes(UTF8)), Base64.NO_WRAP);
    }

    public static String decode(String encoded) {
        if (encoded == null)
            return null;
        // Text that is not valid Base64 makes Base64.decode throw IllegalArgumentException before
        // decrypt runs.
        return new String(decrypt(Base64.decode(encoded, Base64.NO_WRAP)), UTF8);
    }
}
