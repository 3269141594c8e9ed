/*
 * Event tagged with a random per-instance UUID and carrying a settable timeout.
 */
package com.lanvino.common.util.statecharts;

import java.util.UUID;

public class TimedEvent extends Event {

    private UUID uuid;
    private long timeout;

    public TimedEvent(long timeout) {
        super("TimedEvent");
        uuid = UUID.randomUUID();
        this.timeout = timeout;
    }

    @Override
    public boolean equals(Event event, Context context, Parameter parameter) {
        // UUIDs are compared by reference and each constructor makes a fresh one, so only this
        // same instance matches.
        return event instanceof TimedEvent == true && ((TimedEvent) event).uuid == this.uuid;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }


}
