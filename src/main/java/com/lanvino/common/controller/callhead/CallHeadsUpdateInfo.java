package com.lanvino.common.controller.callhead;

import java.util.Set;

/**
 * One update of the call heads for the service: heads added, deleted and unchanged, and whether
 * heads are shown.
 */
public class CallHeadsUpdateInfo {

	public final Set<CallHeadData> added;
	public final Set<CallHeadData> deleted;
	public final Set<CallHeadData> same;
	public final boolean showHeads;

	public CallHeadsUpdateInfo(Set<CallHeadData> added, Set<CallHeadData> deleted, Set<CallHeadData> same, boolean showHeads) {
		this.added = added;
		this.deleted = deleted;
		this.same = same;
		this.showHeads = showHeads;
	}
}
