// Stand-in for the app's native helper library: the SWIG wrapper of a C++ vector of long, a plain list.
package com.lanvino.common.suainterface.jni;

import java.util.ArrayList;
import java.util.List;

public class c_vector_long {

    private final List<Long> mItems = new ArrayList<Long>();

    public c_vector_long() {
    }

    public void add(long value) {
        mItems.add(value);
    }

    public long get(int index) {
        return mItems.get(index);
    }

    public long size() {
        return mItems.size();
    }

    /** Copies the elements into the array, as many as fit. */
    public void getArray(long[] array) {
        for (int i = 0; i < array.length && i < mItems.size(); i++) {
            array[i] = mItems.get(i);
        }
    }
}
