package com.lanvino.common.controller.ssm;

/**
 * One announcement of the SSM server: its id and the URL of its content, relative to the SSM
 * base server URL.
 */
public class SsmMessage {

	private final int mMessageId;
	private final String mContentUrl;

	public SsmMessage(int messageId, String contentUrl) {
		mMessageId = messageId;
		mContentUrl = contentUrl;
	}

	public int getMessageId() {
		return mMessageId;
	}

	public String getContentUrl() {
		return mContentUrl;
	}

	@Override
	public String toString() {
		return "SsmMessage[" + mMessageId + ", " + mContentUrl + "]";
	}
}
