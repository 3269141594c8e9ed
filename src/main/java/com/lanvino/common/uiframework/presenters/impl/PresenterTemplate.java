/*
 * Minimal presenter skeleton: an event enum with no constants, an empty start hook, and an
 * onDestroy that only calls the base class.
 */
package com.lanvino.common.uiframework.presenters.impl;

import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;

public class PresenterTemplate extends AbstractPresenter
{
    private static final String TAG = PresenterTemplate.class.getSimpleName();

    public enum Events implements IPresenterEventTypeEnum
    {
        /**
         * The lone semicolon ends an empty constant list, which Java requires before the enum can
         * declare getType.
         */
        ;

        @Override
        public IPresenterEventTypeEnum getType()
        {
            return this;
        }
    }

    public void onScreenStart()
    {
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
