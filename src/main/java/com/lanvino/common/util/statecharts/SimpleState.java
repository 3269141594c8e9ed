package com.lanvino.common.util.statecharts;

import java.util.ArrayList;
import java.util.List;

/**
 * A state without substates: entry, do and exit actions plus its outgoing transitions.
 */
public class SimpleState {

    String name;
    StateContainer parentState;
    IAction entryAction;
    IAction doAction;
    IAction exitAction;
    List<Transition> transitions = new ArrayList<Transition>();

    public SimpleState(String name, StateContainer parent, IAction entryAction, IAction doAction, IAction exitAction)
            throws StatechartException {
        this.name = name;
        this.parentState = parent;
        this.entryAction = entryAction;
        this.doAction = doAction;
        this.exitAction = exitAction;
    }

    void addTransition(Transition t) {
        transitions.add(t);
    }

    /**
     * Runs entry and do actions and arms the timed events of the outgoing transitions. The
     * state's data must already be activated in the context.
     */
    void activate(Context context, Parameter parameter) {
        StateData data = context.createRuntimedata(this);
        for (Transition t : transitions) {
            if (t.event instanceof TimedEvent)
                data.timedEvents.add((TimedEvent) t.event);
        }
        if (entryAction != null)
            entryAction.execute(context, parameter);
        if (doAction != null)
            doAction.execute(context, parameter);
    }

    void deactivate(Context context, Parameter parameter) {
        if (exitAction != null)
            exitAction.execute(context, parameter);
        context.deactivate(this);
    }

    /**
     * Fires the first outgoing transition that takes the event.
     */
    boolean dispatch(Context context, Event event, Parameter parameter) {
        if (!context.isActive(this))
            return false;
        for (int i = 0; i < transitions.size(); i++) {
            if (transitions.get(i).execute(event, context, parameter))
                return true;
        }
        return false;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
