package com.lanvino.common.util.broadworks;

/**
 * A request to the BroadWorks XSI server failed, or its answer could not be read.
 */
public class BroadWorksException extends Exception
{
	public BroadWorksException(String message) {
		super(message);
	}
}
