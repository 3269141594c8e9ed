/*
 * Contract for an indexable, uniquely identified item that wraps a Buddy and exposes its first and
 * last name, note, avatar bitmap and presence drawable.
 */
package com.lanvino.common.uireusable.datatypes;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.customelements.internal.views.indexer.IndexedItem;

public interface IBuddyListItem extends IndexedItem, IIdentifiableDataItem {
    Buddy getBuddy();
    String getFirstName();
    String getLastName();
    String getNote();
    Bitmap getAvatarIcon();
    Drawable getPresenceIcon();
}
