/*
 * Pseudo states register themselves with their container when built and, when entered, move
 * straight on. A start state becomes the container's entry point, and a history state resumes the
 * substate it stored. In any other case, the first eventless transition whose guard passes is
 * fired.
 */
package com.lanvino.common.util.statecharts;

/**
 * Start, junction and history states: they are passed through, never stayed in.
 */
public class PseudoState extends SimpleState {

    public static final int pseudostate_start = 1;
    public static final int pseudostate_junction = 2;
    public static final int pseudostate_fork = 3;
    public static final int pseudostate_join = 4;
    public static final int pseudostate_history = 5;
    public static final int pseudostate_deep_history = 6;

    int type;

    public PseudoState(String name, StateContainer parent, int type) throws StatechartException {
        super(name, parent, null, null, null);
        this.type = type;
        if (type == pseudostate_start) {
            if (parent == null)
                throw new StatechartException("Start state " + name + " needs a parent");
            // Each container may have only one start state; a second one is rejected when it is
            // built.
            if (parent.startState != null)
                throw new StatechartException("Second start state " + name + " in " + parent);
            parent.startState = this;
        } else if (type == pseudostate_history || type == pseudostate_deep_history) {
            if (!(parent instanceof HierarchicalState))
                throw new StatechartException("History state " + name + " needs a hierarchical parent");
            ((HierarchicalState) parent).history = this;
        }
    }

    /**
     * Remembers the parent's current substate.
     */
    void storeHistory(Context context) {
        // Nothing is stored when the parent has no runtime data in this context.
        StateData parentData = context.getData(parentState);
        if (parentData != null)
            context.createRuntimedata(this).currentState = parentData.currentState;
    }

    /**
     * A history state goes on to the remembered substate; otherwise (or with nothing
     * remembered) the first outgoing transition whose guard allows it is taken at once.
     */
    void activate(Context context, Parameter parameter) {
        if (type == pseudostate_history || type == pseudostate_deep_history) {
            StateData data = context.getData(this);
            SimpleState stored = data != null ? data.currentState : null;
            if (stored != null) {
                // The history pseudo state is marked inactive before the remembered substate is
                // marked active and entered.
                context.deactivate(this);
                context.activate(stored);
                stored.activate(context, parameter);
                return;
            }
        }
        for (int i = 0; i < transitions.size(); i++) {
            // Passing a null event makes any transition that needs an event refuse, so only
            // eventless ones can fire; if none fires, nothing further happens.
            if (transitions.get(i).execute(null, context, parameter))
                return;
        }
    }
}
