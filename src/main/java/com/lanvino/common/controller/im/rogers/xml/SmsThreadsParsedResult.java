package com.lanvino.common.controller.im.rogers.xml;

import com.lanvino.common.controller.im.rogers.SmsThread;

import java.util.ArrayList;

/**
 * A parsed list of SMS threads, with the paging values the request used.
 */
public class SmsThreadsParsedResult {

	/** 2 when the response uses the v2 schema. */
	public int apiVersion = 1;
	public int messagesRequested;
	public int offset;
	public int count;

	private ArrayList<SmsThread> mThreads = new ArrayList<SmsThread>();
	private int mThreadCount;
	private boolean mServerSideSyncCompleted = true;

	public ArrayList<SmsThread> getThreads() {
		return mThreads;
	}

	public void setThreads(ArrayList<SmsThread> aThreads) {
		mThreads = aThreads;
	}

	/** How many threads the account has on the server. */
	public int getThreadCount() {
		return mThreadCount;
	}

	public void setThreadCount(int aThreadCount) {
		mThreadCount = aThreadCount;
	}

	/** False while the server is still gathering the account's messages. */
	public boolean isServerSideSyncCompleted() {
		return mServerSideSyncCompleted;
	}

	public void setServerSideSyncCompleted(boolean aCompleted) {
		mServerSideSyncCompleted = aCompleted;
	}
}
