package com.lanvino.common.controller.ssm;

import com.lanvino.common.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reading of the SSM server's answer: a JSON array of messages, or an object holding it under
 * "messages"; each message has an "id" and a "content_url".
 */
public class SsmUtils {

	private static final String TAG = "SsmUtils";

	private SsmUtils() {
	}

	/** The stream's text as UTF-8; "" when it is null or cannot be read. */
	public static String convertStreamToString(InputStream stream) {
		if (stream == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try {
			int read;
			while ((read = stream.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			Log.e(TAG, "convertStreamToString failed", e);
			return "";
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				// nothing more to do
			}
		}
	}

	/** The messages of the answer; null when it is not valid JSON. Entries without id are skipped. */
	public static List<SsmMessage> parseJson(String json) {
		try {
			String trimmed = json == null ? "" : json.trim();
			JSONArray array = trimmed.startsWith("[") ? new JSONArray(trimmed)
					: new JSONObject(trimmed).optJSONArray("messages");
			List<SsmMessage> messages = new ArrayList<SsmMessage>();
			if (array == null) {
				return messages;
			}
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.optJSONObject(i);
				if (item == null || !item.has("id")) {
					continue;
				}
				messages.add(new SsmMessage(item.getInt("id"), item.optString("content_url", "")));
			}
			return messages;
		} catch (JSONException e) {
			Log.e(TAG, "parseJson - invalid answer: " + e.getMessage());
			return null;
		}
	}

	/** The message with the highest id; null for an empty list. */
	public static SsmMessage findMessageWithHighestId(List<SsmMessage> messages) {
		SsmMessage highest = null;
		for (SsmMessage message : messages) {
			if (highest == null || message.getMessageId() > highest.getMessageId()) {
				highest = message;
			}
		}
		return highest;
	}
}
