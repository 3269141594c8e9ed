// Stand-in for the app's native helper library: the SWIG wrapper of a C++ vector of (long, string) pairs.
package com.lanvino.common.suainterface.jni;

import java.util.ArrayList;
import java.util.List;

public class c_vector_pair_long_string {

    private final List<c_pair_long_string> mItems = new ArrayList<c_pair_long_string>();

    public void add(c_pair_long_string pair) {
        mItems.add(pair);
    }

    public c_pair_long_string get(int index) {
        return mItems.get(index);
    }

    public int size() {
        return mItems.size();
    }
}
