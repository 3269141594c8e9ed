/*
 * Binds directory contacts from the base adapter's data provider into a row of two name views.
 * Each bind first resets both views to normal style, then fills them from the first and last name.
 * When both are empty, it falls back to the single full name in bold. It orders and bolds the
 * parts by the contact display and sort order settings.
 */
package com.lanvino.common.uireusable.adapters;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.util.Utils;

public class GbDirectoryListAdapter extends AbstractRecyclerAdapter<GenbandContactDataObject, GbDirectoryListAdapter.GbDirectoryViewHolder> {
    public GbDirectoryListAdapter(RecyclerView rv) {
        super(rv, R.layout.gb_directory_list_item);
    }

    @Override
    protected GbDirectoryViewHolder provideNewViewHolder(View inflatedView, int viewType) {
        return new GbDirectoryViewHolder(inflatedView);
    }

    @Override
    protected void onNewViewHolderReady(GbDirectoryViewHolder holder, int viewType) {

    }

    @Override
    protected void onUpdateNeeded(GbDirectoryViewHolder holder, int pos) {
        GenbandContactDataObject item = mDataProvider.getItemAt(pos);
        // Holders are recycled, so bold left by a previous item is cleared before any branch
        // decides what to bold.
        holder.firstName.setTypeface(Typeface.create(holder.firstName.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
        holder.lastName.setTypeface(Typeface.create(holder.lastName.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);

        // Without a first or last name, the full name fills the top view alone, in bold.
        if ((TextUtils.isEmpty(item.getFirstName())) && (TextUtils.isEmpty(item.getLastName()))) {
            holder.firstName.setText(item.getName());
            holder.firstName.setTypeface(holder.firstName.getTypeface(), Typeface.BOLD);
            holder.lastName.setText("");
        } else if (Utils.getContactDisplayOrder() == 2) {
            // With display order 2 the last name goes on top. A missing last name leaves the first
            // name alone and unbolded.
            if (TextUtils.isEmpty(item.getLastName())) {
                holder.firstName.setText(item.getFirstName());
                holder.lastName.setText(null);
                holder.firstName.setTypeface(
                        Typeface.create(
                        holder.firstName.getTypeface(), Typeface.NORMAL));
            } else {
                holder.firstName.setText(item.getLastName());
                holder.lastName.setText(item.getFirstName());
                // Sort order 1 bolds the first name wherever it is placed; any other sort order
                // bolds the last name.
                if (Utils.getContactSortOrder() == 1) {
                    holder.lastName.setTypeface(holder.lastName.getTypeface(), Typeface.BOLD);
                } else {
                    holder.firstName.setTypeface(holder.firstName.getTypeface(), Typeface.BOLD);
                }
            }
        } else {
            // Any display order other than 2 shows first name on top and last name below,
            // untrimmed.
            holder.firstName.setText(item.getFirstName());
            holder.lastName.setText(item.getLastName());

            if (Utils.getContactSortOrder() == 1) {
                holder.firstName.setTypeface(holder.firstName.getTypeface(), Typeface.BOLD);
                // Bold is dropped again when there is no last name.
                if (TextUtils.isEmpty(item.getLastName())) {
                    holder.firstName.setTypeface(Typeface.create(holder.firstName.getTypeface(), Typeface.NORMAL));
                }
            } else {
                holder.lastName.setTypeface(holder.lastName.getTypeface(), Typeface.BOLD);
            }
        }
    }

    /**
     * Holds the first and last name views of gb_directory_list_item.
     */
    public static class GbDirectoryViewHolder extends AbstractViewHolder {

        public TextView firstName;
        public TextView lastName;

        public GbDirectoryViewHolder(View itemView) {
            super(itemView);

            firstName = (TextView) itemView.findViewById(R.id.gb_directory_list_item_fn);
            lastName = (TextView) itemView.findViewById(R.id.gb_directory_list_item_ln);
        }
    }
}
