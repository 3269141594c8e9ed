/*
 * Models one contact data row, which may be a phone number, IM handle, SIP address, social entry
 * or discovery entry. Each row is held as a main type plus an integer subtype, the number text, an
 * extension flag, an optional label and a row id. getSubTypeString turns the type pair into a
 * localized label, read from a static cache of resource strings that is filled lazily and reloaded
 * when the default locale changes; custom phone types may also query the contacts provider for a
 * stored label. Static helpers build SQL selection text over the contacts data table, matching on
 * mimetype and data columns and adding the contact ids that ContactsDB reports as having
 * softphones. Other static helpers estimate the length of a leading international dialing code and
 * strip it.
 */
package com.lanvino.common.controller.contact.local.data;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;

import java.util.ArrayList;
import java.util.Locale;

public class PhoneNumber {

	private static final String	LOG_TAG						= "PhoneNumber";
	/**
	 * SIP Address types.
	 */
	private static final int	SIP_ADDRESS_TYPE_HOME		= 1;
	private static final int	SIP_ADDRESS_TYPE_WORK		= 2;
	private static final int	SIP_ADDRESS_TYPE_OTHER		= 3;
	/**
	 * Special sub type codes.
	 */
	public static final int		SOFTPHONE_CODE				= -999;
	/**
	 * These codes are negative, so they sit apart from the non-negative Phone.TYPE_* values they
	 * share a switch with in getSubTypeString.
	 */
	public static final int		DISCOVERY_CODE				= -666;
	public static final int		SIP_ADDRESS_CODE			= -888;
	public static final int		SOCIAL_FACEBOOK				= -777;

	/**
	 * Each constant carries the value written to the data table's mimetype column, or a marker for
	 * social and discovery. toString returns it raw, while getPhoneNumberType wraps it in single
	 * quotes for direct use in SQL text, e.g. 'vnd.android.cursor.item/phone_v2'.
	 */
	public enum EPhoneNumberType {
		ePhoneNumber					("vnd.android.cursor.item/phone_v2"),   
		eImCustom						("vnd.android.cursor.item/im"),         
		eSipAddress						("vnd.android.cursor.item/sip_address"),
		eSocial							("social"),
		eDiscovery						("discovery");
		
		private String mPhoneType;
		
		private EPhoneNumberType(String aPhoneType){
			mPhoneType = aPhoneType;
		}
		
		public String toString(){
			return mPhoneType;
		}
		
		public String getPhoneNumberType() {
			return String.format("'%s'", mPhoneType);
		}
	};
	
	/**
	 * isNonEmptyNumber treats a number that trims to this value as empty.
	 */
	private static final String RESERVED_NUMBER = "0";
	
	private EPhoneNumberType	mMainType;
	private Long				mDataId						= null;
	private int					mSubType;
	private String				mNumber;
	private boolean				mIsExtension				= false;

	private String				mSubTypeLabel;

	/**
	 * Holds the locale at construction or at the last cache refresh; getSubTypeString compares it
	 * with Locale.getDefault() to detect a locale switch.
	 */
	private Locale				mPreviousLocal;

	/**
	 * Holds resource names. A name's position here is the slot getSubTypeString reads from the
	 * cache, e.g. 8 for custom, 9 for other and 10 for SIP address, so this order must stay in
	 * step with those switch cases.
	 */
	private static String[]		SubTypeStrings				= null;
	/**
	 * Holds localized strings parallel to SubTypeStrings and stays null until the first
	 * initStrings call.
	 */
	private static String[] 	SubTypeStringCache 			= null;

	/**
	 * Resolves every resource name into the cache. A lookup that throws stores "" in that slot, so
	 * the other labels still load. The method relies on SubTypeStrings having been set by the
	 * static block.
	 */
	public static void initStrings() {
		SubTypeStringCache = new String[SubTypeStrings.length];
		for (int i = 0; i < SubTypeStrings.length; i++) {
			try {
				SubTypeStringCache[i] = Utils.getResourceString(SubTypeStrings[i]);
			} catch (RuntimeException e) {
				Log.e(LOG_TAG, "Error loading string " + SubTypeStrings[i]);
				SubTypeStringCache[i] = "";
			}
		}
	}

