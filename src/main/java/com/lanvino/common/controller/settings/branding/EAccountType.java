package com.lanvino.common.controller.settings.branding;

/**
 * Kind of account: SIP (calls, SMS, presence) or XMPP (chat and presence).
 */
public enum EAccountType {
    Sip,
    Xmpp;

    /**
     * Case-insensitive lookup by constant name; null or no match throws IllegalArgumentException.
     */
    public static EAccountType valueOfIgnoreCase(String name) {
        if (name == null)
            throw new IllegalArgumentException();
        for (EAccountType value : values()) {
            if (value.name().equalsIgnoreCase(name.trim()))
                return value;
        }
        throw new IllegalArgumentException("No EAccountType " + name);
    }
}
