package com.lanvino.common.controller.settings.branding;

/**
 * Network interface an account prefers.
 */
public enum ENetworkInterfaceType {
    Default,
    Vpn;

    /**
     * Case-insensitive lookup by constant name; null or no match throws IllegalArgumentException.
     */
    public static ENetworkInterfaceType valueOfIgnoreCase(String name) {
        if (name == null)
            throw new IllegalArgumentException();
        for (ENetworkInterfaceType value : values()) {
            if (value.name().equalsIgnoreCase(name.trim()))
                return value;
        }
        throw new IllegalArgumentException("No ENetworkInterfaceType " + name);
    }
}
