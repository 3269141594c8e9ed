package com.lanvino.common.uicf;

/**
 * Base type of every UI controller's actions interface.
 */
public interface IUICtrlEvents
{
}
