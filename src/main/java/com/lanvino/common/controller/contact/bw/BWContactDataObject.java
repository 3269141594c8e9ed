/*
 * Read-only holder of a BroadWorks contact's names, number and user ID. It is ordered by last name
 * for sorting and supplies the letter an indexed list groups it under.
 */
package com.lanvino.common.controller.contact.bw;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.customelements.internal.views.indexer.IndexedItem;
import com.lanvino.common.util.Utils;

/**
 * Holds basic data for broadworks contact items.
 * TODO: Do we really need all these informations?
 *
 */
public class BWContactDataObject implements Comparable<BWContactDataObject> , IndexedItem {

    private String firstName;
    private String lastName;
    private String number;
    private String userID;

    public BWContactDataObject(String firstName, String lastName, String number, String userID) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.number = number;
        this.userID = userID;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getNumber() {
        return number;
    }

    public String getUserID() {
        return userID;
    }

    @Override
    public int compareTo(@NonNull BWContactDataObject another) {
        // Case-insensitive last-name order, as used by Collections.sort in the controller; first
        // names are ignored, so equal last names compare as 0.
        return lastName.compareToIgnoreCase(another.lastName);
    }

    @Override
    public char getIndexLetter() {
        // Returns a space when the chosen name is empty. Utils.mDisplayOrder equal to 2 selects
        // the last name, and any other value selects the first name. Letters are uppercased
        // ("émile" gives 'É'), while digits and symbols come back unchanged.
        char letter = ' ';
        if (Utils.mDisplayOrder == 2) {
            if (!TextUtils.isEmpty(getLastName())) {
                letter = getLastName().charAt(0);
            }
        } else {
            if (!TextUtils.isEmpty(getFirstName())) {
                letter = getFirstName().charAt(0);
            }
        }
        if (Character.isLetter(letter)) {
            letter = Character.toUpperCase(letter);
        }
        return letter;
    }
}
