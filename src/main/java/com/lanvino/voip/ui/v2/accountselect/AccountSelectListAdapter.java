/*
 * Binds account rows for a selection list: for each position it reads an AccountSelectListItem
 * from the data provider and shows the selection marker, the name, the user@domain text and a
 * status icon. The icon is picked first by account type, with Sip and Xmpp each having their own
 * drawable set, and then by registration status. ViewHolder looks up the four row views once when
 * a row is inflated, and onUpdateNeeded refills them each time a row is bound or rebound.
 */
package com.lanvino.voip.ui.v2.accountselect;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.voip.R;

/**
 * Implements {@link RecyclerView.Adapter} for account selection. Each row shows
 * a selection indicator, a status icon depending on the {@link EAccountType},
 * and two text views for the name of the account and the user name with the domain.
 */
public class AccountSelectListAdapter 
	extends AbstractRecyclerAdapter<AccountSelectListItem, AccountSelectListAdapter.ViewHolder> {

	public AccountSelectListAdapter(RecyclerView view) {
		super(view, R.layout.account_select_list_item_v2);
	}

	/**
	 * Nothing to set up per holder, because all views are found in the ViewHolder constructor.
	 */
	@Override
	protected void onNewViewHolderReady(ViewHolder holder, int viewType) {
	}

	@Override
	protected ViewHolder provideNewViewHolder(View inflatedView, int viewType) {
		return new ViewHolder(inflatedView);
	}

	@Override
	protected void onUpdateNeeded(ViewHolder holder, int position) {
		// mDataProvider is the presenter's list, which the screen sets; position must be below its
		// item count.
		AccountSelectListItem selectListItem = mDataProvider.getItemAt(position);
		if (selectListItem.selected) {
			holder.selected.setVisibility(View.VISIBLE);		
		} else {
			// INVISIBLE rather than GONE keeps the marker's space, so the row layout does not
			// shift between selected and unselected rows.
			holder.selected.setVisibility(View.INVISIBLE);
		}
		
		holder.name.setText(selectListItem.name);
		holder.info.setText(selectListItem.info);
		
		// Account types other than Sip and Xmpp, and statuses that reach a default branch, leave
		// the icon as it was last set on this holder.
		if (selectListItem.type == EAccountType.Sip) {
			switch (selectListItem.status) {
			case Disabled:
				holder.status.setImageResource(R.drawable.account_status_disabled);
				break;
			case TryingToRegister:
				holder.status.setImageResource(R.drawable.account_status_trying_to_register);
				break;
			case Registered:
				holder.status.setImageResource(R.drawable.account_status_registred);
				break;
			case RegisteredOutboundOnly:
				holder.status.setImageResource(R.drawable.account_status_registred_outgoing);
				break;
			case Unregistered:
			case RegistrationFailed:
			case Deregistered:
				holder.status.setImageResource(R.drawable.account_status_registration_failed);
				break;
			default:
				break;	    		
			}
		} else if (selectListItem.type == EAccountType.Xmpp) {
			switch (selectListItem.status) {
			// Unlike Sip, an Xmpp account that is Deregistered shows the disabled icon, and one
			// that is RegisteredOutboundOnly shows the plain registered icon.
			case Disabled:
			case Deregistered:
				holder.status.setImageResource(R.drawable.im_account_status_disabled);
				break;
			case TryingToRegister:
				holder.status.setImageResource(R.drawable.im_account_status_trying_to_register);
				break;
			case Registered:
			case RegisteredOutboundOnly:
				holder.status.setImageResource(R.drawable.im_account_status_registred);
				break;
			case Unregistered:
			case RegistrationFailed:			
				holder.status.setImageResource(R.drawable.im_account_status_registration_failed);
				break;
			default:
				break;	    				
			}
			
		}
	}
	
	protected static class ViewHolder extends AbstractRecyclerAdapter.AbstractViewHolder {
		public ImageView selected;
		public ImageView status;
		public TextView name;
		public TextView info;

		public ViewHolder(View itemView) {
			super(itemView);
			selected = (ImageView) itemView.findViewById(R.id.account_select_list_selected_indicator);
			status = (ImageView) itemView.findViewById(R.id.account_select_list_item_status);
			name = (TextView) itemView.findViewById(R.id.account_select_list_item_name);
			info = (TextView) itemView.findViewById(R.id.account_select_list_item_info);
		}
	}
}
