/*
 * Runs contact-directory lookups against an LDAP server through a native JNI wrapper and turns the
 * matching entries into LdapContactDataObject lists. search reads connection, filter and
 * attribute-name settings from the ISettingsCtrlActions object and builds a filter string with
 * addLdapFilterIfEnabled and escapeLdapFilterValue. It then drives the native calls in a fixed
 * order: LdapInit, LdapConnect, LdapSearch, a cursor walk over entries and their attributes, and
 * LdapDisconnect. Each search records its outcome in mCurrentError, which getError reports
 * afterwards, and search shares the mTotalFilters counter with addLdapFilterIfEnabled. searchTest
 * follows the same sequence with fixed connection values and hard-coded attribute names.
 */
package com.lanvino.common.sdkwrapper;

import android.text.TextUtils;

import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.suainterface.jni.LdapJni_swig;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Instances are normally obtained through getInstance, but the constructor is public too, so each
 * direct construction calls LdapInit again on its own settings object.
 */
public class LdapManager {
	private static final String LOG_TAG = "LdapManager";
	
    /**
     * Result codes stored in mCurrentError. 0 means a search matched at least one entry, 1 means
     * LdapSearch returned a negative value, 2 means the search ran but matched nothing, and 3
     * means LdapConnect returned a negative value.
     */
    public final static int LDAP_SUCCESS = 0;
    public final static int LDAP_SEARCH_ERROR = 1;
    public final static int LDAP_NO_RESULT = 2;
    public final static int LDAP_CONNECTION_PROBLEMS = 3;
	/**
	 * Source of every connection parameter, filter switch and attribute name. It is read again on
	 * each search, so setting changes take effect on the next call without recreating the manager.
	 */
	private ISettingsCtrlActions mSettingsCtrl;
	
	static {
		// Loads the native libraries when the class is initialised, before the constructor or a
		// search can reach any LdapJni_swig method.
		Utils.loadCPLibraries();
	}
	
	/**
	 * Created lazily by getInstance and kept for the life of the process; destroy does not clear
	 * it.
	 */
	private static LdapManager mInstance = null;
	/**
	 * Counts the filter terms that addLdapFilterIfEnabled emits for the current search. search
	 * zeroes it before building, and it decides whether terms are OR-ed when no baseDN is set.
	 */
	private int mTotalFilters = 0;
	/**
	 * Outcome of the most recent search or searchTest, as one of the LDAP_* codes.
	 */
	int mCurrentError = LDAP_SUCCESS;
	
	/**
	 * Constructor
	 */
	public LdapManager(ISettingsCtrlActions settingsCtrl) {
		Log.d(LOG_TAG, "LdapManager constructor");

		mSettingsCtrl = settingsCtrl;
		// Initialises the native LDAP layer once per instance. search also calls LdapInit again
		// before every connect.
		LdapJni_swig.LdapInit();
	}
	
	/**
	 * Return the singleton instance of this class.
	 */
	public static LdapManager getInstance(ISettingsCtrlActions settingsCtrl) {
		Log.i(LOG_TAG, "getInstance");
		// Only the first call creates the instance. Later calls return that same object and ignore
		// their settingsCtrl argument.
		if (mInstance == null) {
			mInstance = new LdapManager(settingsCtrl);
		}
		return mInstance;
	}
	
	/*
	 * Return the error code
	 */
	public int getError() {
		// Reflects only the latest search. A call made before any search returns LDAP_SUCCESS.
		return mCurrentError;
	}
    
