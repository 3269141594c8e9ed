package com.lanvino.common.controller.settings.types;

/**
 * String setting that is kept in clear in memory and stored encrypted (see SettingsStringEncoder).
 * assign takes the clear text; serialize gives the encrypted form and deserialize expects it.
 */
public class SettingEncryptedString extends SimpleSettingValue {

    public SettingEncryptedString() {
        super(SettingType.EncryptedString());
    }

    @Override
    public String serializeSimple() {
        if (mValue == null)
            return super.serializeSimple();
        return SettingsStringEncoder.encode((String) mValue);
    }

    @Override
    public void deserializeSimple(String value) {
        super.deserializeSimple(value);
        if (mValue != null && ((String) mValue).length() > 0)
            mValue = SettingsStringEncoder.decode((String) mValue);
    }

    /**
     * Compares the clear text, since the stored form carries a random IV.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SettingEncryptedString))
            return false;
        Object other = ((SettingEncryptedString) o).mValue;
        return mValue == null ? other == null : mValue.equals(other);
    }

    @Override
    public int hashCode() {
        return mValue == null ? 0 : mValue.hashCode();
    }
}