	static {
		SubTypeStrings = new String[] { "tPhoneTypeSoftphone", "tPhoneTypeHome", "tPhoneTypeWork", "tPhoneTypeMobile", "tHomeFax", "tWorkFax", "tPager",
				"tPhoneTypeMain", "tPhoneTypeCustom", "tPhoneTypeOther", "tSipAddressLabel", "tPhoneTypeDiscovery" };
	}
	

	/**
	 * All constructors share this setup. It records the current default locale, so a later
	 * getSubTypeString call reloads only when the cache is null or the locale has changed.
	 */
	private void init(EPhoneNumberType aType, int aSubType, String number, boolean isExtension, String label, Long dataId){
		mMainType = aType;
		mSubType = aSubType;
		mNumber = number;
		mIsExtension = isExtension;
		mSubTypeLabel = label;
		mDataId = dataId;
		mPreviousLocal = Locale.getDefault();
	}
	
	/**
	 * Subtype -1 matches no case in getSubTypeString, so an empty instance reports the 'other'
	 * label from slot 9.
	 */
	public PhoneNumber(){
		init(EPhoneNumberType.ePhoneNumber, -1, null, false, null, null);
	}

	public PhoneNumber(EPhoneNumberType aType, int aSubType, String number, boolean isExtension, String subtypeLabel, Long dataId) {
		init(aType, aSubType, number, isExtension, subtypeLabel, dataId);
	}

	public PhoneNumber(EPhoneNumberType aType, int aSubType, String number, Long dataId) {
		init(aType, aSubType, number, false, null, dataId);
	}

	public EPhoneNumberType getMainType() {
		return mMainType;
	}

	public int getSubType() {
		return mSubType;
	}

	public void setMainType(EPhoneNumberType aType) {
		mMainType = aType;
	}

	public void setSubType(int aSubType) {
		mSubType = aSubType;
	}

	public String getTypeString() {
		return mMainType.getPhoneNumberType();
	}