    /**
     * Search the LDAP server using the seek parameters provided
     * 
     * @param needle the text to search for
     * @return An array list of all the contact data returned by the search
     **/
	public List<LdapContactDataObject> search(String needle) {
		List<LdapContactDataObject> newDirectorySearchData = new ArrayList<LdapContactDataObject>();
		// Cleared first so that an early return does not report a stale code from an earlier
		// search.
		mCurrentError = LDAP_SUCCESS;

	    // first get the settings needed to connect to the server
		String server = mSettingsCtrl.getStr(ESetting.LdapServer);
		// An empty or null server name stops the search before any native call. mCurrentError
		// stays LDAP_SUCCESS, so the caller gets an empty list with no error code.
		if (server == null || server.length() == 0) {
			Log.e(LOG_TAG, "Bad ldap server setting");
			return newDirectorySearchData;
		}

		int encryption = 0;
		// Maps the text setting to the native encryption code. Any value other than the three
		// listed leaves 0, plain LDAP.
		switch (mSettingsCtrl.getStr(ESetting.LdapEncryption)) {
		case "none":
			encryption = 0;
			break;
		case "ldaps":
			encryption = 1;
			break;
		case "starttls":
			encryption = 2;
			break;
		}

		// never = 0, hard = 1, demand = 2, allow = 3, try = 4
		int certStrategy = 1;
		// Any value other than the five listed keeps the default 1, the hard strategy.
		switch (mSettingsCtrl.getStr(ESetting.LdapCertStrategy)) {
		case "never":
			certStrategy = 0;
			break;
		case "hard":
			certStrategy = 1;
			break;
		case "demand":
			certStrategy = 2;
			break;
		case "allow":
			certStrategy = 3;
			break;
		case "try":
			certStrategy = 4;
			break;
		}

		// both the old boolean setting and the newer enum setting are recognized
		if (encryption == 0 && mSettingsCtrl.getBool(ESetting.LdapUseSSL)) {
			// if the boolean "use ssl" setting is true and
			// the enum setting is still "none"
			encryption = 1;
		}
		
		String url;
		if (encryption == 1) {
			url = "ldaps://";
		} else {
			url = "ldap://";
		}

		url = url + server;
		String username = mSettingsCtrl.getStr(ESetting.LdapUserName);
		String password = mSettingsCtrl.getStr(ESetting.LdapPassword);

		// Try to login to the server

        LdapJni_swig.LdapInit();
		Log.d(LOG_TAG, "LDAP Trying to login...");
		Log.d(LOG_TAG, "Server url: " + url );
		// Only the password length is logged, so the password text stays out of the log.
		Log.d(LOG_TAG, "Username: " + username + " Password Size: " + password.length());
		// A negative status means the login failed; in that case neither a search nor a disconnect
		// is attempted. A status of 0 or above continues to the search.
		int connectStatus = LdapJni_swig.LdapConnect(url, username, password, encryption, certStrategy);
		if (connectStatus < 0) {
			Log.e(LOG_TAG, "LDAP Login Failure, reason: " + connectStatus );
			mCurrentError = LDAP_CONNECTION_PROBLEMS;
		} else {
			// Attempt to perform an LDAP search now
			
			String rootDN = mSettingsCtrl.getStr(ESetting.LdapRootDN);
			String baseDN = mSettingsCtrl.getStr(ESetting.LdapSearchBaseDN);
			baseDN = removeParenthesesIfExists( baseDN ); // no parentheses allowed around the basedn, they will be added as necessary within the search pattern
			// The scope integer is passed to LdapSearch unchanged.
			int scopeSetting = mSettingsCtrl.getInt(ESetting.LdapSearchScope);
			Log.d(LOG_TAG, "scopeSetting " + scopeSetting );

			boolean altsearch = false;
			String altNeedle = "";
			// A needle with a space also searches the display-name attribute with its first word
			// moved to the end. For example, "John Smith" gives altNeedle "Smith* John", which
			// matches entries stored surname first. Only the first space splits the needle, so "a
			// b c" gives "b c* a".
			if (needle.contains(" ")) {
				altsearch = true;
				String tempStr = needle.substring(0, needle.indexOf(" "));
				altNeedle = needle.substring(needle.indexOf(" ") + 1) + "* "
						+ tempStr;
			} 
			
			// Reset before building the filters because addLdapFilterIfEnabled increments it, and
			// the count decides below whether the filters are OR-ed.
			mTotalFilters = 0;
			String searchPattern = "";

			// Each call returns either an empty string or one parenthesised term, so the
			// concatenation yields a run like "(cn=jo*)(sn=jo*)". altNeedle already contains '*',
			// so with DisplayName set to cn its term gets no trailing wildcard: "(cn=Smith*
			// John)".
			searchPattern = searchPattern + addLdapFilterIfEnabled( ESetting.LdapFilterDisplayName, ESetting.DisplayName, needle );
			if (altsearch)
				searchPattern = searchPattern + addLdapFilterIfEnabled( ESetting.LdapFilterDisplayName, ESetting.DisplayName, altNeedle );
			searchPattern = searchPattern + addLdapFilterIfEnabled( ESetting.LdapFilterFirstName, ESetting.FirstName, needle );
			searchPattern = searchPattern + addLdapFilterIfEnabled( ESetting.LdapFilterLastName, ESetting.LastName, needle );
			searchPattern = searchPattern + addLdapFilterIfEnabled( ESetting.LdapFilterSoftphone, ESetting.Softphone, needle );
			searchPattern = searchPattern + addLdapFilterIfEnabled( ESetting.LdapFilterJobTitle, ESetting.JobTitle, needle );
			searchPattern = searchPattern + addLdapFilterIfEnabled( ESetting.LdapFilterDepartment, ESetting.Department, needle );
			searchPattern = searchPattern + addLdapFilterIfEnabled( ESetting.LdapFilterCity, ESetting.City, needle );
			searchPattern = searchPattern + addLdapFilterIfEnabled( ESetting.LdapFilterWorkPhone, ESetting.WorkPhone, needle );
			searchPattern = searchPattern + addLdapFilterIfEnabled( ESetting.LdapFilterHomePhone, ESetting.HomePhone, needle );
			searchPattern = searchPattern + addLdapFilterIfEnabled( ESetting.LdapFilterMobilePhone, ESetting.MobilePhone, needle );
			searchPattern = searchPattern + addLdapFilterIfEnabled( ESetting.LdapFilterEmail, ESetting.Email, needle );
			searchPattern = searchPattern + addLdapFilterIfEnabled( ESetting.LdapFilterJabber, ESetting.Jabber, needle );
			
			// Example: baseDN "objectClass=person" with filters "(cn=jo*)(sn=jo*)" gives
			// "(&(objectClass=person)(|(cn=jo*)(sn=jo*)))". Without a baseDN, a single filter is
			// sent as is and two or more are OR-ed, "(|(cn=jo*)(sn=jo*))".
			if ( !TextUtils.isEmpty(baseDN) ) 
			{
				// if baseDN is set
				// create search filter with baseDN
				searchPattern = "(&(" + baseDN + ")(|" + searchPattern + "))";
			} else {
				// if baseDN is NOT set
				if ( mTotalFilters > 1 ) {
					// create search filter without baseDN BUT with the search terms OR-ed if more than 1
					searchPattern = "(|" + searchPattern + ")";
				}
			}
			
	    	// With no filter enabled, the pattern is "(&(baseDN)(|))" when a baseDN exists and an
	    	// empty string when it does not. Either pattern is sent unchanged.
	    	Log.d(LOG_TAG, "searchPattern: " + searchPattern);
			
			// A negative result is a search failure. Otherwise LdapSearchCount gives the number of
			// entries to walk. baseDN goes both inside the filter and as its own argument, in both
			// cases with outer parentheses stripped.
			int searchResult = LdapJni_swig.LdapSearch(searchPattern, rootDN, baseDN, scopeSetting);
			if (searchResult >= 0) {
				int matched = LdapJni_swig.LdapSearchCount();

			    Log.d(LOG_TAG, "Matched " + matched);

			    if (matched > 0) {
			    	// The native side holds a cursor. LdapSearchFirstEntry and LdapSearchNextEntry
			    	// move over the entries and return a negative value past the last one. Within
			    	// the current entry, the attribute calls return names until an empty string.
			    	// LdapSearchAttributeValues reads the attribute the cursor is on, so it must
			    	// be called before advancing.
			    	int current_result = LdapJni_swig.LdapSearchFirstEntry();
			        while (current_result >= 0) {

			        	String attribute = "";
			        	// Reset for each entry, so values from the previous contact do not carry
			        	// into the next one. Fields that an entry lacks stay empty.
			        	String displayName = "", firstName = "", lastName = "", mobile = "", 
		        			workPhone = "", homePhone = "", email = "", softPhone = "", 
		        			department = "", jabber = "";
			        	attribute = LdapJni_swig.LdapSearchFirstAttribute();
			        	while (attribute.length() != 0) {
	    					if( !TextUtils.isEmpty( attribute ))
	    					{
	    						Log.d(LOG_TAG, "attribute: " + attribute);
	    					}
	    					
	    					// Attribute names are compared case-sensitively with the trimmed
	    					// settings, and the first matching branch wins. If two settings name
	    					// the same attribute, only the earlier branch is filled. getStr is
	    					// called again for every comparison of every attribute.
	    					if (attribute.equals( mSettingsCtrl.getStr(ESetting.DisplayName).trim() )) {
			            		try {
									// getBytes uses the platform default charset, and the bytes
									// are then decoded as UTF-8; Android's default is UTF-8, so
									// the value comes through unchanged. The checked exception
									// cannot occur for UTF-8 but must be caught, and it would
									// leave the field empty.
									displayName = new String( LdapJni_swig.LdapSearchAttributeValues().getBytes(), "UTF-8");
								} catch (UnsupportedEncodingException e) {
	    							Log.e(LOG_TAG, "Conversion error", e);
								}
			            		Log.d(LOG_TAG, "Search: Display Name " + displayName);
			            	} else if (attribute.equals( mSettingsCtrl.getStr(ESetting.FirstName).trim() )) {
			            		try {
									firstName = new String( LdapJni_swig.LdapSearchAttributeValues().getBytes(), "UTF-8");
								} catch (UnsupportedEncodingException e) {
	    							Log.e(LOG_TAG, "Conversion error", e);
								}
			            		Log.d(LOG_TAG, "Search: First Name " + firstName);
			            	} else if (attribute.equals( mSettingsCtrl.getStr(ESetting.LastName).trim() )) {
			            		try {
									lastName = new String(LdapJni_swig.LdapSearchAttributeValues().getBytes(), "UTF-8");
								} catch (UnsupportedEncodingException e) {
	    							Log.e(LOG_TAG, "Conversion error", e);
								}
			            		Log.d(LOG_TAG, "Search: Last Name " + lastName);
			            	} else if (attribute.equals( mSettingsCtrl.getStr(ESetting.MobilePhone).trim() )) {
			            		try {
									mobile = new String(LdapJni_swig.LdapSearchAttributeValues().getBytes(), "UTF-8");
								} catch (UnsupportedEncodingException e) {
	    							Log.e(LOG_TAG, "Conversion error", e);
								}
			            		Log.d(LOG_TAG, "Search: Mobile " + mobile);
			            	} else if (attribute.equals( mSettingsCtrl.getStr(ESetting.OfficePhone).trim() )) {
			            		try {
									mobile = new String(LdapJni_swig.LdapSearchAttributeValues().getBytes(), "UTF-8");
								} catch (UnsupportedEncodingException e) {
	    							Log.e(LOG_TAG, "Conversion error", e);
								}
			            		Log.d(LOG_TAG, "Search: Mobile " + mobile);
			            	} else if (attribute.equals( mSettingsCtrl.getStr(ESetting.Email).trim() )) {
			            		try {
			            			email = new String(LdapJni_swig.LdapSearchAttributeValues().getBytes(), "UTF-8");
								} catch (UnsupportedEncodingException e) {
	    							Log.e(LOG_TAG, "Conversion error", e);
								}
			            		Log.d(LOG_TAG, "Search: Email " + email);
			            	} else if (attribute.equals( mSettingsCtrl.getStr(ESetting.WorkPhone).trim() )) {
			            		try {
			            			workPhone = new String(LdapJni_swig.LdapSearchAttributeValues().getBytes(), "UTF-8");
								} catch (UnsupportedEncodingException e) {
	    							Log.e(LOG_TAG, "Conversion error", e);
								}
			            		Log.d(LOG_TAG, "Search: Work " + workPhone);
			            	} else if (attribute.equals( mSettingsCtrl.getStr(ESetting.HomePhone).trim() )) {
			            		try {
			            			homePhone = new String(LdapJni_swig.LdapSearchAttributeValues().getBytes(), "UTF-8");
								} catch (UnsupportedEncodingException e) {
	    							Log.e(LOG_TAG, "Conversion error", e);
								}
			            		Log.d(LOG_TAG, "Search: Home " + homePhone);
			            	} else if (attribute.equals( mSettingsCtrl.getStr(ESetting.Softphone).trim() )) {
			            		try {
			            			softPhone = new String(LdapJni_swig.LdapSearchAttributeValues().getBytes(), "UTF-8");
								} catch (UnsupportedEncodingException e) {
	    							Log.e(LOG_TAG, "Conversion error", e);
								}
			            		Log.d(LOG_TAG, "Search: Softphone " + softPhone);
			            	} else if (attribute.equals( mSettingsCtrl.getStr(ESetting.Department).trim() )) {
			            		try {
			            			department = new String(LdapJni_swig.LdapSearchAttributeValues().getBytes(), "UTF-8");
								} catch (UnsupportedEncodingException e) {
	    							Log.e(LOG_TAG, "Conversion error", e);
								}
			            		Log.d(LOG_TAG, "Search: Department " + department);
			            	} else if (attribute.equals( mSettingsCtrl.getStr(ESetting.Jabber).trim() )) {
			            		try {
			            			jabber = new String(LdapJni_swig.LdapSearchAttributeValues().getBytes(), "UTF-8");
								} catch (UnsupportedEncodingException e) {
	    							Log.e(LOG_TAG, "Conversion error", e);
								}		            		
			            		Log.d(LOG_TAG, "Search: Jabber " + jabber);
			            	}
			            	attribute = LdapJni_swig.LdapSearchNextAttribute( );
			        	}
		        		
			        	// The contact is built from the first five fields, with -1 passed
			        	// unchanged. The remaining fields are applied only when they are
			        	// non-empty, so the object's own values stay in place for missing
			        	// attributes.
			        	LdapContactDataObject obj = new LdapContactDataObject( displayName, -1, firstName, lastName, mobile );
		            	
		        		if (email.length() != 0) {
		        			obj.setEmailAddress( email );
		        		}
		        		if (workPhone.length() != 0) {
		        			obj.setBusinessPhoneNumber( workPhone );
		        		}
		        		if (homePhone.length() != 0) {
		        			obj.setHomePhoneNumber( homePhone );
		        		}
		        		if (softPhone.length() != 0) {
		        			obj.setSoftphone( softPhone );
		        		}
		        		if (department.length() != 0) {
		        			obj.setDepartment( department );
		        		}
		        		if (jabber.length() != 0) {
		        			obj.setJabber( jabber );
		        		}
		        		// Every entry is added, including one with no recognised attribute, which
		        		// yields a contact whose fields are all empty.
		        		newDirectorySearchData.add(obj);
			            
				        current_result = LdapJni_swig.LdapSearchNextEntry();
			        }
			        
		        	// It is the positive count from LdapSearchCount, not the size of the list,
		        	// that separates this case from LDAP_NO_RESULT.
		        	mCurrentError = LDAP_SUCCESS;
			    }
			    else
			    {
		        	mCurrentError = LDAP_NO_RESULT;
			    }
			} else {
				Log.d(LOG_TAG, "search failure " + searchResult);
		    	mCurrentError = LDAP_SEARCH_ERROR;
			}
        	// Runs after each successful connect, whether the search succeeded or failed. The
        	// failed-connect branch never reaches it.
        	LdapJni_swig.LdapDisconnect();
		}
		
		return newDirectorySearchData;
	}

