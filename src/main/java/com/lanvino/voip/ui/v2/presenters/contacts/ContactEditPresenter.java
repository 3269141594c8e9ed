/*
 * Declares the bundle keys, action values and the single CONTACT_DELETED event type for a contact
 * edit screen; the class holds no state or behaviour of its own.
 */
package com.lanvino.voip.ui.v2.presenters.contacts;

import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;

public class ContactEditPresenter extends AbstractPresenter
{

    public static final String KEY_SCREEN_ACTION = "SCREEN_ACTION";
    public static final String ACTION_ADD_CONTACT = "ADD_CONTACT";
    public static final String ACTION_ADD_SIP_BUDDY = "ADD_SIP_BUDDY";
    public static final String KEY_CONTACT_ID = "CONTACT_ID";
    public static final String KEY_ACCOUNT_NICKNAME = "ACCOUNT_NICKNAME";

    public enum Events implements IPresenterEventTypeEnum {
        CONTACT_DELETED;

        @Override
        public IPresenterEventTypeEnum getType() {return this;}
    }
}
