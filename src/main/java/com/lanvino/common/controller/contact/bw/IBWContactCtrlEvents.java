/*
 * Declares access to the BroadWorks directory list: items by position and list size, a search
 * string, reloading, and a filterable data provider.
 */
package com.lanvino.common.controller.contact.bw;

import com.lanvino.common.uireusable.dataprovider.IFilterableSimpleDataProvider;

/**
 * What the BroadWorks directory offers.
 */
public interface IBWContactCtrlEvents {

	BWContactDataObject getContactItem(int aPosition);

	int getListSize();

	void setSearchString(String aSearchString);

	void reloadContactData();

	IFilterableSimpleDataProvider<BWContactDataObject> getDataProvider();
}
