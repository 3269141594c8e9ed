package com.lanvino.common.controller.settings.types;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Describes the type of a setting value and creates values of that type. Types are interned by
 * their id, so the same type is always the same instance and may be compared with ==.
 * Ids: BOOL, INT, LONG, FLOAT, STRING, ESTRING (encrypted string), VARIANT, CONTAINER,
 * ENUM:class.Name, ARRAY<elem>, PAIR<key,value>. A map is an array of pairs.
 */
public class SettingType {

    private static final HashMap<String, SettingType> sTypes = new HashMap<String, SettingType>();

    private final String mTypeId;
    private Object mTag;
    private final SettingType[] mTypeParameters;

    private SettingType(String typeId, Object tag, SettingType... typeParameters) {
        mTypeId = typeId;
        mTag = tag;
        mTypeParameters = typeParameters;
    }

    private static synchronized SettingType intern(String typeId, Object tag, SettingType... typeParameters) {
        SettingType type = sTypes.get(typeId);
        if (type == null) {
            type = new SettingType(typeId, tag, typeParameters);
            sTypes.put(typeId, type);
        }
        return type;
    }

    public static SettingType Boolean()         { return intern("BOOL", Boolean.class); }
    public static SettingType Integer()         { return intern("INT", Integer.class); }
    public static SettingType Long()            { return intern("LONG", Long.class); }
    public static SettingType Float()           { return intern("FLOAT", Float.class); }
    public static SettingType String()          { return intern("STRING", String.class); }
    public static SettingType EncryptedString() { return intern("ESTRING", String.class); }
    public static SettingType Variant()         { return intern("VARIANT", com.lanvino.common.controller.settings.Variant.class); }
    public static SettingType Container()       { return intern("CONTAINER", null); }

    public static SettingType Enum(Class<? extends Enum<?>> enumClass) {
        return intern("ENUM:" + enumClass.getName(), enumClass);
    }

    /**
     * Enum type named by class name; the class is loaded when the type is first used.
     */
    public static SettingType Enum(String enumClassName) {
        return intern("ENUM:" + enumClassName, null);
    }

    public static SettingType Array(SettingType elementType) {
        return intern("ARRAY<" + elementType.mTypeId + ">", null, elementType);
    }

    public static SettingType Pair(SettingType keyType, SettingType valueType) {
        return intern("PAIR<" + keyType.mTypeId + "," + valueType.mTypeId + ">", null, keyType, valueType);
    }

    public static SettingType Map(SettingType keyType, SettingType valueType) {
        return Array(Pair(keyType, valueType));
    }

    /**
     * Parses a type id as produced by getTypeId.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static SettingType getType(String typeId) {
        SettingType type;
        synchronized (SettingType.class) {
            type = sTypes.get(typeId);
        }
        if (type != null)
            return type;
        if (typeId.equals("BOOL")) return Boolean();
        if (typeId.equals("INT")) return Integer();
        if (typeId.equals("LONG")) return Long();
        if (typeId.equals("FLOAT")) return Float();
        if (typeId.equals("STRING")) return String();
        if (typeId.equals("ESTRING")) return EncryptedString();
        if (typeId.equals("VARIANT")) return Variant();
        if (typeId.equals("CONTAINER")) return Container();
        if (typeId.startsWith("ENUM:"))
            return Enum(typeId.substring(5));
        if (typeId.startsWith("ARRAY<") && typeId.endsWith(">")) {
            return Array(getType(typeId.substring(6, typeId.length() - 1)));
        }
        if (typeId.startsWith("PAIR<") && typeId.endsWith(">")) {
            List<String> parts = splitTopLevel(typeId.substring(5, typeId.length() - 1));
            if (parts.size() == 2)
                return Pair(getType(parts.get(0)), getType(parts.get(1)));
        }
        throw new IllegalArgumentException("Unknown setting type: " + typeId);
    }

    private static List<String> splitTopLevel(String s) {
        List<String> parts = new ArrayList<String>();
        int depth = 0, start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '<') depth++;
            else if (c == '>') depth--;
            else if (c == ',' && depth == 0) {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        return parts;
    }

    public String getTypeId() {
        return mTypeId;
    }

    /**
     * The Java class the type stands for (the enum class for enum types); null for compound types.
     */
    public synchronized Object getTag() {
        if (mTag == null && isEnum()) {
            try {
                mTag = Class.forName(mTypeId.substring(5));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Unknown enum type: " + mTypeId);
            }
        }
        return mTag;
    }

    public SettingType[] getTypeParameters() {
        return mTypeParameters;
    }

    public boolean isArray() {
        return mTypeId.startsWith("ARRAY<");
    }

    public boolean isPair() {
        return mTypeId.startsWith("PAIR<");
    }

    public boolean isEnum() {
        return mTypeId.startsWith("ENUM:");
    }

    /**
     * True for every type but the container; values of these types are SimpleSettingValues.
     */
    public boolean isSimpleSetting() {
        return this != Container();
    }

    /**
     * True for types whose values serialize to one string (not arrays, pairs or containers).
     */
    public boolean isSingleValued() {
        return !isArray() && !isPair() && this != Container();
    }

    public SettingValue getInstance() {
        if (this == Boolean())
            return new SettingBoolean();
        if (this == EncryptedString())
            return new SettingEncryptedString();
        if (isArray())
            return new SettingArray(this);
        if (isPair())
            return new SettingPair(this);
        if (this == Container())
            return new SettingContainer();
        return new SimpleSettingValue(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SettingType && ((SettingType) o).mTypeId.equals(mTypeId);
    }

    @Override
    public int hashCode() {
        return mTypeId.hashCode();
    }

    @Override
    public String toString() {
        return mTypeId;
    }
}
