package com.lanvino.common.uireusable.busevents;

/**
 * This bus event is to notify all the handlers that a search was opened or if user went back to original state
 */
public class SearchHandlerEvent
{
    /**
     * The constructor accepts any int; only these two values are defined.
     */
    public final static int EVENT_SEARCH_OPENED = 0, EVENT_SEARCH_CLOSED = 1;

    private int mEventType;

    public int getEventType()
    {
        return mEventType;
    }

    public SearchHandlerEvent( int eventType )
    {
        mEventType = eventType;
    }
}
