/*
 * Holds a phone number with its delta type. Equality, hashing and ordering all use only the
 * number, so two pairs with the same number but different types count as duplicates in sets and
 * sorts.
 */
package com.lanvino.common.controller.contact.discovery;

import android.util.Pair;

public class ContactPair extends Pair<String, ContactDiscoveryController.EDeltaType> implements Comparable<ContactPair> {
	
	public ContactPair(String number, ContactDiscoveryController.EDeltaType type) {
		super(number, type);
	}
	
	@Override
	public boolean equals(Object o) {
		// Pair's own check compares both number and type; if that fails, a match on the number
		// alone still counts as equal, which keeps this consistent with hashCode.
		boolean result = super.equals(o);
		if (!result) {
			if (o instanceof ContactPair) {
				ContactPair cmp = (ContactPair) o;
				result = first.equals(cmp.first);
			}
		}
		return result;
	}
	
	@Override
	public String toString() {
		return "Number: " + first + " | Type: " + second;
	}
	
	public int compareTo(ContactPair another) {
		return this.first.compareTo(another.first);
	}
	
	@Override
	public int hashCode() {
		return this.first.hashCode();
	}

}
