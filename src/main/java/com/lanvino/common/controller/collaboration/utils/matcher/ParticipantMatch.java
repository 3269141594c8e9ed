package com.lanvino.common.controller.collaboration.utils.matcher;

import android.graphics.Bitmap;

import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;

/**
 * What a conference participant was matched to: the contact and/or buddy found for it, the name
 * and photo to show, and the participant's key.
 */
public class ParticipantMatch {

	public final ContactFullInfo contact;
	public final Buddy buddy;
	public final String displayName;
	public final Bitmap photo;
	public final MatcherKey key;

	/** A participant matched to nothing: it keeps the given name and has no photo. */
	public ParticipantMatch(MatcherKey aKey, String aDisplayName) {
		this(null, null, aDisplayName, null, aKey);
	}

	public ParticipantMatch(ContactFullInfo aContact, Buddy aBuddy, String aDisplayName, Bitmap aPhoto, MatcherKey aKey) {
		contact = aContact;
		buddy = aBuddy;
		displayName = aDisplayName;
		photo = aPhoto;
		key = aKey;
	}

	@Override
	public String toString() {
		return "{" + displayName + ", contact: " + (contact != null) + ", buddy: " + (buddy != null) + ", photo: " + (photo != null) + "}";
	}
}
