// Stand-in for libVLC's IVLCVout (test class path only; the native engine cannot load on the JVM).
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;
import android.view.TextureView;

public interface IVLCVout {
    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
    }

    void setVideoView(SurfaceView view);
    void setVideoView(TextureView view);
    void setWindowSize(int width, int height);
    void attachViews();
    void attachViews(OnNewVideoLayoutListener layout);
    void detachViews();
    boolean areViewsAttached();
}
