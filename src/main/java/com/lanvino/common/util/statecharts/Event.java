/*
 * Base class for events named by a string id. Another event matches when its toString equals this
 * id exactly.
 */
package com.lanvino.common.util.statecharts;

public abstract class Event {

    String id = new String();

    public Event() {
    }

    public Event(String id) {
        this.id = id;
    }

    public boolean equals(Event event, Context context, Parameter parameter) {
        return event != null && id.compareTo(event.toString()) == 0;
    }

    public String toString() {
        return id;
    }

}
