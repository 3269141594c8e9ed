/*
 * Plain data holder for one iconized list row, read field by field by IconizedListAdapter. The
 * shorter constructors pass a null id, no badge and 0 for the missing right icon.
 */
package com.lanvino.common.uiframework.lists.iconized;

public class IconizedListItem {
    public String name;
    /**
     * 0 here or in iconRightId means no icon. A badge icon is used only when its id is above 0.
     */
    public int iconId;
    public BadgeInfo badge; //Nullable
    public Object id;
    public int iconRightId;

    public IconizedListItem(Object id, String name, int iconId, BadgeInfo badge, int iconRightId) {
        this.id = id;
        this.name = name;
        this.iconId = iconId;
        this. badge = badge;
        this.iconRightId = iconRightId;
    }

    public IconizedListItem(Object id, String name, int iconId, BadgeInfo badge) {
        this(id, name, iconId, badge, 0);
    }

    public IconizedListItem(String name, int iconId) {
        this(null, name, iconId, null);
    }

    public static class BadgeInfo {
        public int iconId;
        public String text;

        public BadgeInfo(int iconId, String text) {
            this.iconId = iconId;
            this.text = text;
        }
    }
}
