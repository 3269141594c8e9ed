package com.lanvino.common.util.http;

/**
 * Kinds of requests a sendlog HttpOperation makes.
 */
public enum EHttpOperationType
{
	/** HEAD: does the resource exist. */
	EHttpHead,
	/** WebDAV MKCOL: create a folder. */
	EHttpMakeDir,
	/** PUT the file. */
	EHttpPut,
	/** POST the file as a form upload, with Basic authentication. */
	EHttpPost4Simplified
}
