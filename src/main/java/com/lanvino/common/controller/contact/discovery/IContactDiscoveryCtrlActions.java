package com.lanvino.common.controller.contact.discovery;
public interface IContactDiscoveryCtrlActions {  }
