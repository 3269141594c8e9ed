/*
 * Holds the runtime data of one statechart run, keyed by state. Activation creates or reuses a
 * StateData, marks it active and points the parent's data at the child. Deactivation either only
 * clears the active flag or drops the entry.
 */
package com.lanvino.common.util.statecharts;

import java.util.HashMap;
import java.util.Map;

public class Context {
    private Map<SimpleState, StateData> activeStates = new HashMap<SimpleState, StateData>();

    public boolean isActive(SimpleState state) {
        if (activeStates.containsKey(state)) {
            return getData(state).active;
        } else {
            return false;
        }
    }

    public StateData getData(SimpleState state) {
        return activeStates.get(state);
    }

    /**
     * The parent state must already have an entry in the map. Without one, get returns null and
     * setting its currentState throws.
     */
    void activate(SimpleState state) {
        StateData data = getData(state);
        if (data == null) {
            data = new StateData();
            activeStates.put(state, data);
        }
        data.active = true;
        data.currentTime = System.currentTimeMillis();
        // A freshly entered state starts with no active child.
        data.currentState = null;
        if (state.parentState != null) {
            StateData parentData = activeStates.get(state.parentState);
            parentData.currentState = state;
        }
    }

    void deactivate(SimpleState state) {
        if (activeStates.containsKey(state)) {
            StateData data = getData(state);

            // History pseudo states keep their data and are only marked inactive
            if (state instanceof PseudoState && (((PseudoState)state).type == 6 || ((PseudoState)state).type == 5)) {
                data.active = false;
            } else {
                // Ordinary states lose their timed events and their entry entirely, so isActive
                // reports false and a later activate starts from new data.
                data.timedEvents.clear();
                data.currentState = null;
                activeStates.remove(state);
            }
        }
    }

    /**
     * Returns the existing data or creates it without marking the state active.
     */
    StateData createRuntimedata(SimpleState s) {
        StateData data = activeStates.get(s);
        if (data == null) {
            data = new StateData();
            activeStates.put(s, data);
        }
        return data;
    }

    public void reset() {
        activeStates.clear();
    }

}
