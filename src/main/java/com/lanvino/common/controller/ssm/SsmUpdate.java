package com.lanvino.common.controller.ssm;

/**
 * Event of a change of the server side messages; the id 0 stands for the announcement list.
 */
public class SsmUpdate {

	private final int mSsmId;

	public SsmUpdate(int ssmId) {
		mSsmId = ssmId;
	}

	public int getSsmId() {
		return mSsmId;
	}
}
