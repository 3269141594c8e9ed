/*
 * Declares a presenter that adds nothing to AbstractPresenter except one event type whose getType
 * returns itself.
 */
package com.lanvino.voip.ui.v2.presenters;

import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;

public class CallLogPresenter extends AbstractPresenter {

    public enum Events implements IPresenterEventTypeEnum {
        EVENT1;

        @Override
        public IPresenterEventTypeEnum getType() {
            return this;
        }
    }

}