	/**
	 * The result depends on the main type. For plain phone numbers each Phone.TYPE_* maps to a
	 * fixed cache slot, SOFTPHONE_CODE maps to slot 0, and anything else maps to slot 9. Social
	 * and discovery entries return "" for any subtype other than their own code.
	 */
	public String getSubTypeString() {
		String lsReturnString = "";
        
	    // The cache is static, so one refresh serves every instance, but each instance updates its
	    // own stored locale.
	    if(SubTypeStringCache == null || mPreviousLocal != Locale.getDefault()){
	        mPreviousLocal = Locale.getDefault();
	        initStrings();
	    }       
		if (mMainType == EPhoneNumberType.ePhoneNumber) {
			switch (mSubType) {
			case Phone.TYPE_HOME:
				lsReturnString = SubTypeStringCache[1];
				break;
			case Phone.TYPE_WORK:
				lsReturnString = SubTypeStringCache[2];
				break;
			case Phone.TYPE_MOBILE:
				lsReturnString = SubTypeStringCache[3];
				break;
			case Phone.TYPE_FAX_HOME:
				lsReturnString = SubTypeStringCache[4];
				break;
			case Phone.TYPE_FAX_WORK:
				lsReturnString = SubTypeStringCache[5];
				break;
			case Phone.TYPE_PAGER:
				lsReturnString = SubTypeStringCache[6];
				break;
			case Phone.TYPE_MAIN:
				lsReturnString = SubTypeStringCache[7];
				break;
			case Phone.TYPE_CUSTOM:
				if(mSubTypeLabel != null){
					lsReturnString = mSubTypeLabel; 
					break;
				}
				// A custom phone type with no own label looks up the number through the phone
				// filter URI and takes the LABEL of the first matching row.
				String[] columns = { Phone.LABEL };
				Cursor cursor = null;
				String label = "";
				Uri uri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(mNumber));
				try{
					cursor = Utils.getContext().getContentResolver().query(uri, columns, null, null, null);
					// A null cursor throws here and is caught, and an empty cursor leaves label as
					// "". In both cases the fallback below still chooses a value.
					if (cursor.moveToNext()) {
						label = cursor.getString(cursor.getColumnIndex(Phone.LABEL));
					}
				}
				catch(Exception e){
					// a failed label lookup falls back to the default label below
				}
				finally{
					if(cursor != null){
						cursor.close();
					}
					if(mSubTypeLabel != null){
						mSubTypeLabel = mSubTypeLabel.replace("\n", "");
						mSubTypeLabel = mSubTypeLabel.trim();
					}
					// Falls back in order: the own label after newlines are removed and it is
					// trimmed, then the provider label, then the cached custom string in slot 8.
					if (!TextUtils.isEmpty(mSubTypeLabel)) {
						lsReturnString = mSubTypeLabel;
					} 
					else if (!TextUtils.isEmpty(label)) {
						lsReturnString = label;
					}
					else if (TextUtils.isEmpty(lsReturnString)) {
						lsReturnString = SubTypeStringCache[8];
					}
				}
				break;
			case SOFTPHONE_CODE:
				lsReturnString = SubTypeStringCache[0];
				break;
			default:
				lsReturnString = SubTypeStringCache[9];
				break;
			}
		} else if (mMainType == EPhoneNumberType.eImCustom) {
			switch (mSubType) {
			// custom protocol or custom type
			case Im.PROTOCOL_CUSTOM:
			case Phone.TYPE_CUSTOM:
				lsReturnString = SubTypeStringCache[8]; // 'Custom'
				break;
			default:
				lsReturnString = SubTypeStringCache[9]; // 'Other'
				break;

			}
		} else if (mMainType == EPhoneNumberType.eSipAddress) {
			// SIP subtypes 1, 2 and 3 reuse the home, work and other slots. Every other subtype,
			// including SIP_ADDRESS_CODE, gets the SIP address label.
			switch (mSubType) {
			case SIP_ADDRESS_TYPE_HOME:
				lsReturnString = SubTypeStringCache[1];
				break;
			case SIP_ADDRESS_TYPE_WORK:
				lsReturnString = SubTypeStringCache[2];
				break;
			case SIP_ADDRESS_TYPE_OTHER:
				lsReturnString = SubTypeStringCache[9];
				break;
			case SIP_ADDRESS_CODE:
				lsReturnString = SubTypeStringCache[10]; // 'SIP Address'
				break;
			default:
				lsReturnString = SubTypeStringCache[10]; // 'SIP Address'
				break;
			}
		} else if (mMainType == EPhoneNumberType.eSocial) {
			switch (mSubType) {
				case SOCIAL_FACEBOOK:
					lsReturnString = SubTypeStringCache[9];
					break;
				default:
					break;
			}
		} else if (mMainType == EPhoneNumberType.eDiscovery) {
			switch (mSubType) {
				case DISCOVERY_CODE:
					lsReturnString = SubTypeStringCache[11];
					break;
				default:
					break;
				}
			} 
		return lsReturnString;
	}

	public String getSubtypeLabel() {
		return mSubTypeLabel;
	}

	public void setSubtypeLabel(String subTypeLabel) {
		this.mSubTypeLabel = subTypeLabel;
	}

	public boolean isMobile() {
		return (mMainType == EPhoneNumberType.ePhoneNumber) && (mSubType == Phone.TYPE_MOBILE);
	}

	/**
	 * The three |= lines OR independent conditions, so every SIP address counts as custom whatever
	 * its subtype.
	 */
	public boolean isCustom() {
		boolean lbReturnValue = false;
		lbReturnValue |= (mMainType == EPhoneNumberType.ePhoneNumber && mSubType == Phone.TYPE_CUSTOM);
		lbReturnValue |= (mMainType == EPhoneNumberType.eImCustom && (mSubType == Im.PROTOCOL_CUSTOM || mSubType == Phone.TYPE_CUSTOM));
		lbReturnValue |= (mMainType == EPhoneNumberType.eSipAddress);
		return lbReturnValue;
	}

	public boolean containsNumber() {
		return mNumber != null;
	}
	
	/**
	 * Unlike containsNumber, this treats a blank number or "0" as missing.
	 */
	public boolean containsNonEmptyNumber() {
		return isNonEmptyNumber(mNumber);
	}
	
	/** Returns the number with its domain part
	 * 
	 * @return the number including its domain part
	 */
	public String getNumber() {
		return mNumber;
	}

	/** Returns the number with or without a domain part.
	 *  
	 * @param showDomain: 	true = the number is returned including domain part, without anything after ';';
	 * 						false = the number is returned without domain part
	 * 
	 * @return the (unfiltered) number
	 */
	public String getNumber(boolean showDomain) {
		int liRemoveFrom;
		String lsNumberStr = mNumber;
		if(mNumber != null){
			if (!showDomain) {
				// A cut happens only when the separator lies after index 0. Without the domain,
				// "100@host" gives "100" while "@host" stays whole; with the domain,
				// "100@host;x=y" gives "100@host".
				liRemoveFrom = mNumber.indexOf("@");
				if (liRemoveFrom > 0) {
					lsNumberStr = (String) mNumber.subSequence(0, liRemoveFrom);
				}

			} else {
				liRemoveFrom = mNumber.indexOf(";");
				if (liRemoveFrom > 0) {
					lsNumberStr = (String) mNumber.subSequence(0, liRemoveFrom);
				}
			}
		}
		return lsNumberStr;
	}
	
	public void setNumber(String number) {
		mNumber = number;
	}

	public boolean isExtension() {
		return mIsExtension;
	}

	public void setExtension(boolean isExtension) {
		mIsExtension = isExtension;
	}

	public Long getDataId() {
		return mDataId;
	}

	public void setDataId(Long dataId) {
		mDataId = dataId;
	}

	/**
	 * Examples: null gives false, " 0 " trims to "0" and gives false, and " 12 " gives true.
	 */
	public static boolean isNonEmptyNumber(String number){
		if(number != null) {
			String trimmedNumber = number.trim();
			if (trimmedNumber.length() != 0 && !trimmedNumber.equals(RESERVED_NUMBER)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Doubles single quotes so the value can sit inside a SQL string literal, e.g. a'b becomes
	 * a''b; null becomes "".
	 */
	private static String escapeQuotes(String value) {
		return value == null ? "" : value.replace("'", "''");
	}
	
	public static String get_HAS_PHONE_CONDITION() {
		// Passing an empty filter skips the display_name clause, leaving only the has-number and
		// softphone conditions.
		return PhoneNumber.get_FIND_BY_TEXT("");
	}
	
	/**
	 * The number must be non-null because trim is called on it. A number containing characters
	 * yields "(0)" for the phone part. Under 6 characters, data4 must equal the lookup form from
	 * Validator. Otherwise either value may be a prefix of the other, so a lookup of 12345678 also
	 * matches a stored 1234. On API 9 and above, the SIP clause uses a ? placeholder, so the
	 * caller must supply one selection argument.
	 */
	public static String get_FIND_BY_PHONE(String number) {
		String FIND_BY_PHONE;
		if (number.trim().length() > 0) {
			String clearRevertedNumber = escapeQuotes(Validator.getNumberForPhoneLookup(number));
			boolean containsChars = Validator.containsCharacters(number); 
			FIND_BY_PHONE = "(" +
							   (containsChars ? 
								 	"(0) " : 
					  				number.length() < 6 ?
					  				(
					  					"((mimetype = " + EPhoneNumberType.ePhoneNumber.getPhoneNumberType() + ")" +
					  					" AND " +
						  				"(data4 = '" + clearRevertedNumber + "')" + ") "
					  				) :
					  				(
					  					"((mimetype = " + EPhoneNumberType.ePhoneNumber.getPhoneNumberType() + ")" +
						  				" AND ((data4 LIKE '" + clearRevertedNumber + "%')" +
						  				" OR ('" + clearRevertedNumber + "' LIKE (data4 || '%')))) "
					  				)) +
					  				(Utils.isCompatible(Build.VERSION_CODES.GINGERBREAD) ? 
					  					 (" OR ((mimetype = " + EPhoneNumberType.eSipAddress.getPhoneNumberType() + ")" +
									       " AND (data1 = ?)) ") : 
									     "" 
					  				)
					  				+ ")";
		} else {
			FIND_BY_PHONE = PhoneNumber.get_HAS_PHONE_CONDITION();
		}
		return FIND_BY_PHONE;
	}
	
	public static String get_FIND_BY_TEXT(String filterText) {
		boolean bNonLatin = false;
		// for storing substitutions for non-latin symbols (alternative queries)
		ArrayList<String> lQueryStrings = new ArrayList<String>();
		// Builds case variants, starting from the lowercased filter. Each character found in the
		// accented set doubles the list. For "éa", i=0 adds "Éa", giving ["éa", "Éa"], and 'a'
		// adds nothing. With k accented letters there are 2^k variants.
		if (Utils.isCompatible(Build.VERSION_CODES.ICE_CREAM_SANDWICH)){
			// getting alternative queries 
			// the lowercase filter text is the first query
			String temp = filterText.toLowerCase(); // convert everything to lowercase
	
			lQueryStrings.add(temp);
			// construction of queries for uppercase-lowercase substitution for the alphabet.
			for (int i = 0; i < temp.length(); i++) {
				String tempString = "";
				if ("ÀÁÂÃÄÅÆÇÈÉÊËÌÍÎÏÐÑÒÓÔÕÖØÙÚÛÜÝÞßàáâãäåæçèéêëìíîïðñòóôõöøøúûüýßÿ".contains(temp.substring(i, i + 1))) {
					bNonLatin = true;
					// every substitution doubles the set of alternative queries:
					// each existing query is added again with this symbol as uppercase
					ArrayList<String> lTempStrings = new ArrayList<String>();
					for (String query : lQueryStrings) {
						tempString = query;
						// Only position i is replaced in each existing variant, so earlier
						// substitutions are kept and every combination appears once.
						tempString = tempString.substring(0, i) + temp.substring(i, i + 1).toUpperCase() + temp.substring(i + 1, temp.length());
						lTempStrings.add(tempString);
					}
					
					// New variants are appended after the loop over lQueryStrings ends, because
					// adding to a list while iterating it with for-each throws
					// ConcurrentModificationException.
					for (String query : lTempStrings) {
						lQueryStrings.add(query);
					}
				}
			}
			
			// just printing array of queries for non-latin symbols
			for (String query : lQueryStrings) {
				Log.d(LOG_TAG, "querys: " + query);
			}
		}
		else{
			Log.d(LOG_TAG, "not version 14+. api Level is: " + Utils.getApiLevel());
		}
		// The base condition accepts a phone row with data1, a SIP row with data1 on API 9 and
		// above, or any contact in the softphone id list.
		StringBuilder lsQuery = new StringBuilder();
		lsQuery.append("(");
		lsQuery.append("("); 
			lsQuery.append("(mimetype = " + EPhoneNumberType.ePhoneNumber.getPhoneNumberType() + ")");
			lsQuery.append(" AND ");
				lsQuery.append("(data1 IS NOT NULL)");
			lsQuery.append(") ");
			if (Utils.isCompatible(Build.VERSION_CODES.GINGERBREAD)) {
				lsQuery.append("OR ("); 
					lsQuery.append("(mimetype = " + EPhoneNumberType.eSipAddress.getPhoneNumberType() + ")"); // SIP Address type
					lsQuery.append(" AND ");
						lsQuery.append("(data1 IS NOT NULL)");
					lsQuery.append(") ");
			}
			
			// this will add all contacts with SoftPhones into result
			String lsExtensions = ContactsDB.get().getUserIdsWithSoftphones();

			// The string from ContactsDB is placed unchanged inside IN (...), so it has to be a
			// comma-separated id list; an empty or null result drops the clause.
			if(!TextUtils.isEmpty(lsExtensions)){
				lsQuery.append("OR (contact_id IN (" + lsExtensions + "))");
			}
		lsQuery.append(")");
		if (!Utils.isCompatible(Build.VERSION_CODES.ICE_CREAM_SANDWICH)){
			lsQuery.append(")");
		}
		// filter by name only when filter text is given
		if (filterText.trim().length() > 0){
			// adding by name
			lsQuery.append(" AND (");
			String lsFilter = escapeQuotes(filterText);
			lsQuery.append("(display_name LIKE '" + lsFilter + "%' ESCAPE '\\')"); // search from the beginning of result
			lsQuery.append(" OR ");
			lsQuery.append("(display_name LIKE '% " + lsFilter + "%' ESCAPE '\\')"); // search from the beginning of any word (part of multiname, separated by space)
			
			// in case of non-latin symbols, searching also for uppercase-lowercase substitutions.
			if (bNonLatin){
				for (String query : lQueryStrings){
					String lsAltQuery = escapeQuotes(query);
					lsQuery.append(" OR ");
					lsQuery.append("(display_name LIKE '" + lsAltQuery + "%' ESCAPE '\\')"); // search from the beginning of result
					lsQuery.append(" OR ");
					lsQuery.append("(display_name LIKE '% " + lsAltQuery + "%' ESCAPE '\\')"); // search from the beginning of any word (part of multiname, separated by space)
				}
			}
			lsQuery.append(")");
		}
        if (!Utils.isCompatible(Build.VERSION_CODES.ICE_CREAM_SANDWICH)){
        	lsQuery.append("GROUP BY (contact_id");
        }
        String FIND_BY_TEXT = lsQuery.toString();
        Log.d(LOG_TAG, "query: " + FIND_BY_TEXT);
		return FIND_BY_TEXT;
	}
	
	/**
	 * Builds the same phone/SIP/softphone condition as get_FIND_BY_TEXT without a filter. It
	 * additionally appends display_name tests for non-null and non-empty inside the outer
	 * parentheses, and it never builds case variants.
	 */
	public static String get_WHERE_WITH_NO_FILTER() {
		StringBuilder lsQuery = new StringBuilder();
		lsQuery.append("(");
		lsQuery.append("("); 
			lsQuery.append("(mimetype = " + EPhoneNumberType.ePhoneNumber.getPhoneNumberType() + ")");
			lsQuery.append(" AND ");
				lsQuery.append("(data1 IS NOT NULL)");
			lsQuery.append(") ");
			if (Utils.isCompatible(Build.VERSION_CODES.GINGERBREAD)) {
				lsQuery.append("OR ("); 
					lsQuery.append("(mimetype = " + EPhoneNumberType.eSipAddress.getPhoneNumberType() + ")"); // SIP Address type
					lsQuery.append(" AND ");
						lsQuery.append("(data1 IS NOT NULL)");
					lsQuery.append(") ");
			}
			lsQuery.append(" AND ");
			lsQuery.append("(display_name IS NOT NULL)");
			lsQuery.append(" AND ");
			lsQuery.append("(display_name<> '')");
			
			// this will add all contacts with SoftPhones into result
			String lsExtensions = ContactsDB.get().getUserIdsWithSoftphones();

			if(!TextUtils.isEmpty(lsExtensions)){
				lsQuery.append("OR (contact_id IN (" + lsExtensions + "))");
			}
		lsQuery.append(")");
		if (!Utils.isCompatible(Build.VERSION_CODES.ICE_CREAM_SANDWICH)){
			lsQuery.append(")");
		}
        if (!Utils.isCompatible(Build.VERSION_CODES.ICE_CREAM_SANDWICH)){
        	lsQuery.append("GROUP BY (contact_id");
        }
        String WHERE_WITH_NO_FILTER = lsQuery.toString();
        Log.d(LOG_TAG, "query: " + WHERE_WITH_NO_FILTER);
		
		return WHERE_WITH_NO_FILTER;
	}	
    
    // returns the length of the country code including a leading '+', or -1 + that offset if unknown
    public static int getPrefixCodeLength(String number){
        int retVal = -1;
        short pos = 0;
        if(number.charAt(pos) == '+'){
            ++pos;
        }
        // Subtracting 48, the code of '0', turns a digit character into its value. A non-digit or
        // '0' lands in default and keeps -1, so the method returns -1, or 0 after a '+'.
        int b1 = number.charAt(pos) - 48;
        int b2 = number.length() > pos + 1 ? number.charAt(pos + 1) - 48 : -1;
        int b3 = number.length() > pos + 2 ? number.charAt(pos + 2) - 48 : -1;
        switch(b1){
            case 1:{ // north america countries can be aliased
                retVal = 1;
                break;
            }
            case 2:{
                if(b2 == 0 || b2 == 7 || b2 == 8){
                    retVal = 2;
                }else{
                    retVal = 3;
                }
                break;
            }
            case 3:{
                if(b2 == 5 || b2 == 7 || b2 == 8){
                    retVal = 3;
                }else{
                    retVal = 2;
                }
                break;
            }
            case 4:{
                if(b2 == 2){
                    retVal = 3;
                }else{
                    retVal = 2;
                }
                break;
            }
            case 5:{
                if(b2 == 0 || b2 == 9){
                    retVal = 3;
                }else{
                    retVal = 2;
                }
                break;
            }
            case 6:{
                if(b2 == 7 || b2 == 8 || b2 == 9){
                    retVal = 3;
                }else{
                    retVal = 2;
                }
                break;
            }
            case 7:{
                if(b2 == 4 || b2 == 6 || b2 == 7){
                    retVal = 2;
                }else if(b2 == 3){
                    retVal = 2;
                }else if(b2 == 8){
                    if(b3 == 4){
                        retVal = 4;
                    }else{
                        retVal = 2;
                    }
                }else if(b2 == 9){
                    retVal = 4;
                }else{
                    retVal = 1;
                }
                break;
            }
            case 8:{
                if(b2 == 0 || b2 == 5 || b2 == 7 || b2 == 8){
                    retVal = 3;
                }else{
                    retVal = 2;
                }
                break;
            }
            case 9:{
                if(b2 == 6 || b2 == 7 || b2 == 9){
                    retVal = 3;
                }else{
                    retVal = 2;
                }
                break;
            }
            default:{
                break;
            }
        }
        // Adding pos makes the length include the '+', so it can be passed straight to substring.
        return retVal + pos;
    }
    
    public static boolean hasCountryCode(String number){
        // A leading '+' is enough. Otherwise any first digit from 1 to 9 yields a positive length,
        // so only numbers starting with '0' or a non-digit return false.
        return number.charAt(0) == '+' || getPrefixCodeLength(number) > 0;
    }
    
    public static String getPhoneNumberWithoutPrefixCode(String number){
    	int len = getPrefixCodeLength(number);
        // An unknown code (-1) returns the number unchanged, and so does "+x", since len 0 gives
        // substring(0). Example: "+4420" has len 3 and gives "20".
        return len >= 0 && len <= number.length() ? number.substring(len) : number;
    }
	
}
