/*
 * Static two-way mapping between EBillingItem values and store SKU strings, filled once by the
 * static initialiser. getSku is a direct EnumMap lookup, getAllSkus copies the values into a new
 * set, and getItem scans the entries and returns null with an error log for an unknown SKU.
 */
package com.lanvino.common.controller.billing.google3;

import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.util.Log;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GoogleBilling3ItemMap {
	
    private static final String TAG = "GoogleBilling3ItemMap";
    private static EnumMap<EBillingItem, String> mSKUs = 
    		new EnumMap<EBillingItem, String>(EBillingItem.class);
    
    static {
                
        // AMR-WB Codec
    	mSKUs.put(EBillingItem.AMRWBCodec, "amrwb");
    	  
        // BroadWorks Server Feature
    	mSKUs.put(EBillingItem.BroadWorksFeature, "broadworks");
        
        // G.729 Codec
    	mSKUs.put(EBillingItem.G729Codec, "g729ac");
        
        // IMPS Feature
    	mSKUs.put(EBillingItem.IMPSFeature, "imps");
    	  
        // Video Feature
    	mSKUs.put(EBillingItem.VideoFeature, "video");
    }
    
    // item --> SKU
    static String getSku(EBillingItem pItem) {
        return mSKUs.get(pItem);
    }
    
    // get all SKUs
    static Set<String> getAllSkus() {
        // Returns a fresh HashSet, so callers can iterate or change it without touching the map;
        // if two items shared a SKU it would appear once.
        return new HashSet<String>(mSKUs.values());
    }
    
    // SKU -> item
    static EBillingItem getItem(String pSKU) {

    	// Linear scan over the five entries. Comparing stored value.equals(pSKU) means a null pSKU
    	// matches nothing and returns null instead of throwing.
    	for (Map.Entry<EBillingItem, String> entry : mSKUs.entrySet()) {
    	    if (entry.getValue().equals(pSKU)) {
    	        return entry.getKey();
    	    }
    	}
        Log.e(TAG, "getItem - Invalid SKU: " + pSKU);
        return null;
    }
}
