package com.lanvino.common.uiframework.presenters;

/**
 * Marks the enums of event types a presenter fires to its observer.
 */
public interface IPresenterEventTypeEnum {
}
