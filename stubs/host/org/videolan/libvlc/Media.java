// Stand-in for libVLC's Media (test class path only; the native engine cannot load on the JVM):
// an address and its options. ":http-user-agent=" and ":http-referrer=" are sent by MediaPlayer;
// decoding is not modelled, so the decoder choice is ignored.
package org.videolan.libvlc;

import android.net.Uri;
import java.util.ArrayList;
import java.util.List;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {
    private final Uri uri;
    final List<String> options = new ArrayList<>();

    public Media(ILibVLC libVLC, Uri uri) { this.uri = uri; }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {}
    public void addOption(String option) { options.add(option); }
    public Uri getUri() { return uri; }
    public void release() {}
}
