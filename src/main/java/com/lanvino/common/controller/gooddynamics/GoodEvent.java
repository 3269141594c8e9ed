/*
 * Value object for one broadcast event: a type from EGoodEventType plus the varargs parameters
 * given when it was made, stored without copying.
 */
package com.lanvino.common.controller.gooddynamics;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.Arrays;

public class GoodEvent {
    public enum EGoodEventType {
        AUTHORIZED,
        LOCKED,
        UPDATE_CONFIG,
        UPDATE_POLICY,
        UPDATE_SERVICES,
        WIPED,
        UPDATE_PLAN,
        UPDATE_IDLE_STATE;

        @Override
        public String toString() {
            // Keeps only the first letter upper case and turns underscores into spaces, so
            // UPDATE_IDLE_STATE becomes Update idle state.
            return (name().charAt(0) + name().substring(1).toLowerCase()).replace("_", " ");
        }
    }

    private EGoodEventType mType;
    private Object[] mParams;

    public GoodEvent(EGoodEventType aType, Object... params) {
        mType = aType;
        mParams = params;
        // The parameters are logged only when Utils.isEclipseBuild() returns true.
        if (Utils.isEclipseBuild())
            Log.d("MSH", Arrays.toString(params));
    }

    public EGoodEventType getType() {
        return mType;
    }

    public void setType(EGoodEventType type) {
        mType = type;
    }

    public Object[] getParams() {
        return mParams;
    }

    public void setParams(Object[] params) {
        mParams = params;
    }

    @Override
    public String toString() {
        return "Good event type: " + mType;
    }
}
