package com.lanvino.common.controller.commlog;

import java.util.Date;

/**
 * One finished call, as it goes into the call log.
 */
public interface ICommLog {

	/** How the call ended. */
	enum ECallStatus {
		CALL_STATUS_ANSWERED,
		CALL_STATUS_MISSED,
		CALL_STATUS_CANCELLED,
		CALL_STATUS_TERMINATED
	}

	int getId();

	void setId(int aId);

	/** The id of the call in the phone controller. */
	int getOrigCallId();

	String getAccountNickname();

	String getAccountDomain();

	String getAccountUsername();

	/** 0 for an outgoing call, 1 for an incoming one. */
	int getDirection();

	ECallStatus getCallStatus();

	long getCallDuration();

	long getContactID();

	String getDisplayName();

	String getRemoteName();

	/** The remote number or user, possibly with "@domain". */
	String getRemoteExtension();

	String getRemoteDomain();

	String getForwardTo();

	Date getTime();

	String getRecordingFile();

	void setRecordingFile(String aRecordingFile);

	boolean isEnterpriseCall();

	/** True when the entry has what the call log needs: a time, a status and a remote number. */
	boolean validateCallLog();
}
