package com.lanvino.common.mdm.gd.exceptions;

/**
 * A Good Dynamics service request could not be forwarded.
 */
public class GDServiceException extends Exception
{
	public GDServiceException(String message) {
		super(message);
	}
}
