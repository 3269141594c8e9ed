package com.lanvino.common.controller.im.rogers;

import java.util.Date;

/**
 * One SMS as the network message store reports it.
 */
public class SmsMessage {

	public final String messageId;
	public String from;
	public String to;
	public Date date;
	public String subject;
	public String body;
	public SmsSyncController.ESmsMessageDirection direction;

	public SmsMessage(String aMessageId) {
		messageId = aMessageId;
	}
}