	/**
	 * Strips one outer pair only when the whole string starts with '(' and ends with ')' with at
	 * least one character between them. "(objectClass=person)" becomes "objectClass=person" and
	 * "((a))" becomes "(a)", while "()" and "ou=x" come back unchanged.
	 */
	private String removeParenthesesIfExists(String input) 
	{
	    if (input.matches("\\(.+\\)"))
	    {
	        return input.substring(1, input.length() - 1);
	    } else {
	        return input;
	    }
	}
	
	/**
	 * Returns one filter term and counts it in mTotalFilters, or returns an empty string when the
	 * boolean ldapFilter setting is off or the attribute name in ldapFilterValue is empty. For
	 * example, needle "jo" with attribute setting "sn" gives "(sn=jo*)", and needle "j*o" gives
	 * "(sn=j*o)".
	 */
	private String addLdapFilterIfEnabled( ESetting ldapFilter, ESetting ldapFilterValue, String needle ) 
	{
		String closingBrackets = "*)";
		
		// a needle that already contains a wildcard gets no trailing one
		if (needle.contains("*"))
			closingBrackets = ")";
		
		String filter = "";
		if (mSettingsCtrl.getBool(ldapFilter) && !TextUtils.isEmpty( mSettingsCtrl.getStr(ldapFilterValue) ))
		{
			mTotalFilters++;
			// The wildcard check above looks at the raw needle, and escaping never changes '*', so
			// the wildcards a user types still act as wildcards in the term.
			filter = "(" + mSettingsCtrl.getStr(ldapFilterValue) + "=" + escapeLdapFilterValue(needle) + closingBrackets;
		}
		
		return filter;
	}

