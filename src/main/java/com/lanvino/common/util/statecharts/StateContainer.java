/*
 * Base for states that hold child states, adding the start pseudo state a hierarchical state
 * enters on its first dispatch.
 */
package com.lanvino.common.util.statecharts;

public abstract class StateContainer extends SimpleState {

    protected PseudoState startState = null;

    public StateContainer(String name, StateContainer parent,
                          IAction entryAction, IAction doAction,
                          IAction exitAction) throws StatechartException {
        super(name, parent, entryAction, doAction, exitAction);
    }

}
