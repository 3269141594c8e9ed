package com.lanvino.common.controller.im.rogers.xml;

import com.lanvino.common.controller.im.rogers.SmsMessage;

import java.util.ArrayList;

/**
 * The parsed messages of one SMS thread, with the paging values the request used.
 */
public class SmsMessagesParsedResult {

	public int messagesRequested;
	public int offset;
	public int count;

	private ArrayList<SmsMessage> mMessages = new ArrayList<SmsMessage>();

	public ArrayList<SmsMessage> getMessages() {
		return mMessages;
	}

	public void setMessages(ArrayList<SmsMessage> aMessages) {
		mMessages = aMessages;
	}
}
