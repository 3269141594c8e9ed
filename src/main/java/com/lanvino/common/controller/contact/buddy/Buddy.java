/*
 * Holds a buddy's account, IM address, names, presence and team flag. From these it derives what
 * list items and chip entries show: display name, first name, index letter, note, avatar and
 * presence icon. Subclasses supply only the buddy type. Values taken from presence are empty or
 * null while no presence is set.
 */
package com.lanvino.common.controller.contact.buddy;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.dalrotra.chips.ChipEntry;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uireusable.datatypes.IBuddyListItem;
import com.lanvino.common.util.Utils;

/**
 * A contact with presence on an IM account (a SIP buddy or an XMPP roster item). The account is
 * held by its nickname.
 */
public abstract class Buddy implements IBuddyListItem, ChipEntry, Comparable<Buddy> {

	/**
	 * ALL passes every buddy. SIP and XMPP pass only buddies whose getBuddyType is that same
	 * value.
	 */
	public enum EBuddyType {
		ALL, SIP, XMPP;

		public boolean applyFilter(Buddy aBuddy) {
			return this == ALL || aBuddy.getBuddyType() == this;
		}
	}

	private String mAccount;
	private String mImAddress;
	private String mDisplayName;
	private String mFirstName;
	private String mLastName;
	private Presence mPresence;
	private boolean mTeamBuddy;

	public abstract EBuddyType getBuddyType();

	public String getAccount() {
		return mAccount;
	}

	public void setAccount(String aAccount) {
		mAccount = aAccount;
	}

	public String getImAddress() {
		return mImAddress;
	}

	public void setImAddress(String aImAddress) {
		mImAddress = aImAddress;
	}

	/** The set display name, else first and last name, else the IM address. */
	@Override
	public String getDisplayName() {
		// Example: with no display name, first name "Ann" and a null last name, the result is
		// "Ann". With both names null, the joined name trims to "" and the IM address is returned,
		// which may itself be null.
		if (!TextUtils.isEmpty(mDisplayName))
			return mDisplayName;
		// The space joins the two parts, and trim drops it when either part is missing.
		String name = ((mFirstName == null ? "" : mFirstName) + " " + (mLastName == null ? "" : mLastName)).trim();
		return TextUtils.isEmpty(name) ? mImAddress : name;
	}

	public void setDisplayName(String aDisplayName) {
		mDisplayName = aDisplayName;
	}

	/** A buddy known only by its display name (an XMPP roster item) shows that name as its first name in the lists. */
	@Override
	public String getFirstName() {
		// With both names empty this goes through getDisplayName, so it gives the set display name
		// or, failing that, the IM address.
		return TextUtils.isEmpty(mFirstName) && TextUtils.isEmpty(mLastName) ? getDisplayName() : mFirstName;
	}

	public void setFirstName(String aFirstName) {
		mFirstName = aFirstName;
	}

	@Override
	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String aLastName) {
		mLastName = aLastName;
	}

	public Presence getPresence() {
		return mPresence;
	}

	public void setPresence(Presence aPresence) {
		mPresence = aPresence;
	}

	public boolean isTeamBuddy() {
		return mTeamBuddy;
	}

	public void setTeamBuddy(boolean aTeamBuddy) {
		mTeamBuddy = aTeamBuddy;
	}

	@Override
	public Buddy getBuddy() {
		return this;
	}

	@Override
	public String getNote() {
		// Gives "" rather than null when there is no presence.
		return mPresence != null ? mPresence.getPresenceNote() : "";
	}

	@Override
	public Bitmap getAvatarIcon() {
		return mPresence != null ? mPresence.getImage() : null;
	}

	@Override
	public Drawable getPresenceIcon() {
		// Both the presence and its status must be non-null before the icon is asked for.
		return mPresence != null && mPresence.getStatus() != null ? mPresence.getStatus().getIcon() : null;
	}

	@Override
	public Object getUniqueIdentifier() {
		// Pairs account and IM address into the key that IBuddyCtrlEvents.getBuddy(String) looks
		// up.
		return ImpsUtils.getBuddyKey(mAccount, mImAddress);
	}

	@Override
	public char getIndexLetter() {
		// When Utils.mDisplayOrder is 2 and a last name is set, the last name gives the letter.
		// Otherwise the display name gives it.
		String name = Utils.mDisplayOrder == 2 && !TextUtils.isEmpty(mLastName) ? mLastName : getDisplayName();
		// An empty name gives a space. Letters are upper-cased and other characters are returned
		// as they are, so "bob" gives 'B' and "7eleven" gives '7'.
		char letter = TextUtils.isEmpty(name) ? ' ' : name.charAt(0);
		if (Character.isLetter(letter))
			letter = Character.toUpperCase(letter);
		return letter;
	}

	/** By display name, ignoring case. */
	@Override
	public int compareTo(Buddy aOther) {
		// getDisplayName returns null when the names and the IM address are all unset. Null counts
		// as "" here, so sorting does not throw.
		String name = getDisplayName() == null ? "" : getDisplayName();
		String other = aOther.getDisplayName() == null ? "" : aOther.getDisplayName();
		return name.compareToIgnoreCase(other);
	}

	@Override
	public String toString() {
		return getBuddyType() + " " + mAccount + " " + mImAddress;
	}
}
