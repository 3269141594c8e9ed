/*
 * Plain mutable row model that the presenter fills from an Account and the adapter reads; id is
 * what the presenter later uses to look the Account up again when the row is selected.
 */
package com.lanvino.voip.ui.v2.accountselect;

import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.settings.branding.EAccountType;

public class AccountSelectListItem {

	public int id;
	public boolean selected;
	public EAccountType type;
	public EAccountStatus status;
	public String name;
	public String info;
	
	public AccountSelectListItem(int id, boolean selected,
			EAccountType type, EAccountStatus status, String name,
			String info) {
		super();
		this.id = id;
		this.selected = selected;
		this.name = name;
		this.type = type;
		this.status = status;
		this.info = info;
	}
	
}
