/*
 * Non-cancelable, full-screen light dialog without a title bar, built on the main activity.
 */
package com.lanvino.voip.ui.provisioning;

import android.app.Dialog;

import com.lanvino.voip.ui.MainActivity;

public class HideMainActDlg extends Dialog {
	
    public HideMainActDlg(MainActivity mainAct)
    {
        super(mainAct, android.R.style.Theme_Light_NoTitleBar);
        setCancelable(false);
        
    }

}
