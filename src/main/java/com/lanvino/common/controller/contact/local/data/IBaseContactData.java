package com.lanvino.common.controller.contact.local.data;

/**
 * What every kind of contact data has.
 */
public interface IBaseContactData {

	boolean containsNonEmptyDisplayName();
}
