package com.lanvino.voip.uicontroller.statusbar;

/**
 * What a status bar update is about (see INotificationsUiController.updateStatusBar).
 */
public enum EStatusBarContext {
}
