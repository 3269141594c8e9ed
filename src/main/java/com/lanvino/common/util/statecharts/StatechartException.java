package com.lanvino.common.util.statecharts;

/**
 * A statechart was built wrongly (for example a second start state in one container).
 */
public class StatechartException extends Exception {

    public StatechartException(String message) {
        super(message);
    }
}
