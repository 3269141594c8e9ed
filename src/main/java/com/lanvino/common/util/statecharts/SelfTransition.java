/*
 * Transition from a state to itself that only runs its action. The state is neither exited nor
 * re-entered, and its runtime data stays as it is.
 */
package com.lanvino.common.util.statecharts;

public class SelfTransition extends Transition {

    public SelfTransition(SimpleState state, Event event, IAction action) {
        super(state, state, event, action);
        // Emptying the inherited deactivate and activate lists leaves nothing to exit or enter
        // around the action.
        deactivate.clear();
        activate.clear();
    }

    public SelfTransition(SimpleState state, Event event, IGuard guard, IAction action) {
        super(state, state, event, guard, action);
        deactivate.clear();
        activate.clear();
    }

    boolean execute(Event event, Context context, Parameter parameter) {
        boolean executed;
        // A transition without an event matches any event, including null. One with an event needs
        // an equal, non-null event. The guard is checked last, so it runs only after the event
        // matches.
        if ((this.event == null || this.event.equals(event, context, parameter))
                && !(this.event != null && event == null) && allowed(context, parameter)) {
            if (action != null)
                action.execute(context, parameter);
            executed = true;
        } else {
            executed = false;
        }
        return executed;
    }

    boolean allowed(Context context, Parameter parameter) {
        return guard == null || guard.check(context, parameter);
    }
}
