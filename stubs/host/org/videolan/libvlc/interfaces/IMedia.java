// Stand-in for libVLC's IMedia (test class path only; the native engine cannot load on the JVM).
package org.videolan.libvlc.interfaces;

import android.net.Uri;

public interface IMedia {
    void setHWDecoderEnabled(boolean enabled, boolean force);
    void addOption(String option);
    Uri getUri();
    void release();

    class Slave {
        public static class Type {
            public static final int Subtitle = 0;
            public static final int Audio = 1;
        }
    }
}
