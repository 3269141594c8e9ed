package com.lanvino.common.util.hfsm;

/**
 * Observer of a hierarchical state machine whose states share a context of type C.
 */
public interface IStateMachineObserver<C>
{
	<P, T extends BaseState<C>> void onCurrentStateChanged(T newState, P extraData);

	<TEvent> void onEventNotHandled(TEvent event);

	void onNewStateCreated(BaseState<C> newState);

	<T, P, K extends BaseState<C>> void onNewStateEntered(K newState, T onEnterData, P extraData);

	void onStateExited(BaseState<C> newState);
}
