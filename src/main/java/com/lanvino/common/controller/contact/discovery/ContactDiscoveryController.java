package com.lanvino.common.controller.contact.discovery;
public class ContactDiscoveryController {  }
