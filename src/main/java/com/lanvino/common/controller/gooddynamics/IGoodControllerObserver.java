/*
 * Callback through which observers receive each GoodEvent the controller broadcasts.
 */
package com.lanvino.common.controller.gooddynamics;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IGoodControllerObserver extends IRealCtrlObserver
{
    public void onNewGoodEvent(GoodEvent aEvent);
}
