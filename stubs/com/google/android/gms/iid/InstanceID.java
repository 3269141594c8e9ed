/*
 * Stand-in for Google Play services' instance ID (com.google.android.gms.iid), which is not
 * served by Maven Central. Plain stand-in: there is no Google push server here, so the
 * registration token is made locally from the app's own id (its package name), the sender
 * (authorized entity) and the scope: the same app and sender always get the same token.
 */
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;
import java.security.MessageDigest;

public class InstanceID {

	private final String mAppId;

	private InstanceID(String appId) {
		mAppId = appId;
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context.getPackageName());
	}

	public String getToken(String authorizedEntity, String scope) throws IOException {
		if (authorizedEntity == null || authorizedEntity.length() == 0) {
			throw new IOException("INVALID_SENDER");
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest((mAppId + "|" + authorizedEntity + "|" + scope).getBytes("UTF-8"));
			StringBuilder token = new StringBuilder(mAppId).append(':');
			for (byte b : hash) {
				token.append(String.format("%02x", b & 0xff));
			}
			return token.toString();
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}
}
