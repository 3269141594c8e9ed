package com.lanvino.common.controller.analytics;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;

import java.util.HashMap;

/**
 * One analytics event with its named parameters. A call keeps one (see CallData) to gather what
 * its call end report needs: codecs, conference, one way audio, network type and address change,
 * and the VQmon report.
 */
public class AnalyticsData {

	private final AnalyticsControllerConstants.EAnalyticsEvents mAnalyticsEvent;
	private final HashMap<String, Object> mParams = new HashMap<String, Object>();

	private String mAudioCodec;
	private String mVideoCodec;
	private boolean mWasInConference;
	private boolean mOneWayAudio;
	private boolean mNetworkAddressChanged;
	private IConnectivityCtrlObserver.EDataConType mDataConnType;
	private String mVQmonReport = "";

	public AnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents analyticsEvent) {
		mAnalyticsEvent = analyticsEvent;
	}

	public AnalyticsControllerConstants.EAnalyticsEvents getAnalyticsEvent() {
		return mAnalyticsEvent;
	}

	public void setParam(String name, Object value) {
		mParams.put(name, value);
	}

	public Object getParam(String name) {
		return mParams.get(name);
	}

	public boolean containsParam(String name) {
		return mParams.containsKey(name);
	}

	public String getAudioCodec() {
		return mAudioCodec;
	}

	public void setAudioCodec(String audioCodec) {
		mAudioCodec = audioCodec;
	}

	public String getVideoCodec() {
		return mVideoCodec;
	}

	public void setVideoCodec(String videoCodec) {
		mVideoCodec = videoCodec;
	}

	/** Once the call was in a conference, it stays marked. */
	public void setInConference(boolean inConference) {
		mWasInConference |= inConference;
	}

	public boolean wasInConference() {
		return mWasInConference;
	}

	public boolean isOneWayAudio() {
		return mOneWayAudio;
	}

	public void setOneWayAudio(boolean oneWayAudio) {
		mOneWayAudio = oneWayAudio;
	}

	public boolean isNetworkAddressChanged() {
		return mNetworkAddressChanged;
	}

	public void setNetworkAddressChanged(boolean networkAddressChanged) {
		mNetworkAddressChanged = networkAddressChanged;
	}

	/** The data connection type during the call; null when not known. */
	public IConnectivityCtrlObserver.EDataConType getDataConnType() {
		return mDataConnType;
	}

	public void setDataConnType(IConnectivityCtrlObserver.EDataConType dataConnType) {
		mDataConnType = dataConnType;
	}

	public String getVQmonReport() {
		return mVQmonReport;
	}

	public void setVQmonReport(String vqmonReport) {
		mVQmonReport = vqmonReport;
	}
}
