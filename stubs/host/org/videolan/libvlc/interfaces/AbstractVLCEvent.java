// Stand-in for libVLC's AbstractVLCEvent (test class path only; the native engine cannot load on the JVM).
package org.videolan.libvlc.interfaces;

public abstract class AbstractVLCEvent {
    public final int type;
    protected final long arg1;
    protected final float argf1;

    public AbstractVLCEvent(int type) { this(type, 0, 0f); }
    public AbstractVLCEvent(int type, long arg1) { this(type, arg1, 0f); }
    public AbstractVLCEvent(int type, float argf1) { this(type, 0, argf1); }
    private AbstractVLCEvent(int type, long arg1, float argf1) { this.type = type; this.arg1 = arg1; this.argf1 = argf1; }

    public interface Listener<T extends AbstractVLCEvent> { void onEvent(T event); }
}
