/*
 * Key-value container that pairs a platform android.os.Bundle with a HashMap, so callers can keep
 * both values the platform bundle accepts and arbitrary in-memory objects under one set of string
 * keys. Each typed put writes to the platform bundle and drops the same key from the map, while
 * putNonParcelable does the reverse. A key stored through these methods therefore lives in only
 * one of the two stores. Typed getters read the platform bundle, getNonParcelable reads the map,
 * and get, size, containsKey and keySet combine both. getBundle exposes only the platform half, so
 * objects held in the map are not part of it.
 */
package com.lanvino.common.uiframework.internal;

import android.app.Activity;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.SparseArray;
import android.view.View;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.screens.AbstractScreen;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class Bundle {
    /**
     * Holds values of the types the platform bundle supports; it is either created here or
     * supplied by the caller and then shared with them.
     */
    private android.os.Bundle   mBundle;
    /**
     * Holds only values put through putNonParcelable; keys stored here are removed from mBundle at
     * the same time.
     */
    private AbstractMap<String, Object> mData;

    public Bundle() {
        mBundle =   new android.os.Bundle();
        mData   =   new HashMap<>();
    }

    /**
     * Keeps the caller's bundle by reference, so writes through this wrapper change that bundle
     * and outside changes to it show up here; the map starts empty.
     */
    public Bundle(android.os.Bundle aBundle) {
        mBundle =   aBundle;
        mData   =   new HashMap<>();
    }

    /**
     * The capacity sizes only the platform bundle; the map uses its default size.
     */
    public Bundle(int aCapacity) {
        mBundle =   new android.os.Bundle(aCapacity);
        mData   =   new HashMap<>();
    }

    /**
     * Returns the wrapped platform bundle itself, so entries stored with putNonParcelable are not
     * in it.
     */
    public android.os.Bundle getBundle() {
        return mBundle;
    }

    /**
     * The sum is exact only while the two stores share no key, which the put methods keep true;
     * e.g. putInt("a", 1) then putNonParcelable("b", x) gives 2, and a later putNonParcelable("a",
     * y) moves "a" into the map and still gives 2.
     */
    public int size() {
        return mBundle.size() + mData.size();
    }

    public boolean isEmpty() {
        return mBundle.isEmpty() && mData.isEmpty();
    }

    public boolean containsKey(String aKey) {
        return mBundle.containsKey(aKey) || mData.containsKey(aKey);
    }

    /**
     * With a wrapped bundle this also empties the caller's bundle.
     */
    public void clear() {
        mBundle.clear();
        mData.clear();
    }

    @Nullable
    public Object get(String aKey) {
        // The platform bundle is checked first; the map is only a fallback.
        Object  result  =   mBundle.get(aKey);
        // Null here means either the key is absent or it maps to null, e.g. after putString(k,
        // null); both cases fall through to the map, and because puts keep the stores disjoint,
        // the second case still ends up null.
        if (result == null) {
            result = mData.get(aKey);
        }
        return result;
    }

    /**
     * Removes from both stores, so callers need not know which one holds the key.
     */
    public void remove(String aKey) {
        mBundle.remove(aKey);
        mData.remove(aKey);
    }

    public Set<String>  keySet() {
        // Copy so the wrapped bundle's key view is not modified
        Set<String> result  =   new HashSet<>(mBundle.keySet());
        // The union cannot hold duplicates because the result is a set.
        result.addAll(mData.keySet());
        return result;
    }

    /**
     * Every typed put follows the same two steps: store in the platform bundle, then drop the key
     * from the map, so getNonParcelable no longer returns an older object and size does not count
     * the key twice.
     */
    public void putBoolean(@Nullable String aKey, boolean aVal) {
        mBundle.putBoolean(aKey, aVal);
        mData.remove(aKey);
    }

    public void putByte(@Nullable String aKey, byte aVal) {
        mBundle.putByte(aKey, aVal);
        mData.remove(aKey);
    }

    public void putChar(@Nullable String aKey, char aVal) {
        mBundle.putChar(aKey, aVal);
        mData.remove(aKey);
    }

    public void putShort(@Nullable String aKey, short aVal) {
        mBundle.putShort(aKey, aVal);
        mData.remove(aKey);
    }

    public void putInt(@Nullable String aKey, int aVal) {
        mBundle.putInt(aKey, aVal);
        mData.remove(aKey);
    }

    public void putLong(@Nullable String aKey, long aVal) {
        mBundle.putLong(aKey, aVal);
        mData.remove(aKey);
    }

    public void putFloat(@Nullable String aKey, float aVal) {
        mBundle.putFloat(aKey, aVal);
        mData.remove(aKey);
    }

    public void putDouble(@Nullable String aKey, double aVal) {
        mBundle.putDouble(aKey, aVal);
        mData.remove(aKey);
    }

    public void putString(@Nullable String aKey, @Nullable String aVal) {
        mBundle.putString(aKey, aVal);
        mData.remove(aKey);
    }

    public void putCharSequence(@Nullable String aKey, @Nullable CharSequence aVal) {
        mBundle.putCharSequence(aKey, aVal);
        mData.remove(aKey);
    }

    public void putIntegerArrayList(@Nullable String aKey, @Nullable ArrayList<Integer> aVal) {
        mBundle.putIntegerArrayList(aKey, aVal);
        mData.remove(aKey);
    }

    public void putStringArrayList(@Nullable String aKey, @Nullable ArrayList<String> aVal) {
        mBundle.putStringArrayList(aKey, aVal);
        mData.remove(aKey);
    }

    public void putCharSequenceArrayList(@Nullable String aKey, @Nullable ArrayList<CharSequence> aVal) {
        mBundle.putCharSequenceArrayList(aKey, aVal);
        mData.remove(aKey);
    }

    public void putSerializable(@Nullable String aKey, @Nullable Serializable aVal) {
        mBundle.putSerializable(aKey, aVal);
        mData.remove(aKey);
    }

    public void putBooleanArray(@Nullable String aKey, @Nullable boolean[] aVal) {
        mBundle.putBooleanArray(aKey, aVal);
        mData.remove(aKey);
    }

    public void putByteArray(@Nullable String aKey, @Nullable byte[] aVal) {
        mBundle.putByteArray(aKey, aVal);
        mData.remove(aKey);
    }

    public void putShortArray(@Nullable String aKey, @Nullable short[] aVal) {
        mBundle.putShortArray(aKey, aVal);
        mData.remove(aKey);
    }

    public void putCharArray(@Nullable String aKey, @Nullable char[] aVal) {
        mBundle.putCharArray(aKey, aVal);
        mData.remove(aKey);
    }

    public void putIntArray(@Nullable String aKey, @Nullable int[] aVal) {
        mBundle.putIntArray(aKey, aVal);
        mData.remove(aKey);
    }

    public void putLongArray(@Nullable String aKey, @Nullable long[] aVal) {
        mBundle.putLongArray(aKey, aVal);
        mData.remove(aKey);
    }

    public void putFloatArray(@Nullable String aKey, @Nullable float[] aVal) {
        mBundle.putFloatArray(aKey, aVal);
        mData.remove(aKey);
    }

    public void putDoubleArray(@Nullable String aKey, @Nullable double[] aVal) {
        mBundle.putDoubleArray(aKey, aVal);
        mData.remove(aKey);
    }

    public void putStringArray(@Nullable String aKey, @Nullable String[] aVal) {
        mBundle.putStringArray(aKey, aVal);
        mData.remove(aKey);
    }

    public void putCharSequenceArray(@Nullable String aKey, @Nullable CharSequence[] aVal) {
        mBundle.putCharSequenceArray(aKey, aVal);
        mData.remove(aKey);
    }

    public void putParcelable(@Nullable String aKey, @Nullable Parcelable aVal) {
        mBundle.putParcelable(aKey, aVal);
        mData.remove(aKey);
    }

    public void putParcelableArray(@Nullable String aKey, @Nullable Parcelable[] aVal) {
        mBundle.putParcelableArray(aKey, aVal);
        mData.remove(aKey);
    }

    public void putParcelableArrayList(@Nullable String aKey, @Nullable ArrayList<? extends Parcelable> aVal) {
        mBundle.putParcelableArrayList(aKey, aVal);
        mData.remove(aKey);
    }

    public void putSparseParcelableArray(@Nullable String aKey, @Nullable SparseArray<? extends Parcelable> aVal) {
        mBundle.putSparseParcelableArray(aKey, aVal);
        mData.remove(aKey);
    }

    public void putNonParcelable(@Nullable String aKey, @Nullable Object aVal) {
        // instanceof is false for null, so a null value passes this check and is stored; the
        // getClass call in the message therefore only runs for a non-null value.
        if (!isValidNonParcelable(aVal)) {
            throw    new RuntimeException("Can't put " + aVal.getClass().getName() + " into " + Bundle.class.getName());
        }
        // Mirrors the typed puts: the value goes to the map and the key is then removed from the
        // bundle, leaving it in one store.
        mData.put (aKey, aVal);
        mBundle.remove(aKey);
    }

    /**
     * Rejects activities, ActivityCompat, screens, presenters, controllers and views; any other
     * type, including null, is accepted.
     */
    private boolean isValidNonParcelable(Object aValue) {
        return  !(aValue instanceof Activity) &&
                !(aValue instanceof ActivityCompat) &&
                !(aValue instanceof AbstractScreen) &&
                !(aValue instanceof AbstractPresenter) &&
                !(aValue instanceof Controller) &&
                !(aValue instanceof View);
    }

    /**
     * Each one-argument getter passes a zero-like default (false, 0, 0L, 0f) that is returned when
     * the key is missing; only the platform bundle is read, so a value put with putNonParcelable
     * under the same key is never seen here.
     */
    public boolean getBoolean(String aKey) {
        return getBoolean(aKey, false);
    }
    public boolean getBoolean(String aKey, boolean aDefault) {
        return mBundle.getBoolean(aKey, aDefault);
    }
    public byte getByte(String aKey) {
        return getByte(aKey, (byte)0);
    }
    /**
     * Returns the platform's byte result boxed as Byte; the one-argument getByte unboxes it.
     */
    public Byte getByte(String aKey, byte aDefault) {
        return mBundle.getByte(aKey, aDefault);
    }
    public char getChar(String aKey) {
        return getChar(aKey, (char)0);
    }
    public char getChar(String aKey, char aDefault) {
        return mBundle.getChar(aKey, aDefault);
    }
    public short getShort(String aKey) {
        return getShort(aKey, (short)0);
    }
    public short getShort(String aKey, short aDefault) {
        return mBundle.getShort(aKey, aDefault);
    }
    public int getInt(String aKey) {
        return getInt(aKey, 0);
    }
    public int getInt(String aKey, int aDefault) {
        return mBundle.getInt(aKey, aDefault);
    }
    public long getLong(String aKey) {
        return getLong(aKey, 0L);
    }
    public long getLong(String aKey, long aDefault) {
        return mBundle.getLong(aKey, aDefault);
    }
    public float getFloat(String aKey) {
        return getFloat(aKey, 0f);
    }
    public float getFloat(String aKey, float aDefault) {
        return mBundle.getFloat(aKey, aDefault);
    }
    public double getDouble(String aKey) {
        // The int literal 0 widens to the double 0.0.
        return getDouble(aKey, 0);
    }
    public double getDouble(String aKey, double aDefault) {
        return mBundle.getDouble(aKey, aDefault);
    }
    @Nullable
    public String getString(@Nullable String aKey) {
        // Returns null when the key is missing.
        return mBundle.getString(aKey);
    }
    public String getString(@Nullable String aKey, String aDefault) {
        // The platform bundle returns aDefault when the key is missing or maps to null.
        return mBundle.getString(aKey, aDefault);
    }
    @Nullable
    public CharSequence getCharSequence(@Nullable String aKey) {
        return mBundle.getCharSequence(aKey);
    }
    public CharSequence getCharSequence(@Nullable String aKey, CharSequence aDefault) {
        return mBundle.getCharSequence(aKey, aDefault);
    }
    /**
     * Object-typed getters from here on read only the platform bundle and return null for a
     * missing key.
     */
    @Nullable
    public Serializable getSerializable(@Nullable String aKey) {
        return mBundle.getSerializable(aKey);
    }
    @Nullable
    public ArrayList<Integer> getIntegerArrayList(@Nullable String aKey) {
        return mBundle.getIntegerArrayList(aKey);
    }
    @Nullable
    public ArrayList<String> getStringArrayList(@Nullable String aKey) {
        return mBundle.getStringArrayList(aKey);
    }
    @Nullable
    public ArrayList<CharSequence> getCharSequenceArrayList(@Nullable String aKey) {
        return mBundle.getCharSequenceArrayList(aKey);
    }
    @Nullable
    public boolean[] getBooleanArray(@Nullable String aKey) {
        return mBundle.getBooleanArray(aKey);
    }
    @Nullable
    public byte[] getByteArray(@Nullable String aKey) {
        return mBundle.getByteArray(aKey);
    }
    @Nullable
    public short[] getShortArray(@Nullable String aKey) {
        return mBundle.getShortArray(aKey);
    }
    @Nullable
    public char[] getCharArray(@Nullable String aKey) {
        return mBundle.getCharArray(aKey);
    }
    @Nullable
    public int[] getIntArray(@Nullable String aKey) {
        return mBundle.getIntArray(aKey);
    }
    @Nullable
    public long[] getLongArray(@Nullable String aKey) {
        return mBundle.getLongArray(aKey);
    }

    @Nullable
    public float[] getFloatArray(@Nullable String aKey) {
        return mBundle.getFloatArray(aKey);
    }

    @Nullable
    public double[] getDoubleArray(@Nullable String aKey) {
        return mBundle.getDoubleArray(aKey);
    }
    @Nullable
    public String[] getStringArray(@Nullable String aKey) {
        return mBundle.getStringArray(aKey);
    }
    @Nullable
    public CharSequence[] getCharSequenceArray(@Nullable String aKey) {
        return mBundle.getCharSequenceArray(aKey);
    }
    @Nullable
    public <T extends Parcelable> T getParcelable(@Nullable String aKey) {
        return mBundle.getParcelable(aKey);
    }
    @Nullable
    public Parcelable[] getParcelableArray(@Nullable String aKey) {
        return mBundle.getParcelableArray(aKey);
    }
    @Nullable
    public <T extends Parcelable> ArrayList<T> getParcelableArrayList(@Nullable String aKey) {
        return mBundle.getParcelableArrayList(aKey);
    }
    @Nullable
    public <T extends Parcelable> SparseArray<T> getSparseParcelableArray(@Nullable String aKey) {
        return mBundle.getSparseParcelableArray(aKey);
    }

    @Nullable
    public Object getNonParcelable(@Nullable String aKey) {
        // Reads only the map, so values stored through typed puts come back as null here; get
        // searches both stores.
        return mData.get(aKey);
    }
}
