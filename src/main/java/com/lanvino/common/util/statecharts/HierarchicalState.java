/*
 * Composite state that runs one active child at a time. Dispatch first hands the event to that
 * child and tries this state's own transitions only when the child did not handle it or has
 * finished. Deactivation may record history, exits the child, then exits this state.
 */
package com.lanvino.common.util.statecharts;

public class HierarchicalState extends StateContainer {

    /**
     * Optional history pseudo state that records the active child when this state is left.
     */
    PseudoState history = null;

    public HierarchicalState(String name, StateContainer parent,
                             IAction entryAction, IAction doAction, IAction exitAction)
            throws StatechartException {
        super(name, parent, entryAction, doAction, exitAction);
        // Inside a concurrent parent, this state also registers itself as one of its regions.
        if (parent instanceof ConcurrentState) {
            ((ConcurrentState) parent).addRegion(this);
        }
    }

    void deactivate(Context context, Parameter parameter) {
        if (context.isActive(this)) {
            StateData statedata = context.getData(this);
            if (statedata == null) {
                super.deactivate(context, parameter);
            } else {
                // History is saved only for a meaningful child: not the start state, not the
                // history state itself, and not a final state.
                if (history != null && statedata.currentState != startState
                        && statedata.currentState != history
                        && !(statedata.currentState instanceof FinalState)) {
                    history.storeHistory(context);
                }
                if (statedata.currentState != null) {
                    // The child is exited before this state, so exits run innermost first.
                    statedata.currentState.deactivate(context, parameter);
                }
                statedata.currentState = null;
                super.deactivate(context, parameter);
            }
        }
    }

    boolean dispatch(Context context, Event event, Parameter parameter) {
        boolean rc;
        Transition t;
        if (!context.isActive(this)) {
            rc = false;
        } else {
            StateData statedata = context.getData(this);
            // On the first dispatch the start state is entered lazily. Context.activate sets this
            // state's currentState to it when it is the start state's parent, and the next line
            // relies on that.
            if (statedata.currentState == null && startState != null) {
                context.activate(startState);
                statedata.currentState.activate(context, parameter);
            }
            rc = false;
            if (statedata.currentState != null)
                rc = statedata.currentState.dispatch(context, event, parameter);
            // The child is consulted first, and this state's own transitions only when the child
            // did not consume the event or is final.
            if (!rc || statedata.currentState instanceof FinalState) {
                if (context.isActive(this)) {
                    for (int i = 0; i < transitions.size(); i++) {
                        t = transitions.get(i);
                        // Outside a final child, only event-triggered transitions are tried. Once
                        // the child is final, an eventless transition is tried with a null event,
                        // and event transitions still get the real event. The first one to execute
                        // wins, in list order.
                        if (statedata.currentState instanceof FinalState
                                || t.hasEvent()) {
                            // Completion transitions fire once the final state is reached
                            if (statedata.currentState instanceof FinalState
                                    && !t.hasEvent()) {
                                if (t.execute(null, context, parameter))
                                    return true;
                            }
                            if (t.execute(event, context, parameter))
                                return true;
                        }
                    }
                    rc = false;
                }
            }
        }
        return rc;
    }
}
