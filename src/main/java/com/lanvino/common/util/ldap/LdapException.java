package com.lanvino.common.util.ldap;

/**
 * A directory (LDAP) search or lookup failed.
 */
public class LdapException extends Exception
{
	public LdapException(String message) {
		super(message);
	}
}
