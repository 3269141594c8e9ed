/*
 * Immutable message value with a JSON text form; serialize and deserialize convert in each
 * direction and turn every JSON or name failure into RemoteDebugException. Enum fields travel as
 * their constant names. Only type, content, source and refId have getters, so user and key are
 * written and parsed but not exposed here.
 */
package com.lanvino.common.controller.remotedebug;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message of the remote debug web socket, sent as a JSON object with the fields type,
 * content, source, refId, user and key (absent when null).
 */
public class RemoteDebugMessage {

	public enum Type {
		REQUEST,
		RESPONSE,
		ERROR
	}

	public enum Source {
		MOBILE_CLIENT,
		CONSOLE,
		SERVER
	}

	private final Type mType;
	private final String mContent;
	private final Source mSource;
	private final String mRefId;
	private final String mUser;
	private final String mKey;

	public RemoteDebugMessage(Type type, String content, Source source, String refId, String user, String key) {
		mType = type;
		mContent = content;
		mSource = source;
		mRefId = refId;
		mUser = user;
		mKey = key;
	}

	public Type getType() {
		return mType;
	}

	public String getContent() {
		return mContent;
	}

	public Source getSource() {
		return mSource;
	}

	public String getRefId() {
		return mRefId;
	}

	public String serialize() throws RemoteDebugException {
		try {
			JSONObject json = new JSONObject();
			// Enum values go out by name(), e.g. Type.RESPONSE as "RESPONSE", which deserialize
			// maps back.
			json.put("type", mType == null ? null : mType.name());
			json.put("content", mContent);
			json.put("source", mSource == null ? null : mSource.name());
			json.put("refId", mRefId);
			json.put("user", mUser);
			json.put("key", mKey);
			return json.toString();
		} catch (JSONException e) {
			throw new RemoteDebugException("Cannot serialize message: " + e.getMessage());
		}
	}

	public static RemoteDebugMessage deserialize(String message) throws RemoteDebugException {
		try {
			JSONObject json = new JSONObject(message);
			// Type and source are upper-cased with Locale.US, so "request" reads as REQUEST; a
			// name matching no constant throws IllegalArgumentException, caught below. A missing
			// content becomes "", so a message serialized with null content comes back with empty
			// content.
			return new RemoteDebugMessage(
					json.has("type") ? Type.valueOf(json.getString("type").toUpperCase(java.util.Locale.US)) : null,
					json.optString("content", ""),
					json.has("source") ? Source.valueOf(json.getString("source").toUpperCase(java.util.Locale.US)) : null,
					json.has("refId") ? json.getString("refId") : null,
					json.has("user") ? json.getString("user") : null,
					json.has("key") ? json.getString("key") : null);
		} catch (JSONException e) {
			throw new RemoteDebugException("Invalid message: " + message);
		} catch (IllegalArgumentException e) {
			throw new RemoteDebugException("Invalid message type or source: " + message);
		}
	}
}
