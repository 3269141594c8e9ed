/*
 * A state without entry, do or exit actions. A hierarchical parent that reaches it tries its
 * completion transitions.
 */
package com.lanvino.common.util.statecharts;

public class FinalState extends SimpleState {

    public FinalState(String name, StateContainer parent)
            throws StatechartException {
        super(name, parent, null, null, null);
    }

}
