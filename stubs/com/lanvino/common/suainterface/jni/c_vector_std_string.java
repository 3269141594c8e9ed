// Stand-in for the app's native helper library: the SWIG wrapper of a C++ vector of String, a plain list.
package com.lanvino.common.suainterface.jni;

import java.util.ArrayList;
import java.util.List;

public class c_vector_std_string {

    private final List<String> mItems = new ArrayList<String>();

    public c_vector_std_string() {
    }

    public void add(String value) {
        mItems.add(value);
    }

    public String get(int index) {
        return mItems.get(index);
    }

    public long size() {
        return mItems.size();
    }
}
