/*
 * Holds one entry of an account template list, made of a name, an icon URI and a type code, and
 * orders entries by type and then by name. Types are static or dynamic, each with a header kind
 * and a normal kind, plus an unknown code. compareTo can swap the static and dynamic groups so
 * that dynamic entries sort first. Equality and hashing use only name and type, so entries
 * differing only in iconUri are equal.
 */
package com.lanvino.common.uireusable.datatypes;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AccountTemplateListItemData {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TYPE_UNKNOWN, TYPE_STATIC_HEADER, TYPE_STATIC_NORMAL, TYPE_DYNAMIC_HEADER, TYPE_DYNAMIC_NORMAL})
    public @interface TemplateItemType {}
    public static final int TYPE_UNKNOWN = 0;

    public static final int TYPE_STATIC_HEADER = 1;
    public static final int TYPE_STATIC_NORMAL = 2;

    public static final int TYPE_DYNAMIC_HEADER = 3;
    public static final int TYPE_DYNAMIC_NORMAL = 4;

    public AccountTemplateListItemData(
        @NonNull final String name,
        @NonNull final String iconUri,
        @TemplateItemType final int type) {

        this.name = name;
        this.iconUri = iconUri;
        this.type = type;
    }

    @NonNull
    public String name;

    @NonNull
    public String iconUri;

    @TemplateItemType
    public int type;

    /**
     * This is not Comparable.compareTo, so one sort must pass the same flag throughout. With codes
     * 0 to 4 the subtraction cannot overflow. Example: a static header (1) against a dynamic
     * normal (4) gives -3 without reordering, but with staticAfterDynamic it gives 3 - 2 = 1, so
     * the dynamic entry comes first.
     */
    public int compareTo(@NonNull final AccountTemplateListItemData another, final boolean staticAfterDynamic) {
        if(this.type == another.type) {
            // For same type objects, just order by names
            return this.name.compareTo(another.name);
        }
        else {
            // For different type objects, order by types (reordered if needed)
            if (!staticAfterDynamic) {
                return this.type - another.type;
            } else {
                final int thisReorderedType = reorderType(this.type);
                final int anotherReorderedType = reorderType(another.type);
                return thisReorderedType - anotherReorderedType;
            }
        }
    }

    /**
     * Swaps static and dynamic codes (1 with 3, 2 with 4) and leaves TYPE_UNKNOWN unchanged,
     * giving the order unknown, dynamic header, dynamic normal, static header, static normal.
     */
    private int reorderType(@TemplateItemType final int inputType) {
        @TemplateItemType
        int result = inputType;

        switch(result) {
            case TYPE_STATIC_HEADER: result = TYPE_DYNAMIC_HEADER; break;
            case TYPE_STATIC_NORMAL: result = TYPE_DYNAMIC_NORMAL; break;
            case TYPE_DYNAMIC_HEADER: result = TYPE_STATIC_HEADER; break;
            case TYPE_DYNAMIC_NORMAL: result = TYPE_STATIC_NORMAL; break;
        }

        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final AccountTemplateListItemData that = (AccountTemplateListItemData) o;
        return type == that.type && name.equals(that.name);
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + type;
        return result;
    }
}
