package com.lanvino.common.uireusable.featurex;

/**
 * Implemented by whatever hosts the login pages. Pages report their state changes through it and
 * read the current state back.
 */
public interface ILoginFlow {
	/**
	 * Called by {@link ILoginPage}s to declare a state change that leads to a pause
	 * in the flow.
	 *
	 * @param state       desired state
	 * @param shouldPause {@code true} to pause the flow, {@code false} to continue
	 * @return false if chosen state is not valid, true otherwise
	 */
	boolean changeState(@LoginState int state, boolean shouldPause);

	/**
	 * Get the current state of the feature.
	 *
	 * @return the current state of the feature
	 */
	@LoginState
	int getState();
}
