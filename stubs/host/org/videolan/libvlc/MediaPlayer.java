// Stand-in for libVLC's MediaPlayer (test class path only; the native engine cannot load on the
// JVM). play() opens the media's address (HTTP(S) GET or file://) on a thread and reads an MP4's
// length from its 'mvhd' box and its picture size from the video 'tkhd'; a live stream is read on
// until it ends. Time runs on SystemClock.uptimeMillis() while playing. Events come on the main
// looper, as from libVLC.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

public class MediaPlayer {
    public static class Event extends AbstractVLCEvent {
        public static final int Opening = 258, Buffering = 259, Playing = 260, Paused = 261, Stopped = 262,
                EndReached = 265, EncounteredError = 266, TimeChanged = 267, LengthChanged = 273, Vout = 274, ESAdded = 276;
        protected Event(int type) { super(type); }
        protected Event(int type, long arg1) { super(type, arg1); }
        protected Event(int type, float argf1) { super(type, argf1); }
        public float getBuffering() { return argf1; }
    }

    public interface EventListener extends AbstractVLCEvent.Listener<Event> {}

    public static class TrackDescription {
        public final int id;
        public final String name;
        TrackDescription(int id, String name) { this.id = id; this.name = name; }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Every media lists the same audio tracks, Disable and Track 1, whatever it holds; libVLC
     * lists the stream's own tracks.
     */
    private final List<TrackDescription> audio = new ArrayList<>(List.of(new TrackDescription(-1, "Disable"), new TrackDescription(1, "Track 1")));
    /**
     * Subtitles start with Disable only; tracks inside the stream are never listed, only those
     * added through addSlave.
     */
    private final List<TrackDescription> spu = new ArrayList<>(List.of(new TrackDescription(-1, "Disable")));
    private int audioId = 1, spuId = -1, nextId = 2;
    private IMedia media;
    private EventListener listener;
    // Bumped whenever playback ends: an opener thread of an older session drops its results and stops reading.
    private volatile int session;
    private boolean opening, opened, playing, released;
    private long length, at, since;
    private int videoW, videoH;
    private float scale;
    private String aspect;
    private final Runnable tick = this::tick;

    private final class Out implements IVLCVout {
        View view;
        boolean attached;
        OnNewVideoLayoutListener layout;
        public void setVideoView(SurfaceView v) { view = v; }
        public void setVideoView(TextureView v) { view = v; }
        public void setWindowSize(int width, int height) {}
        public void attachViews() {
            attached = view != null;
            if (attached && opened) picture();
        }
        public void attachViews(OnNewVideoLayoutListener l) {
            layout = l;
            attachViews();
        }
        public void detachViews() { attached = false; layout = null; }
        public boolean areViewsAttached() { return attached; }
    }
    private final Out out = new Out();

    public MediaPlayer(ILibVLC libVLC) {}

    public void setMedia(IMedia m) { stop(); media = m; }
    public IVLCVout getVLCVout() { return out; }
    public void setEventListener(EventListener l) { listener = l; }
    public boolean isPlaying() { return playing; }
    public long getLength() { return length; }
    /**
     * Time is at plus the clock since resume, capped at the length; libVLC reports the position of
     * what was actually decoded.
     */
    public long getTime() { return playing ? Math.min(at + SystemClock.uptimeMillis() - since, length > 0 ? length : Long.MAX_VALUE) : at; }

    public long setTime(long time) {
        at = length > 0 ? Math.max(0, Math.min(time, length)) : Math.max(0, time);
        since = SystemClock.uptimeMillis();
        return at;
    }

    public void play() {
        if (released || playing || opening || media == null) return;
        if (opened) { resume(); return; }
        opening = true;
        fire(new Event(Event.Opening));
        int s = session;
        Uri uri = media.getUri();
        List<String> options = media instanceof Media ? new ArrayList<>(((Media) media).options) : List.of();
        new Thread(() -> read(s, uri, options), "vlc-stand-in").start();
    }

    public void pause() {
        if (!playing) return;
        at = getTime();
        playing = false;
        main.removeCallbacks(tick);
        fire(new Event(Event.Paused));
    }

    public void stop() {
        boolean active = opening || opened;
        halt();
        at = length = 0;
        if (active) fire(new Event(Event.Stopped));
    }

    public void release() {
        listener = null;
        stop();
        released = true;
    }

    public TrackDescription[] getAudioTracks() { return audio.toArray(new TrackDescription[0]); }
    public int getAudioTrack() { return audioId; }
    public boolean setAudioTrack(int id) {
        if (!has(audio, id)) return false;
        audioId = id;
        return true;
    }
    public TrackDescription[] getSpuTracks() { return spu.toArray(new TrackDescription[0]); }
    public int getSpuTrack() { return spuId; }
    public boolean setSpuTrack(int id) {
        if (!has(spu, id)) return false;
        spuId = id;
        return true;
    }

    public boolean addSlave(int type, Uri uri, boolean select) {
        if (type != IMedia.Slave.Type.Subtitle && type != IMedia.Slave.Type.Audio) return false;
        if ("file".equals(uri.getScheme()) && !new File(uri.getPath()).isFile()) return false;
        int id = nextId++;
        (type == IMedia.Slave.Type.Subtitle ? spu : audio).add(new TrackDescription(id, uri.getLastPathSegment()));
        if (select) { if (type == IMedia.Slave.Type.Subtitle) spuId = id; else audioId = id; }
        fire(new Event(Event.ESAdded));
        return true;
    }

    /**
     * Scale and aspect ratio are only stored and read back; libVLC applies them to the picture.
     */
    public void setScale(float s) { scale = s; }
    public float getScale() { return scale; }
    public void setAspectRatio(String a) { aspect = a; }
    public String getAspectRatio() { return aspect; }

