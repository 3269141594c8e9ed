package com.lanvino.common.controller.contact.discovery;
public interface IContactDiscoveryCtrlObserver extends com.lanvino.common.uicf.IRealCtrlObserver {  }
