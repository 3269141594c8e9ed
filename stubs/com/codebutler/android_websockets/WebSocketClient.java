/*
 * Stand-in for the android-websockets client (com.codebutler.android_websockets), which is not
 * served by a public registry. A small replacement with the members the app uses: it hands the
 * connection to org.java-websocket's client and reports its events to the Listener.
 */
package com.codebutler.android_websockets;

import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class WebSocketClient {

	public interface Listener {
		void onConnect();

		void onMessage(String message);

		void onMessage(byte[] data);

		void onDisconnect(int code, String reason);

		void onError(Exception error);
	}

	private final URI mUri;
	private final Listener mListener;
	private final Map<String, String> mExtraHeaders;
	private org.java_websocket.client.WebSocketClient mClient;

	public WebSocketClient(URI uri, Listener listener, Map<String, String> extraHeaders) {
		mUri = uri;
		mListener = listener;
		mExtraHeaders = extraHeaders != null ? new HashMap<String, String>(extraHeaders) : new HashMap<String, String>();
	}

	/** Opens the connection in the background; the Listener hears of the outcome. */
	public synchronized void connect() {
		if (mClient != null && mClient.isOpen()) {
			return;
		}
		mClient = new org.java_websocket.client.WebSocketClient(mUri, mExtraHeaders) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				mListener.onConnect();
			}

			@Override
			public void onMessage(String message) {
				mListener.onMessage(message);
			}

			@Override
			public void onMessage(ByteBuffer bytes) {
				byte[] data = new byte[bytes.remaining()];
				bytes.get(data);
				mListener.onMessage(data);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				mListener.onDisconnect(code, reason);
			}

			@Override
			public void onError(Exception ex) {
				mListener.onError(ex);
			}
		};
		mClient.connect();
	}

	public synchronized void disconnect() {
		if (mClient != null) {
			mClient.close();
		}
	}

	/** Sends from a new thread; a failure goes to the Listener. */
	public void send(final String message) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					send2(message);
				} catch (Exception e) {
					mListener.onError(e);
				}
			}
		}, "WebSocketSend").start();
	}

	/** Sends on the calling thread; throws when the socket is not open. */
	public void send2(String message) {
		org.java_websocket.client.WebSocketClient client;
		synchronized (this) {
			client = mClient;
		}
		if (client == null) {
			throw new IllegalStateException("WebSocket is not connected");
		}
		client.send(message);
	}
}
