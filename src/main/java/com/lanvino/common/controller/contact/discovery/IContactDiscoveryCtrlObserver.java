package com.lanvino.common.controller.contact.discovery;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of the contact discovery.
 */
public interface IContactDiscoveryCtrlObserver extends IRealCtrlObserver {
}
