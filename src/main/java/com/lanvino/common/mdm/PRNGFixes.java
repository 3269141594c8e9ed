package com.lanvino.common.mdm;

import android.os.Build;

import com.lanvino.common.util.AndroidLog;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.lang.reflect.Method;

/**
 * Works around the weak seeding of the OpenSSL random number generator on Android 4.1 to 4.3:
 * there it is seeded with fresh bytes from /dev/urandom. Later versions need nothing.
 */
public final class PRNGFixes
{
	private static final String TAG = "PRNGFixes";
	private static final int SEED_LENGTH = 1024;

	private PRNGFixes() {
	}

	public static void apply() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
			return;
		DataInputStream in = null;
		try {
			byte[] seed = new byte[SEED_LENGTH];
			in = new DataInputStream(new FileInputStream("/dev/urandom"));
			in.readFully(seed);
			Class<?> nativeCrypto = Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto");
			Method randSeed = nativeCrypto.getMethod("RAND_seed", byte[].class);
			randSeed.invoke(null, (Object) seed);
			Method randLoad = nativeCrypto.getMethod("RAND_load_file", String.class, long.class);
			randLoad.invoke(null, "/dev/urandom", (long) SEED_LENGTH);
		} catch (Exception e) {
			AndroidLog.e(TAG, "Unable to seed the OpenSSL PRNG", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}
}
