package com.lanvino.common.controller.contact.buddy;

/**
 * A presence subscription request from someone who wants to add the user as a buddy.
 */
public interface IBuddyRequest {

	/** The kind of account the request came in on. */
	enum EBuddyRequestType { Sip, Xmpp, Genband }

	/** The answers to a Genband (watcher) request. */
	enum EGenbandResponseType { Approve, ApproveAndAdd, Decline, ShowOffline }

	/** The answers to an XMPP subscription request. */
	enum EXmppResponseType { Accept, Block, Ignore }

	String getUri();

	String getDisplayName();

	String getAccountNickname();

	EBuddyRequestType getType();
}
