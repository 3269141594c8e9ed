/*
 * Binds favorite contacts from the advanced data provider into the shared contact row. Each row
 * gets a photo, an optional preferred-address note, and the name split at its first space and
 * ordered by the display order setting. Unlike the other contact adapters, it applies no
 * sort-order bolding. The nested photo loader sizes images to the generic thumbnail dimension.
 */
package com.lanvino.common.uireusable.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.lanvino.common.R;
import com.lanvino.common.controller.contact.local.favorites.FavoriteDataItem;
import com.lanvino.common.uireusable.ContactImageLoader;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.util.Utils;

public class FavoriteListAdapter extends AbstractContactAdapter<FavoriteDataItem> {

	public FavoriteListAdapter(RecyclerView rv, FavoritePhotoLoader imageLoader) {
		super(rv, imageLoader);
	}

	@Override
	protected void onNewViewHolderReady(ViewHolder holder, int viewType) {}

	@Override
	protected void onUpdateNeeded(ViewHolder holder, int pos) {
        IFilterableDataProvider<FavoriteDataItem> dataProvider = getAdvancedDataProvider();

        // Without an advanced provider nothing is bound.
        if (dataProvider != null) {
            FavoriteDataItem item = dataProvider.getItemAt(pos);

			// String.valueOf turns a null uri into text, so a null uri still yields a hash id.
			mImageLoader.loadImage(item.imageUri, String.valueOf(item.imageUri).hashCode(), holder.itemPhoto);
			
			// An empty or null preferred address hides the note so a recycled holder shows none.
			if (TextUtils.isEmpty(item.preferredAddress)) {
				holder.itemAdditionalNote.setVisibility(View.GONE);
			} else {
				holder.itemAdditionalNote.setText(item.preferredAddress);
				holder.itemAdditionalNote.setVisibility(View.VISIBLE);
			}

			String name1;
			String name2;
			// "Ada Lovelace" gives name1 "Ada" and name2 " Lovelace". A name with no space goes
			// wholly into name2.
			int spaceIndex = item.name.indexOf(' ');

			if (spaceIndex == -1) {
				name1 = "";
				name2 = item.name;
			} else {
				name1 = item.name.substring(0, spaceIndex);
				name2 = item.name.substring(spaceIndex);
			}
			
			// Display order 2 puts the part after the first space on top.
			if (Utils.getContactDisplayOrder() == 2) {
				if (name2.trim().isEmpty()) {
					holder.itemName1.setText(name1);
					holder.itemName2.setText("");
					holder.itemName1.setTypeface(
							 Typeface.create(
							holder.itemName1.getTypeface(), Typeface.NORMAL));
				} else {
					holder.itemName1.setText(name2);
					holder.itemName2.setText(name1);
				}
			} else {
				if (name1.trim().isEmpty()) {
					holder.itemName1.setText(name2.trim());
					holder.itemName2.setText("");
				} else {
					holder.itemName1.setText(name1.trim());
					holder.itemName2.setText(name2.trim());
				}
			}
		}
	}

    public static final class FavoritePhotoLoader extends ContactImageLoader {

        public FavoritePhotoLoader(Context ctx) {
            super(ctx, ctx.getResources().getDimensionPixelSize(R.dimen.generic_thumbnail_size));
        }
    }
}