	/**
	 * Replaces backslash, both parentheses and NUL with a backslash and two hex digits, so the
	 * value cannot end the term early. '*' is left alone. Each character is handled once, so an
	 * inserted backslash is never escaped again: "a(b)\" becomes "a\28b\29\5c".
	 */
	private static String escapeLdapFilterValue(String value)
	{
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
				break;
			}
		}
		return sb.toString();
	}

    /**
     * Runs the same connect, search and walk sequence as search, but with a fixed server, login,
     * DNs and scope 2. It reads only the encryption and field-switch settings. The whole body sits
     * inside a catch, so the method still returns whatever entries it collected.
     */
    public List<LdapContactDataObject> searchTest(String needle) {
    	List<LdapContactDataObject> newDirectorySearchData = new ArrayList<LdapContactDataObject>();

    	mCurrentError = LDAP_SUCCESS; 
    	try {
	    	// fixed test connection settings
	    	String server = "ldap://directory.example:389/dc=directory??one?(objectClass=*)";
	    	String login = "uid=TestUser,cn=users,dc=directory";
	    	String password = "PASSWORD_PLACEHOLDER";
	    	String baseDN = "cn=users,dc=directory";
	    	String rootDN = "cn=users,dc=directory";
			int scopeSetting = 2;
			Log.d(LOG_TAG, "scopeSetting " + scopeSetting );
			
			int encryption = 0;
			switch (mSettingsCtrl.getStr(ESetting.LdapEncryption)) {
			case "none":
				encryption = 0;
				break;
			case "ldaps":
				encryption = 1;
				break;
			case "starttls":
				encryption = 2;
				break;
			}
			
			// the certificate strategy setting is read but not applied here
			int certStrategy = 0;
			switch (mSettingsCtrl.getStr(ESetting.LdapCertStrategy)) {
			case "never":
			case "hard":
			case "demand":
			case "allow":
			case "try":
			default:
				break;
			}
	
			// Try to login to the server
	
	        LdapJni_swig.LdapInit();
			Log.d(LOG_TAG, "Username: " + login + " Password Size: " + password.length());
			int connectStatus = LdapJni_swig.LdapConnect(server, login, password, encryption, certStrategy);
			if (connectStatus >= 0) {
				// The needle is escaped once here, so altNeedle and every term are built from the
				// escaped text. In search, by contrast, each term escapes its own needle.
				needle = escapeLdapFilterValue(needle);

				// Attempt to perform an LDAP search now
	
				boolean altsearch = false;
				String altNeedle = "";
				if (needle.contains(" ")) {
					altsearch = true;
					String tempStr = needle.substring(0, needle.indexOf(" "));
					altNeedle = needle.substring(needle.indexOf(" ") + 1) + "* "
							+ tempStr;
				} 
				
				// Only a needle equal to "*" drops the trailing wildcard. "jo" gives "(cn=jo*)"
				// and "*" gives "(cn=*)", while the alternative needle still gets one: "(cn=Smith*
				// John*)".
				String closingBrackets = "*)";
				if (needle.equals("*"))
					closingBrackets = ")";

				String searchPattern = "";
				// Attribute names are fixed here instead of coming from settings, and a term is
				// added whenever its switch is on.
				if (mSettingsCtrl.getBool(ESetting.LdapFilterDisplayName)) {
					searchPattern = searchPattern + "(cn=" + needle + closingBrackets;
					if (altsearch)
						searchPattern = searchPattern + "(cn=" + altNeedle + closingBrackets;
				}
				if (mSettingsCtrl.getBool(ESetting.LdapFilterFirstName))
					searchPattern = searchPattern + "(givenName=" + needle + closingBrackets;
	            if (mSettingsCtrl.getBool(ESetting.LdapFilterLastName))
	            	searchPattern = searchPattern + "(sn=" + needle + closingBrackets;
	            if (mSettingsCtrl.getBool(ESetting.LdapFilterSoftphone))
	            	searchPattern = searchPattern + "(ipPhone=" + needle + closingBrackets;
	            if (mSettingsCtrl.getBool(ESetting.LdapFilterJobTitle))
	            	searchPattern = searchPattern + "(jobTitle=" + needle + closingBrackets;
	            if (mSettingsCtrl.getBool(ESetting.LdapFilterDepartment))
	            	searchPattern = searchPattern + "(department=" + needle + closingBrackets;
	            if (mSettingsCtrl.getBool(ESetting.LdapFilterCity))
	            	searchPattern = searchPattern + "(l=" + needle + closingBrackets;
	            if (mSettingsCtrl.getBool(ESetting.LdapFilterWorkPhone))
	            	searchPattern = searchPattern + "(telephoneNumber=" + needle + closingBrackets;
	            if (mSettingsCtrl.getBool(ESetting.LdapFilterHomePhone))
	            	searchPattern = searchPattern + "(homeNumber=" + needle + closingBrackets;
	            if (mSettingsCtrl.getBool(ESetting.LdapFilterMobilePhone))
	            	searchPattern = searchPattern + "(mobile=" + needle + closingBrackets;
	            if (mSettingsCtrl.getBool(ESetting.LdapFilterEmail))
	            	searchPattern = searchPattern + "(mail=" + needle + closingBrackets;
	            if (mSettingsCtrl.getBool(ESetting.LdapFilterJabber))
	            	searchPattern = searchPattern + "(sAMAccountName=" + needle + closingBrackets;
	        	
	            // baseDN is fixed and non-empty here, so the pattern is wrapped as
	            // "(&(baseDN)(|...))".
	            if ( !TextUtils.isEmpty(baseDN) ) 
	            {
	            	// if baseDN is set
	            	// create search filter with baseDN
	            	searchPattern = "(&(" + baseDN + ")(|" + searchPattern + "))";
	            } else {
	            	// if baseDN is NOT set
	            	if ( mTotalFilters > 1  ) {
		            	// create search filter without baseDN BUT with the search terms OR-ed if more than 1
	            		searchPattern = "(|" + searchPattern + ")";
	            	}
	            }
	            
		    	Log.d(LOG_TAG, "searchPattern: " + searchPattern);

		    	searchPattern = "(uid=M*)";
		    	Log.d(LOG_TAG, "searchPattern: " + searchPattern);

		    	int matched = 0;
		    	int searchResult = LdapJni_swig.LdapSearch(searchPattern, rootDN, baseDN, scopeSetting);
		    	if (searchResult >= 0) {
		    		matched = LdapJni_swig.LdapSearchCount();
				    Log.d(LOG_TAG, "Matched " + matched);

				    if ( matched > 0 ) {
					    int current_result = LdapJni_swig.LdapSearchFirstEntry();
					    while (current_result >= 0) {
					    	String attribute = LdapJni_swig.LdapSearchFirstAttribute();
					    	String displayName = "", firstName = "", lastName = "", mobile = "", 
		    						workPhone = "", homePhone = "", email = "", softPhone = "", 
		    						department = "", jabber = "";
					    	while (attribute.length() != 0) {
			            		attribute = LdapJni_swig.LdapSearchNextAttribute( );
		    					if( !TextUtils.isEmpty( attribute ))
		    					{
		    						Log.d(LOG_TAG, "attribute: " + attribute);
		    					}
		    					
			            		// Attributes are matched by fixed names rather than by the
			            		// settings used in search, and any other name is ignored.
			            		switch (attribute) {
			                    case "cn":
			                    	try {
								        	displayName = new String( LdapJni_swig.LdapSearchAttributeValues().getBytes(), "UTF-8" );
									} catch (UnsupportedEncodingException e) {
		    							Log.e(LOG_TAG, "Conversion error", e);
									}
			                    	Log.d(LOG_TAG, "Display Name " + displayName);
			                        break;
			                    case "givenName":
			                    	try {
										firstName = new String( LdapJni_swig.LdapSearchAttributeValues().getBytes(), "UTF-8");
									} catch (UnsupportedEncodingException e) {
		    							Log.e(LOG_TAG, "Conversion error", e);
									}
			                    	Log.d(LOG_TAG, "First Name " + firstName);
			                        break;
			                    case "sn":
			                    	try {
										lastName = new String(LdapJni_swig.LdapSearchAttributeValues().getBytes(), "UTF-8");
									} catch (UnsupportedEncodingException e) {
		    							Log.e(LOG_TAG, "Conversion error", e);
									}
			                    	Log.d(LOG_TAG, "Last Name " + lastName);
			                        break;
			                    case "mobile":
			                    	try {
										mobile = new String(LdapJni_swig.LdapSearchAttributeValues().getBytes(), "UTF-8");
									} catch (UnsupportedEncodingException e) {
		    							Log.e(LOG_TAG, "Conversion error", e);
									}
			                    	Log.d(LOG_TAG, "mobile " + mobile);
			                        break;
			                    case "mail":
			                    	try {
										email = new String(LdapJni_swig.LdapSearchAttributeValues().getBytes(), "UTF-8");
									} catch (UnsupportedEncodingException e) {
		    							Log.e(LOG_TAG, "Conversion error", e);
									}
			                    	Log.d(LOG_TAG, "email " + email);
			                        break;
			                    case "telephoneNumber":
			                    	try {
										workPhone = new String(LdapJni_swig.LdapSearchAttributeValues().getBytes(), "UTF-8");
									} catch (UnsupportedEncodingException e) {
		    							Log.e(LOG_TAG, "Conversion error", e);
									}
			                    	Log.d(LOG_TAG, "telephoneNumber " + workPhone);
			                        break;
			                    case "homeNumber":
			                    	try {
										homePhone = new String(LdapJni_swig.LdapSearchAttributeValues().getBytes(), "UTF-8");
									} catch (UnsupportedEncodingException e) {
		    							Log.e(LOG_TAG, "Conversion error", e);
									}
			                    	Log.d(LOG_TAG, "homeNumber " + homePhone);
			                        break;
			                    case "ipPhone":
			                    	try {
										softPhone = new String(LdapJni_swig.LdapSearchAttributeValues().getBytes(), "UTF-8");
									} catch (UnsupportedEncodingException e) {
		    							Log.e(LOG_TAG, "Conversion error", e);
									}
			                    	Log.d(LOG_TAG, "ipPhone " + softPhone);
			                        break;
			                    case "department":
			                    	try {
										department = new String(LdapJni_swig.LdapSearchAttributeValues().getBytes(), "UTF-8");
									} catch (UnsupportedEncodingException e) {
		    							Log.e(LOG_TAG, "Conversion error", e);
									}
			                    	Log.d(LOG_TAG, "department " + department);
			                        break;
			                    case "sAMAccountName":
			                    	try {
			                    		jabber = new String(LdapJni_swig.LdapSearchAttributeValues().getBytes(), "UTF-8");
									} catch (UnsupportedEncodingException e) {
		    							Log.e(LOG_TAG, "Conversion error", e);
									}
			                    	Log.d(LOG_TAG, "sAMAccountName " + jabber);
			                        break;
			                    default:
			                    	// ignore
			                    	break;
			            		}
		        			}
				        	// Optional fields are applied only when they are non-empty, the same
				        	// way as in search.
				        	LdapContactDataObject obj = new LdapContactDataObject( displayName, -1, firstName, lastName, mobile );
			            	if (email.length() != 0) {
			            		obj.setEmailAddress( email );
			            	}
			            	if (workPhone.length() != 0) {
			            		obj.setBusinessPhoneNumber( workPhone );
			            	}
			            	if (homePhone.length() != 0) {
			            		obj.setHomePhoneNumber( homePhone );
			            	}
			            	if (softPhone.length() != 0) {
			            		obj.setSoftphone( softPhone );
			            	}
			            	if (department.length() != 0) {
			            		obj.setDepartment( department );
			            	}
			            	if (jabber.length() != 0) {
			            		obj.setJabber( jabber );
			            	}
			            	newDirectorySearchData.add(obj);

					    	current_result = LdapJni_swig.LdapSearchNextEntry();
			            }
			        	mCurrentError = LDAP_SUCCESS; 
				    } else {
				    	mCurrentError = LDAP_NO_RESULT;
				    }
		    	} else {
		    		Log.d(LOG_TAG, "search failure " + searchResult);
		    		mCurrentError = LDAP_SEARCH_ERROR;
		    	}
		    	LdapJni_swig.LdapDisconnect();
			} else {
				Log.e(LOG_TAG, "LDAP Login Failure, reason: " + connectStatus );
				mCurrentError = LDAP_CONNECTION_PROBLEMS;
			}
    	} catch (Exception e) {
	    	// Any exception during the sequence disconnects and falls through to return the list
	    	// collected so far. mCurrentError keeps whatever value it had reached.
	    	LdapJni_swig.LdapDisconnect();
    	}

		return newDirectorySearchData;

    }
    
    /**
     * Only logs. The singleton, the settings reference and the native state all stay in place.
     */
    public void destroy() {
    	Log.d(LOG_TAG, "destroy()");
    }
}
