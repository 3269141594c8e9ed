/*
 * Lists the calls callers use to show, hide and dismiss tracked dialogs and menus, to check
 * whether a dialog is listed, and to set and read three showing-flags.
 */
package com.lanvino.common.controller.dialog;

import android.app.Dialog;
import android.view.Menu;

public interface IDialogCtrlActions
{
    void show(Dialog aDialog);

    void show(Dialog aDialog, boolean dismissAfterReturning);

    void show(Dialog aDialog, String type);

    /**
     * A type limits tracking to one dialog per type; dismissAfterReturning stops the dialog from
     * being reshown after calls end.
     */
    void show(Dialog aDialog, String type, boolean dismissAfterReturning);

    void hide(Dialog aDialog);

    void show(Menu aMenu);

    void dismiss(Menu aMenu);

    void dismiss(Dialog aDialog);

    void dismissAllDialogs();

    boolean isInList(Dialog aDialog, String aType);

    void setIsEulaShowing(boolean isEulaShowing);

    boolean isEulaShowing();

    void setIsDozeModeShowing(boolean isDozeModeShowing);

    boolean isDozeModeShowing();

    void setIsPhonePermissionShowing(boolean isPhonePermissionShowing);

    boolean isPhonePermissionShowing();
}