    private static boolean has(List<TrackDescription> list, int id) {
        for (TrackDescription t : list) if (t.id == id) return true;
        return false;
    }

    private void fire(Event e) {
        main.post(() -> { EventListener l = listener; if (l != null) l.onEvent(e); });
    }

    // The picture: the new video layout (when the size is known), then Vout, as libVLC does.
    private void picture() {
        IVLCVout.OnNewVideoLayoutListener l = out.layout;
        // The visible size always equals the picture size, with a 1:1 sample aspect.
        if (l != null && videoW > 0) main.post(() -> l.onNewVideoLayout(out, videoW, videoH, videoW, videoH, 1, 1));
        fire(new Event(Event.Vout, 1));
    }

    private void halt() {
        session++;
        opening = opened = playing = false;
        main.removeCallbacks(tick);
    }

    private void resume() {
        since = SystemClock.uptimeMillis();
        playing = true;
        fire(new Event(Event.Playing));
        main.removeCallbacks(tick);
        main.postDelayed(tick, 250);
    }

    private void tick() {
        if (!playing) return;
        long t = getTime();
        fire(new Event(Event.TimeChanged, t));
        if (length > 0 && t >= length) {
            halt();
            at = length;
            fire(new Event(Event.EndReached));
        } else main.postDelayed(tick, 250);
    }

    // Runs on the opener thread; state changes go back to the main looper.
    private void read(int s, Uri uri, List<String> options) {
        try (InputStream in = connect(uri, options)) {
            byte[] b = new byte[512 * 1024];
            int n = 0, r;
            long len = 0;
            while (n < b.length && (r = in.read(b, n, b.length - n)) > 0) {
                n += r;
                // A stream without "ftyp" at bytes 4 to 7 stops the scan at once, gets length 0
                // and is played as a live stream; libVLC reads the length of any format.
                if (n >= 8 && !new String(b, 4, 4, StandardCharsets.ISO_8859_1).equals("ftyp")) break;
                // An MP4 whose moov box lies beyond the first 512 KiB also gets length 0 and runs
                // as live until its data ends, where libVLC would find its length.
                if ((len = mvhd(b, n)) > 0) break;
            }
            if (n == 0) throw new IOException("no data");
            long length = len;
            int[] size = tkhd(b, n);
            main.post(() -> {
                videoW = size[0];
                videoH = size[1];
                if (s != session) return;
                opening = false;
                opened = true;
                this.length = length;
                if (length > 0 && at >= length) at = 0;
                // Buffering is reported once, at 100%, with no steps before it.
                fire(new Event(Event.Buffering, 100f));
                resume();
                if (out.attached) picture();
                fire(new Event(Event.ESAdded));
                fire(new Event(Event.LengthChanged, length));
            });
            if (length > 0) return;
            while (s == session && in.read(b) > 0) {}
            main.post(() -> {
                if (s != session) return;
                halt();
                fire(new Event(Event.EndReached));
            });
        } catch (IOException e) {
            main.post(() -> {
                if (s != session) return;
                halt();
                fire(new Event(Event.EncounteredError));
            });
        }
    }

    private static InputStream connect(Uri uri, List<String> options) throws IOException {
        if ("file".equals(uri.getScheme())) return new FileInputStream(uri.getPath());
        HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        for (String o : options) {
            if (o.startsWith(":http-user-agent=")) c.setRequestProperty("User-Agent", o.substring(17));
            if (o.startsWith(":http-referrer=")) c.setRequestProperty("Referer", o.substring(15));
        }
        int code = c.getResponseCode();
        if (code != 200 && code != 206) { c.disconnect(); throw new IOException("HTTP " + code); }
        return c.getInputStream();
    }

    // The duration in ms from the 'mvhd' box inside a top-level 'moov' box, or 0 if not read yet.
    private static long mvhd(byte[] b, int n) {
        int moov = box(b, 0, n, "moov");
        if (moov < 0) return 0;
        int m = box(b, moov + 8, (int) Math.min(n, moov + u32(b, moov)), "mvhd");
        if (m < 0 || m + 40 > n) return 0;
        boolean v1 = b[m + 8] == 1;
        long scale = u32(b, m + (v1 ? 28 : 20));
        long d = v1 ? u32(b, m + 32) << 32 | u32(b, m + 36) : u32(b, m + 24);
        return scale == 0 ? 0 : d * 1000 / scale;
    }

    // Width and height of the first track header with a picture; {0, 0} when none was read.
    private static int[] tkhd(byte[] b, int n) {
        for (int o = 0; o + 8 <= n; o++) {
            if (b[o + 4] != 't' || !new String(b, o + 4, 4, StandardCharsets.ISO_8859_1).equals("tkhd")) continue;
            long size = u32(b, o);
            if (size < 92 || o + size > n) continue;
            int w = (int) (u32(b, o + (int) size - 8) >> 16), h = (int) (u32(b, o + (int) size - 4) >> 16);
            if (w > 0 && h > 0) return new int[]{w, h};
        }
        return new int[]{0, 0};
    }

    private static int box(byte[] b, int o, int end, String type) {
        while (o + 8 <= end) {
            if (new String(b, o + 4, 4, StandardCharsets.ISO_8859_1).equals(type)) return o;
            long size = u32(b, o);
            if (size == 1 && o + 16 <= end) size = u32(b, o + 8) << 32 | u32(b, o + 12);
            if (size < 8 || o + size > end) return -1;
            o += (int) size;
        }
        return -1;
    }

    private static long u32(byte[] b, int o) {
        return (b[o] & 0xffL) << 24 | (b[o + 1] & 0xff) << 16 | (b[o + 2] & 0xff) << 8 | (b[o + 3] & 0xff);
    }
}
