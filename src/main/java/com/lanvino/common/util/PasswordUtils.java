package com.lanvino.common.util;

import android.support.annotation.NonNull;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Helpers for passwords held in char arrays, which can be overwritten in place after use.
 */
public class PasswordUtils {

    /**
     * @param password String password to convert to array
     * @return char array representing the input password
     */
    public static char[] convertToArray(@NonNull final String password) {

        return password.toCharArray();
    }

    /**
     * @param password char array to check emptiness
     * @return true - if passed array is empty; false - otherwise
     */
    public static boolean isPasswordEmpty(@NonNull final char[] password) {

        return 0 == password.length;
    }

    /**
     * Sets passed char array to random data.
     * Should be used after any operations with password data.
     *
     * @param password char array to wipe password from
     */
    public static void wipePassword(@NonNull final char[] password) {

        // An empty array has nothing to overwrite, so no random source is created.
        if (!isPasswordEmpty(password)) {
            Random random;

            try {
                random = SecureRandom.getInstance("SHA1PRNG");
            }
            catch (NoSuchAlgorithmException e) {
                // If SHA1PRNG is not provided, Random is used so the array is still overwritten.
                random = new Random();
            }

            int symbolsCount = password.length;
            for (int i = 0; i < symbolsCount; i++) {
                // For example, nextInt(65536) returns 0..65535, which covers every char value.
                password[i] = (char) random.nextInt(Character.MAX_VALUE + 1); // +1 to include MAX_VALUE as possible value
            }
        }
    }
}
