package com.lanvino.common.util.statecharts;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime data of one state in one Context.
 */
public class StateData {
    /** The state is active. */
    boolean active;
    /** When the state was last entered (System.currentTimeMillis). */
    long currentTime;
    /** Active substate of a container; for a history state, the remembered substate. */
    SimpleState currentState;
    /** Timed events armed while the state is active. */
    List<TimedEvent> timedEvents = new ArrayList<TimedEvent>();

    public boolean isActive() {
        return active;
    }

    public long getCurrentTime() {
        return currentTime;
    }
}
