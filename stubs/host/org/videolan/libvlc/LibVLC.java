// Stand-in for libVLC's LibVLC (test class path only): the real one loads the native engine,
// which cannot load on the JVM. Here it only holds the context; the options go unused.
package org.videolan.libvlc;

import android.content.Context;
import java.util.List;
import org.videolan.libvlc.interfaces.ILibVLC;

public class LibVLC implements ILibVLC {
    private final Context context;

    public LibVLC(Context context, List<String> options) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getAppContext() { return context; }
    public void release() {}
}
