package com.lanvino.common.uireusable.datatypes;

import com.lanvino.common.controller.contact.buddy.VCard;

/**
 * One detail row of a buddy: an address or email text, or a vCard phone number.
 */
public class ListItemDetail {
    public final String text;
    public final boolean isEmail;
    public final VCard.PhoneNumberType phone;

    public ListItemDetail(String text, boolean isEmail) {
        this.text = text;
        this.isEmail = isEmail;
        this.phone = null;
    }

    public ListItemDetail(VCard.PhoneNumberType phone) {
        this.text = null;
        this.isEmail = false;
        this.phone = phone;
    }
}
