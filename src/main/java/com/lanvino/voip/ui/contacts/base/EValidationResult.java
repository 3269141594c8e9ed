package com.lanvino.voip.ui.contacts.base;

/**
 * Outcome of checking a contact before it is saved.
 */
public enum EValidationResult {
    OK,
    NoName,
    NoPhoneNumber,
    NoExtension,
    NoNickname,
    UnknownError
}
