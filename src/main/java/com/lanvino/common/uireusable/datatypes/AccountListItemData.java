package com.lanvino.common.uireusable.datatypes;

/**
 * One row of the account list: the account id, name, info line and error, whether it is the
 * primary account and whether (and how) it can be switched, and its status icons (-1 for none).
 */
public class AccountListItemData {
    public int id;
    public String name;
    public String info;
    public String error;
    public boolean isPrimary;
    public boolean isSwitchable;
    public boolean isSwitchedOn;
    public int mainIcon;
    public int gcmIcon;
    public int syncIcon;

    public AccountListItemData(int id, String name, String info, String error, boolean isPrimary,
                               boolean isSwitchable, boolean isSwitchedOn, int mainIcon, int gcmIcon, int syncIcon) {
        this.id = id;
        this.name = name;
        this.info = info;
        this.error = error;
        this.isPrimary = isPrimary;
        this.isSwitchable = isSwitchable;
        this.isSwitchedOn = isSwitchedOn;
        this.mainIcon = mainIcon;
        this.gcmIcon = gcmIcon;
        this.syncIcon = syncIcon;
    }

    /** A row stands for its account: rows with the same account id are equal. */
    @Override
    public boolean equals(Object other) {
        return other instanceof AccountListItemData && ((AccountListItemData) other).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
