package com.lanvino.voip.uicontroller.statusbar;

import com.lanvino.common.util.BriaError;

/**
 * A message for the user from the status bar controller: text, title, what part of the app it
 * is about and how it is shown (MSG_TYPE_STATUS as a toast, the others as an alert).
 */
public class StatusMessage {

	public enum EStatusMsgCategory {
		PHONE_CATEGORY,
		NETWORK_CATEGORY,
		LOGIN_CATEGORY,
		SEND_LOG_CATEGORY,
		OTHER_CATEGORY
	}

	public enum EStatusMsgType {
		MSG_TYPE_STATUS,
		MSG_TYPE_URGENT,
		MSG_TYPE_ERROR
	}

	public String Message;
	public String Title;
	public EStatusMsgCategory Category = EStatusMsgCategory.OTHER_CATEGORY;
	public EStatusMsgType Type = EStatusMsgType.MSG_TYPE_ERROR;

	public StatusMessage() {
	}

	/** An error message without a title. */
	public StatusMessage(String message, EStatusMsgCategory category) {
		Message = message;
		Category = category;
	}

	/** An error message without a title, showing the error's description. */
	public StatusMessage(BriaError error, EStatusMsgCategory category) {
		this(error.getDescription(), category);
	}

	public StatusMessage(String message, EStatusMsgCategory category, EStatusMsgType type) {
		Message = message;
		Category = category;
		Type = type;
	}

	public StatusMessage(String message, String title, EStatusMsgCategory category, EStatusMsgType type) {
		Message = message;
		Title = title;
		Category = category;
		Type = type;
	}

	@Override
	public String toString() {
		return "StatusMessage[" + Type + ", " + Category + ", " + Title + ": " + Message + "]";
	}
}
