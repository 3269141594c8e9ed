package com.lanvino.common.controller;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of the root Controller.
 */
public interface IControllerObserver extends IRealCtrlObserver
{
}
