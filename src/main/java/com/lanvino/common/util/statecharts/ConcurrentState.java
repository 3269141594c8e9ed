/*
 * Runs several hierarchical regions in parallel inside one state. Entering the state enters every
 * region, and leaving it leaves each region before the state itself. An event is offered to every
 * region in turn.
 */
package com.lanvino.common.util.statecharts;

import java.util.ArrayList;
import java.util.List;

/**
 * A state whose regions (hierarchical children) are all active at the same time.
 */
public class ConcurrentState extends StateContainer {

    /**
     * Filled by addRegion; list order decides which region is entered first and sees an event
     * first.
     */
    List<HierarchicalState> regions = new ArrayList<HierarchicalState>();

    public ConcurrentState(String name, StateContainer parent, IAction entryAction, IAction doAction,
                           IAction exitAction) throws StatechartException {
        super(name, parent, entryAction, doAction, exitAction);
    }

    void addRegion(HierarchicalState region) {
        regions.add(region);
    }

    void activate(Context context, Parameter parameter) {
        super.activate(context, parameter);
        for (HierarchicalState region : regions) {
            // A region already active, for example one entered as part of a transition's target
            // path, is not entered twice.
            if (!context.isActive(region)) {
                context.activate(region);
                region.activate(context, parameter);
            }
        }
    }

    void deactivate(Context context, Parameter parameter) {
        for (HierarchicalState region : regions)
            region.deactivate(context, parameter);
        super.deactivate(context, parameter);
    }

    /**
     * Every region gets the event; then the state's own transitions are tried if no region took it.
     */
    boolean dispatch(Context context, Event event, Parameter parameter) {
        if (!context.isActive(this))
            return false;
        boolean handled = false;
        // Iterates a copy so the loop is unaffected if the region list changes during dispatch;
        // once a region's transition has left this state, the loop stops and reports the event as
        // handled.
        for (HierarchicalState region : new ArrayList<HierarchicalState>(regions)) {
            if (region.dispatch(context, event, parameter))
                handled = true;
            if (!context.isActive(this))
                return true;
        }
        return handled || super.dispatch(context, event, parameter);
    }
}
