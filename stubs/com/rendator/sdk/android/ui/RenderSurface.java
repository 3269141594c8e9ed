// Stand-in for the Rendator SDK: a render target created by the video module: its engine handle and its view.
package com.rendator.sdk.android.ui;

import android.view.SurfaceView;

public class RenderSurface {

    private final Integer mHandle;
    private final SurfaceView mSurface;

    public RenderSurface(Integer handle, SurfaceView surface) {
        mHandle = handle;
        mSurface = surface;
    }

    public Integer getHandle() {
        return mHandle;
    }

    public SurfaceView getSurface() {
        return mSurface;
    }
}
