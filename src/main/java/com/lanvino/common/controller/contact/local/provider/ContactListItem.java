/*
 * Holds one contact entry for an indexed list. The name constructor works out the index letter
 * from a display name, upper-casing it when it is a letter. The id constructor only stores the id
 * and two name strings, so the letter keeps its default char value.
 */
package com.lanvino.common.controller.contact.local.provider;

import com.lanvino.common.customelements.internal.views.indexer.IndexedItem;
import com.lanvino.common.util.Utils;

/**
 * A tuple for a generic contact item.
 */

public class ContactListItem implements IndexedItem{
    public int id;
    public String name1;
    public String name2;
    
	char mLetter;

    public ContactListItem(String displayName) {
        // With a trailing space, for example "Ann " (length 4), indexOf + 1 gives 4, so Math.min
        // clamps it to 3 and the space itself becomes the letter.
        if (Utils.getContactDisplayOrder() == 2 && displayName.contains(" ")) {
            // index by the first character after the first space
            mLetter = displayName.charAt(Math.min(displayName.indexOf(" ") + 1, displayName.length() - 1));
        } else {
            mLetter = displayName.charAt(0);
        }
        if(Character.isLetter(mLetter)) mLetter = Character.toUpperCase(mLetter);
    }

    public ContactListItem(int id, String name1, String name2) {
        this.id = id;
        this.name1 = name1;
        this.name2 = name2;
    }

	@Override
	public char getIndexLetter() {
		return mLetter;
	}
}
