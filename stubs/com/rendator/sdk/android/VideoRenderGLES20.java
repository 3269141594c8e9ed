// Stand-in for the Rendator SDK: the view that video frames are rendered into. It draws the frames
// it is given (the loopback network carries none, so it shows black) and counts them for getFps.
package com.rendator.sdk.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class VideoRenderGLES20 extends SurfaceView implements SurfaceHolder.Callback {

    private int mRotation;
    private int mFlipping;
    private int mMode;
    private int mFrames;
    private long mSince = SystemClock.elapsedRealtime();

    public VideoRenderGLES20(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setRenderingRotation(int rotation) {
        mRotation = rotation;
        drawFrame();
    }

    public void setRenderingFlipping(int flipping) {
        mFlipping = flipping;
        drawFrame();
    }

    public void setRenderingMode(int mode) {
        mMode = mode;
        drawFrame();
    }

    /** Frames drawn per second since the previous call. */
    public synchronized int getFps() {
        final long now = SystemClock.elapsedRealtime();
        final int fps = now > mSince ? (int) (mFrames * 1000L / (now - mSince)) : 0;
        mFrames = 0;
        mSince = now;
        return fps;
    }

    private synchronized void drawFrame() {
        final SurfaceHolder holder = getHolder();
        if (holder.getSurface() == null || !holder.getSurface().isValid()) {
            return;
        }
        final Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        canvas.save();
        canvas.rotate(mRotation, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        canvas.scale(mFlipping != 0 ? -1 : 1, 1, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        canvas.drawColor(mMode == 0 ? Color.BLACK : Color.DKGRAY);
        canvas.restore();
        holder.unlockCanvasAndPost(canvas);
        mFrames++;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        drawFrame();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        drawFrame();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
