package com.lanvino.common.uireusable.busevents;

/**
 * This bus event is an empty one, it doesn't carry any data.
 */
public class GroupChatPickerEvent
{
}
