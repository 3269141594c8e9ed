package com.lanvino.common.controller.im.rogers;

import java.util.ArrayList;

/**
 * An SMS conversation of the network message store, oldest message first.
 */
public class SmsThread {

	public final String threadId;
	public final ArrayList<SmsMessage> messages = new ArrayList<SmsMessage>();

	/** A thread the response gives no id (the messages of a single requested thread). */
	public SmsThread() {
		this(null);
	}

	public SmsThread(String aThreadId) {
		threadId = aThreadId;
	}

	/**
	 * The number of the other party: the sender of a received message, the receiver of a sent
	 * one. Null when the thread has no message with it.
	 */
	public String otherPartysNumber() {
		for (SmsMessage message : messages) {
			String number = message.direction == SmsSyncController.ESmsMessageDirection.eSMSMessageDirectionReceived
					? message.from : message.to;
			if (number != null && number.trim().length() > 0)
				return number.trim();
		}
		return null;
	}
}
