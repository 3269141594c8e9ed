package com.lanvino.common.uicf;

/**
 * Base type of every UI controller's observer.
 */
public interface IUICtrlObserver
{
}
