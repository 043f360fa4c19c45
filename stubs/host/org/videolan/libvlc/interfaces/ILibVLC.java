// Stand-in for libVLC's ILibVLC (test class path only; the native engine cannot load on the JVM).
package org.videolan.libvlc.interfaces;

import android.content.Context;

public interface ILibVLC {
    Context getAppContext();
    void release();
}
