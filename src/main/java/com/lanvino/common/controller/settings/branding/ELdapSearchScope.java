package com.lanvino.common.controller.settings.branding;

/**
 * LDAP search scope (base object, one level, whole subtree).
 */
public enum ELdapSearchScope {
    Base,
    OneLevel,
    Subtree;

    /**
     * Case-insensitive lookup by constant name; null or no match throws IllegalArgumentException.
     */
    public static ELdapSearchScope valueOfIgnoreCase(String name) {
        if (name == null)
            throw new IllegalArgumentException();
        for (ELdapSearchScope value : values()) {
            if (value.name().equalsIgnoreCase(name.trim()))
                return value;
        }
        throw new IllegalArgumentException("No ELdapSearchScope " + name);
    }
}
