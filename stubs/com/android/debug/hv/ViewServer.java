// Plain stand-in for com.android.debug.hv.ViewServer (the debug view server used with the
// Hierarchy Viewer, not served on Maven Central). It keeps track of the registered windows and
// the focused one; it opens no socket, so no window is served to a debugger.
package com.android.debug.hv;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ViewServer {
    private static ViewServer sServer;

    private final List<View> mWindows = new ArrayList<View>();
    private View mFocusedWindow;

    private ViewServer() {
    }

    public static synchronized ViewServer get(Context context) {
        if (sServer == null) {
            sServer = new ViewServer();
        }
        return sServer;
    }

    public synchronized void addWindow(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        if (!mWindows.contains(decor)) {
            mWindows.add(decor);
        }
    }

    public synchronized void removeWindow(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        mWindows.remove(decor);
        if (mFocusedWindow == decor) {
            mFocusedWindow = null;
        }
    }

    public synchronized void setFocusedWindow(Activity activity) {
        mFocusedWindow = activity.getWindow().getDecorView();
    }
}
