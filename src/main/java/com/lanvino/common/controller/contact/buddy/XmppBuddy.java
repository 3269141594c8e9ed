package com.lanvino.common.controller.contact.buddy;

import android.graphics.Bitmap;

/**
 * An XMPP roster item, with the vCard fetched for it.
 */
public class XmppBuddy extends Buddy {

	private VCard mVCard;

	@Override
	public EBuddyType getBuddyType() {
		return EBuddyType.XMPP;
	}

	public VCard getVCard() {
		return mVCard;
	}

	public void setVCard(VCard aVCard) {
		mVCard = aVCard;
	}

	/** The vCard's avatar when there is one. */
	@Override
	public Bitmap getAvatarIcon() {
		if (mVCard != null && mVCard.getAvatar() != null)
			return mVCard.getAvatar();
		return super.getAvatarIcon();
	}
}
