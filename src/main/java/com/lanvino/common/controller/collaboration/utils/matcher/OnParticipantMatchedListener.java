package com.lanvino.common.controller.collaboration.utils.matcher;

/**
 * Told when a conference participant was matched to a contact or buddy (or to nothing, keeping its
 * own name).
 */
public interface OnParticipantMatchedListener {

	void onParticipantMatched(ParticipantMatch aMatch);
}
