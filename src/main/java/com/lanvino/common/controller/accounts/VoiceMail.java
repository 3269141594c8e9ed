/*
 * Carries one account's voicemail counts and waiting message, set at construction and read back
 * through the getters.
 */
package com.lanvino.common.controller.accounts;

/**
 * Message-waiting state of one account's voicemail box as reported by MWI.
 */
public class VoiceMail {

	/**
	 * The fields are public and not final, so code can also read or change them directly; the
	 * getters return whatever they hold at that moment.
	 */
	public String _accountNickname;
	public int _newMessageCount;
	public int _savedMessageCount;
	public String _mwiWaitingMsg;

	public VoiceMail(String accountNickname, int newMessageCount, int savedMessageCount, String mwiWaitingMsg) {
		_accountNickname = accountNickname;
		_newMessageCount = newMessageCount;
		_savedMessageCount = savedMessageCount;
		_mwiWaitingMsg = mwiWaitingMsg;
	}

	public String getAccountNickname() {
		return _accountNickname;
	}

	public int getNewMessageCount() {
		return _newMessageCount;
	}

	public int getSavedMessageCount() {
		return _savedMessageCount;
	}

	public String getMwiWaitingMsg() {
		return _mwiWaitingMsg;
	}
}
