// Stand-in for the app's native helper library: the SWIG wrapper of a C++ vector of int, a plain list.
package com.lanvino.common.suainterface.jni;

import java.util.ArrayList;
import java.util.List;

public class c_vector_int {

    private final List<Integer> mItems = new ArrayList<Integer>();

    public c_vector_int() {
    }

    public void add(int value) {
        mItems.add(value);
    }

    public int get(int index) {
        return mItems.get(index);
    }

    public long size() {
        return mItems.size();
    }
}
