/*
 * Binds BroadWorks directory contacts to the LDAP list row layout. For each position it builds two
 * name parts from the trimmed first and last names, in the order chosen by Utils.mDisplayOrder.
 * When both parts are empty it shows the number instead. The number line appears only when there
 * is a number, and the presence icon is hidden on every row.
 */
package com.lanvino.common.uireusable.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.contact.bw.BWContactDataObject;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.util.Utils;

/**
 * BroadWorks directory entries: a two-part name (ordered as the contact display order says) and the
 * number. Uses the directory row layout of the LDAP list.
 */
public class BroadworksListAdapter extends AbstractRecyclerAdapter<BWContactDataObject, BroadworksListAdapter.ViewHolder> {

    public BroadworksListAdapter(final RecyclerView recyclerView) {
        super(recyclerView, R.layout.ldap_list_item);
    }

    @Override
    protected ViewHolder provideNewViewHolder(final View inflatedView, final int viewType) {
        return new ViewHolder(inflatedView);
    }

    @Override
    protected void onNewViewHolderReady(final ViewHolder viewHolder, final int viewType) {
    }

    @Override
    protected void onUpdateNeeded(final ViewHolder holder, final int position) {
        final BWContactDataObject item = mDataProvider.getItemAt(position);
        // Null names become empty strings, so the order and emptiness checks below need no null
        // tests.
        String first = item.getFirstName() == null ? "" : item.getFirstName().trim();
        String last = item.getLastName() == null ? "" : item.getLastName().trim();
        String name1;
        String name2;
        // Display order 2 puts the last name first with a trailing comma: first "Ann" and last
        // "Lee" give "Lee," and "Ann", while any other value gives "Ann" and "Lee". With no last
        // name, name1 is "" rather than a lone comma.
        if (Utils.mDisplayOrder == 2) {
            name1 = last.isEmpty() ? "" : last + ",";
            name2 = first;
        } else {
            name1 = first;
            name2 = last;
        }
        // An entry with no name shows its number in the first name slot, or nothing if the number
        // is null too.
        if (name1.isEmpty() && name2.isEmpty()) {
            name1 = item.getNumber() == null ? "" : item.getNumber();
        }
        holder.name1.setText(name1);
        holder.name2.setText(name2);
        // The number and presence views are null-checked because findViewById returns null when
        // the layout lacks them.
        if (holder.number != null) {
            holder.number.setText(item.getNumber());
            // A null or empty number hides the line with GONE, so it takes no space in the row.
            holder.number.setVisibility(item.getNumber() == null || item.getNumber().isEmpty() ? View.GONE : View.VISIBLE);
        }
        if (holder.presenceStatus != null) {
            holder.presenceStatus.setVisibility(View.GONE);
        }
    }

    public static class ViewHolder extends AbstractViewHolder {
        public TextView name1;
        public TextView name2;
        public TextView number;
        public ImageView presenceStatus;

        public ViewHolder(final View itemView) {
            super(itemView);
            name1 = (TextView) itemView.findViewById(R.id.ldap_list_name1);
            name2 = (TextView) itemView.findViewById(R.id.ldap_list_name2);
            number = (TextView) itemView.findViewById(R.id.ldap_list_other_info);
            presenceStatus = (ImageView) itemView.findViewById(R.id.ldap_list_status);
        }

        @Override
        public boolean hasDivider() {
            return false;
        }
    }
}
