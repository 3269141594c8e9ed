package com.lanvino.common.uiframework.presenters;

/**
 * Implemented by the enums of event types a presenter fires to its observer.
 */
public interface IPresenterEventTypeEnum {
	/**
	 * @return the event type itself (the enum constant)
	 */
	IPresenterEventTypeEnum getType();
}
