package com.lanvino.voip.ui.navigation.screen;

/**
 * The tabs of MainActivity's navigation bar, in display order.
 */
public enum ENavigation {
	Phone,
	Contacts,
	CallLog,
	Im,
	More
}
