/*
 * Operations the directory contact controller offers callers: set a search string to start a
 * search, read the sorted results by position or by name, poll the last error, and signal a save
 * to observers.
 */
package com.lanvino.common.controller.contact.ldap;

import com.lanvino.common.uireusable.dataprovider.IDataProvider;
import com.lanvino.common.util.ldap.LdapException;

public interface ILdapContactCtrlEvents extends IDataProvider<LdapContactDataObject>{

    public int getDirectoryListSize() throws LdapException;
    public LdapContactDataObject getDirectoryContactItem(int pos) throws LdapException;
    public LdapContactDataObject getContact(String key) throws LdapException; // looks up a loaded directory contact by name
    public void setDirectorySearchString(String searchString);
    /**
     * Hands back the pending error message once; later calls return null until another search
     * fails.
     */
    public String getAndEraseErrorMessage();
    public boolean isLdapSearchInProgress();
    public void saveLdapContactData();
    public int getError();
	
}
