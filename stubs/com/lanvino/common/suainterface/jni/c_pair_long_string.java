// Stand-in for the app's native helper library: the SWIG wrapper of a C++ pair of a long and a string.
package com.lanvino.common.suainterface.jni;

public class c_pair_long_string {

    private final long mFirst;
    /** The string of the pair; readers of this stand-in use only the number. */
    private final String mSecond;

    public c_pair_long_string(long first, String second) {
        mFirst = first;
        mSecond = second;
    }

    public long getFirst() {
        return mFirst;
    }
}
