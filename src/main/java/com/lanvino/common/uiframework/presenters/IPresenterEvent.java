package com.lanvino.common.uiframework.presenters;

/**
 * An event fired by a presenter: its type and the data that goes with it (may be null).
 */
public interface IPresenterEvent<EventType extends IPresenterEventTypeEnum, EventData> {
	EventType getType();

	EventData getData();
}
