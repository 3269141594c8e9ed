package com.lanvino.common.util.hfsm;

/**
 * A state of a hierarchical state machine; all states of one machine share a context of type C.
 */
public abstract class BaseState<C>
{
	private final C mContext;

	protected BaseState(C context) {
		mContext = context;
	}

	public C getContext() {
		return mContext;
	}
}
