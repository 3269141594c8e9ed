/*
 * Callbacks the controller sends its observers: one after the result list changes and one when a
 * save is requested.
 */
package com.lanvino.common.controller.contact.ldap;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface ILdapContactCtrlObserver extends IRealCtrlObserver{

    public void onDirectoryContactListUpdated();
    public void onSaveLdapContactData();
    
}
