package com.lanvino.common.uicf;

/**
 * Base type of the state enums of the UI controllers.
 */
public interface IUIStateEnum
{
}
