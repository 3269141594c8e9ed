/*
 * Shows LDAP contacts in a RecyclerView with a single row layout. Each contact's name is split
 * across two text views, in an order set by Utils.mDisplayOrder. Search text is passed to the data
 * provider's filter when the provider implements Filterable.
 */
package com.lanvino.common.uireusable.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.uiframework.anyncbitmap.AbstractImageLoader;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.util.Utils;

public class LdapListAdapter extends AbstractRecyclerAdapter<LdapContactDataObject, LdapListAdapter.ViewHolder> {

    AbstractImageLoader mImageLoader;

    public LdapListAdapter(final RecyclerView theRecyclerView) {
        super(theRecyclerView, R.layout.ldap_list_item);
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
        final LdapContactDataObject item = mDataProvider.getItemAt(position);

        String name1Str = "";
        String name2Str = "";

        // With display order 2 the last name comes first, followed by a comma; any other value
        // puts the first name first. For example, last name "Smith" and first name "Ann" show as
        // "Smith," / "Ann" under order 2 and as "Ann" / "Smith" otherwise. A null or blank part
        // leaves its field empty.
        if (item.getLastName() != null && !item.getLastName().trim().equals("")) {
            if (Utils.mDisplayOrder == 2) {
                name1Str = item.getLastName().trim() + ",";
            } else
                name2Str = item.getLastName().trim();
        }

        if (item.getFirstName() != null && !item.getFirstName().trim().equals("")) {
            if (Utils.mDisplayOrder == 2) {
                name2Str = item.getFirstName().trim();
            } else {
                name1Str = item.getFirstName().trim();
            }
        }

        // Both strings still refer to the initial "" literal only when neither part was assigned,
        // so the == check is true exactly when both parts were missing, and the full name from
        // getName() is shown instead.
        if (name1Str == "" && name2Str == "")
            name1Str = item.getName();

        holder.name1.setText(name1Str);
        holder.name2.setText(name2Str);
    }

    /**
     * Providers that do not implement Filterable ignore the search. Filtering itself is carried
     * out by the provider's Filter.
     */
    public void initSearch(final String searchText) {
        if (mDataProvider instanceof Filterable) {
            ((Filterable) mDataProvider).getFilter().filter(searchText);
        }
    }

    public static class ViewHolder extends AbstractViewHolder {
        public ImageView discoveryPhoto;
        public ImageView contactImage;
        public TextView name1;
        public TextView name2;
        public TextView buddyNote;
        public ImageView presenceStatus;

        public ViewHolder(final View itemView) {
            super(itemView);
            contactImage = (ImageView) itemView.findViewById(R.id.ldap_list_photo);
            name1 = (TextView) itemView.findViewById(R.id.ldap_list_name1);
            name2 = (TextView) itemView.findViewById(R.id.ldap_list_name2);
            buddyNote = (TextView) itemView.findViewById(R.id.ldap_list_other_info);
            presenceStatus = (ImageView) itemView.findViewById(R.id.ldap_list_status);
        }

        @Override
        public boolean hasDivider() {
            return false;
        }
    }
}
