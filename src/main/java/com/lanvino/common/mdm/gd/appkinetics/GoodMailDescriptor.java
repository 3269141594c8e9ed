package com.lanvino.common.mdm.gd.appkinetics;

/**
 * An e-mail handed to a Good Dynamics mail application: subject and body.
 */
public class GoodMailDescriptor
{
	private String mSubject;
	private String mBody;

	public String getSubject() {
		return mSubject;
	}

	public void setSubject(String subject) {
		mSubject = subject;
	}

	public String getBody() {
		return mBody;
	}

	public void setBody(String body) {
		mBody = body;
	}
}
