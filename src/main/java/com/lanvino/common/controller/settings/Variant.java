/*
 * Holds one value as a string plus a type tag: assign derives the tag from the Java type of its
 * argument, and every getter parses the stored string again on each call. A value tagged eBoolean
 * reads as 1 or 0 through the numeric getters, and any other tag is parsed from its text. Equality
 * and hashing look only at the string, so the tag plays no part in either.
 */
package com.lanvino.common.controller.settings;

/**
 * Loosely typed value: a string representation tagged with the type it is meant to be read as.
 */
public class Variant {

    public enum EVariantType {
        eBoolean,
        eInt,
        eLong,
        eFloat,
        eString
    }

    private EVariantType mType;
    private String mValue;

    public Variant(EVariantType type, String value) {
        mType = type;
        mValue = value;
    }

    public Variant(Object value) {
        assign(value);
    }

    /**
     * Variant is checked first so that a copy takes both fields. Short and Byte become eInt and
     * Double becomes eFloat, an enum stores its constant name, and anything else, including null,
     * becomes eString holding its toString or null.
     */
    public void assign(Object value) {
        if (value instanceof Variant) {
            mType = ((Variant) value).mType;
            mValue = ((Variant) value).mValue;
        } else if (value instanceof Boolean) {
            mType = EVariantType.eBoolean;
            mValue = value.toString();
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            mType = EVariantType.eInt;
            mValue = value.toString();
        } else if (value instanceof Long) {
            mType = EVariantType.eLong;
            mValue = value.toString();
        } else if (value instanceof Float || value instanceof Double) {
            mType = EVariantType.eFloat;
            mValue = value.toString();
        } else if (value instanceof Enum) {
            mType = EVariantType.eString;
            mValue = ((Enum<?>) value).name();
        } else {
            mType = EVariantType.eString;
            mValue = value == null ? null : value.toString();
        }
    }

    public EVariantType getType() {
        return mType;
    }

    /**
     * "true", "yes", "on" and any non-zero number read as true.
     */
    public boolean getBoolean() {
        if (mValue == null)
            return false;
        String v = mValue.trim();
        if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on"))
            return true;
        if (v.equalsIgnoreCase("false") || v.equalsIgnoreCase("no") || v.equalsIgnoreCase("off") || v.length() == 0)
            return false;
        try {
            // Any other text is tried as a number, so "0.0" reads as false and "-2" as true; text
            // that does not parse reads as false.
            return Double.parseDouble(v) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public int getInt() {
        if (mType == EVariantType.eBoolean)
            return getBoolean() ? 1 : 0;
        // Parsing through double accepts "3.9" and truncates it to 3.
        return (int) Double.parseDouble(mValue.trim());
    }

    public long getLong() {
        if (mType == EVariantType.eBoolean)
            return getBoolean() ? 1 : 0;
        String v = mValue.trim();
        try {
            // Long is parsed first so that large values keep every digit, which a double would
            // round; only when that fails, as for "12.5", does it fall back to double and give 12.
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            return (long) Double.parseDouble(v);
        }
    }

    public float getFloat() {
        if (mType == EVariantType.eBoolean)
            return getBoolean() ? 1 : 0;
        return Float.parseFloat(mValue.trim());
    }

    public String getString() {
        return mValue;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Variant))
            return false;
        String other = ((Variant) o).mValue;
        // The type tag is ignored here: an eInt "1" equals an eString "1".
        return mValue == null ? other == null : mValue.equals(other);
    }

    @Override
    public int hashCode() {
        return mValue == null ? 0 : mValue.hashCode();
    }

    @Override
    public String toString() {
        return mValue;
    }
}
