package com.lanvino.common.util.genband;

/**
 * A request to a Genband server (SOPI, WAM) or a Genband account lookup failed.
 */
public class GenbandException extends Exception
{
	public GenbandException(String message) {
		super(message);
	}
}
