package com.lanvino.common.util.statecharts;

import java.util.ArrayList;
import java.util.List;

/**
 * A transition from one state to another, taken on its event (or, without an event, at once)
 * when its guard allows it. The states to leave and to enter are worked out once, from the
 * common ancestor of both ends.
 */
public class Transition {

    Event event;
    IGuard guard;
    IAction action;
    /** States to leave, innermost first. */
    List<SimpleState> deactivate = new ArrayList<SimpleState>();
    /** States to enter, outermost first. */
    List<SimpleState> activate = new ArrayList<SimpleState>();

    public Transition(SimpleState start, SimpleState end, Event event, IAction action) {
        this(start, end, event, null, action);
    }

    public Transition(SimpleState start, SimpleState end, Event event, IGuard guard, IAction action) {
        this.event = event;
        this.guard = guard;
        this.action = action;
        start.addTransition(this);

        List<SimpleState> up = path(start);
        List<SimpleState> down = path(end);
        // Drop the common ancestors; a transition to itself leaves and re-enters the state.
        int common = 0;
        while (common < up.size() && common < down.size() && up.get(common) == down.get(common)
                && !(common == up.size() - 1 || common == down.size() - 1))
            common++;
        for (int i = up.size() - 1; i >= common; i--)
            deactivate.add(up.get(i));
        for (int i = common; i < down.size(); i++)
            activate.add(down.get(i));
    }

    /** The state and its ancestors, outermost first. */
    private static List<SimpleState> path(SimpleState s) {
        List<SimpleState> p = new ArrayList<SimpleState>();
        for (SimpleState x = s; x != null; x = x.parentState)
            p.add(0, x);
        return p;
    }

    boolean hasEvent() {
        return event != null;
    }

    boolean allowed(Context context, Parameter parameter) {
        return guard == null || guard.check(context, parameter);
    }

    boolean execute(Event event, Context context, Parameter parameter) {
        if (this.event != null && (event == null || !this.event.equals(event, context, parameter)))
            return false;
        if (!allowed(context, parameter))
            return false;
        // Leaving the outermost state also leaves the active states nested in it.
        if (!deactivate.isEmpty())
            deactivate.get(deactivate.size() - 1).deactivate(context, parameter);
        if (action != null)
            action.execute(context, parameter);
        for (SimpleState s : activate) {
            if (!context.isActive(s)) {
                context.activate(s);
                s.activate(context, parameter);
            }
        }
        return true;
    }
}
