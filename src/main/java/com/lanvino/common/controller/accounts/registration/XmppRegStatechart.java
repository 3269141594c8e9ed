/*
 * XMPP counterpart that RegManager creates for Xmpp accounts; it only stores the base state, and
 * its enable, disable and destroy commands do nothing.
 */
package com.lanvino.common.controller.accounts.registration;

import com.lanvino.common.controller.accounts.Account;

public class XmppRegStatechart extends RegStatechartBase 
{

	public XmppRegStatechart(RegManager mRegManager, Account account,
			IRegStatusObserver observer) {
		super(mRegManager, account, observer);
	}

	@Override
	public void enable() {
		
	}

	@Override
	public void disable() {
	}

	@Override
	public void destroy() {
		
	}

}
