/*
 * Carries a remote debug status notice as a Serializable value: a message and title tagged with a
 * severity type and a category. The convenience constructors set the title to the application
 * name. One builds a remote debug info message with a notification bar hint, and another turns a
 * BriaError into an error message. The no-argument constructor leaves every field null or false.
 */
package com.lanvino.common.controller.remotedebug;

import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Utils;

import java.io.Serializable;

public class RemoteDebugStatusMessage implements Serializable {
	
	/**
	 * Must stay unchanged for instances serialized earlier to deserialize into this class.
	 */
	private static final long serialVersionUID = -5503598387985901249L;

	public static enum EType{
		INFO,
		ERROR,
		WARNING;
	}
	
	public static enum ECategory{
		REMOTE_DEBUG,
		PHONE,
		OTHER;
	}
	
	private String message;
	private String title;
	private EType type;
	private ECategory category;
	/**
	 * Applicable only to info message.
	 * If true, indicates that, if possible, the message should be displayed on the notification bar.
	 */
	private boolean notifBar;
	
	public RemoteDebugStatusMessage(){}
	
	/**
	 * Unlike the other constructors, this one sets the fields directly, takes the title as given
	 * and leaves notifBar false.
	 */
	public RemoteDebugStatusMessage(String message, String title,
			ECategory category, EType msgType) {
		this.message = message;
		this.title = title;
		this.category = category;
		this.type = msgType;
	}

	public RemoteDebugStatusMessage(String message, ECategory category,	EType msgType) {
		setTitle(Utils.getApplicationName());
		setMessage(message);
		setType(msgType);
		setCategory(category);;
	}
	
	public RemoteDebugStatusMessage(String message, boolean notifBar) {
		setTitle(Utils.getApplicationName());
		setMessage(message);
		setType(EType.INFO);
		setCategory(ECategory.REMOTE_DEBUG);
		setNotifBar(notifBar);
	}

	public RemoteDebugStatusMessage(BriaError error, ECategory category){
		setTitle(Utils.getApplicationName());
		if (error != null){
			setMessage(error.getDescription());
		} else {
			// Falls back to the localized unknown-error resource string when no error is given.
			setMessage(Utils.getResourceString("tUnknownError"));
		}
		setType(EType.ERROR);
		setCategory(category);
	}
	
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public EType getType() {
		return type;
	}

	public void setType(EType type) {
		this.type = type;
	}

	public ECategory getCategory() {
		return category;
	}

	public void setCategory(ECategory category) {
		this.category = category;
	}

	public boolean getNotifBar() {
		return notifBar;
	}

	public void setNotifBar(boolean notifBar) {
		this.notifBar = notifBar;
	}

}
