/*
 * Declares service management's UI actions type, which adds nothing to IUICtrlEvents, and its
 * state enum, which has only eIdle.
 */
package com.lanvino.voip.uicontroller.settings.bw;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * UI access to BroadWorks service management.
 */
public interface IBWServiceMgtUICtrlActions extends IUICtrlEvents {

    enum EBWServiceMgtUIState implements IUIStateEnum {
        eIdle
    }
}
