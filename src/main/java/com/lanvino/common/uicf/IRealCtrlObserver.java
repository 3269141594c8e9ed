package com.lanvino.common.uicf;

/**
 * Base type of every real (back end) controller's observer.
 */
public interface IRealCtrlObserver
{
}
