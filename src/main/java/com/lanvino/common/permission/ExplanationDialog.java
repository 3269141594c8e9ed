/*
 * Alert dialog that also stores the permission request code, so a caller can check which request
 * it belongs to.
 */
package com.lanvino.common.permission;

import android.content.Context;
import android.support.v7.app.AlertDialog;

public class ExplanationDialog extends AlertDialog {

    protected ExplanationDialog(Context context) {
        super(context);
    }

    private int mCode;
    
    void setCode(int code){
        mCode = code;
    }
    
    int getCode(){
        return mCode;
    }
}
