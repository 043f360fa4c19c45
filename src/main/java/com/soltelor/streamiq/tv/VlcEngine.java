/*
 * Wraps one libVLC library and media player for a single address at a time. start() builds both,
 * binds them to the given surface view, sets caching, decoding and the user agent, forwards five
 * kinds of playback event to Events and begins playing. The other methods query or steer that
 * player and return neutral values when there is none, so they may run before start() or after
 * release(). The layout callback and size() both feed fit(), which turns the chosen picture mode
 * into libVLC's aspect ratio and scale from the window size, the visible picture size and the
 * sample aspect ratio.
 */
package com.soltelor.streamiq.tv;

import android.app.Activity;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Films through libVLC, when Settings → Playback picks VLC or when ExoPlayer shows no picture
 * of a film. libVLC calls back on the main thread; its events go on to the player as they are.
 */
final class VlcEngine {
    interface Events { void playing(); void picture(); void buffering(float percent); void ended(); void error(); }

    /** What the engine said while starting; the player keeps it as the film player report. */
    static volatile StringBuilder report = new StringBuilder();

    private LibVLC lib;
    private MediaPlayer player;
    private int width, height;                    // the window the picture is fitted into
    private int videoW, videoH;                   // the picture, as libVLC lays it out
    /**
     * The sample aspect ratio of the picture's pixels, 1 when libVLC gives none; fit() multiplies
     * the picture width by it.
     */
    private float sar = 1f;
    private String mode = "fit";

    private static void say(String what) { report.append(what).append("; "); }

    void start(Activity activity, String address, View surface, int width, int height,
               boolean hw, int cacheMs, Events events) {
        // A new builder on each start, so the report holds only this start; say() appends to
        // whichever builder is current.
        report = new StringBuilder();
        say((hw ? "hardware" : "software") + " decoding, " + cacheMs + " ms cache");
        this.width = width;
        this.height = height;
        ArrayList<String> options = new ArrayList<>();
        options.add("--network-caching=" + cacheMs);
        lib = new LibVLC(activity, options);
        player = new MediaPlayer(lib);
        IVLCVout vout = player.getVLCVout();
        if (surface instanceof TextureView) vout.setVideoView((TextureView) surface);
        else vout.setVideoView((SurfaceView) surface);
        if (width > 0 && height > 0) vout.setWindowSize(width, height);
        vout.attachViews((v, w, h, visibleW, visibleH, sarNum, sarDen) -> {
            videoW = visibleW;
            videoH = visibleH;
            // For example, 16:11 pixels give a sar of about 1.45; a missing or zero part means
            // square pixels.
            sar = sarNum > 0 && sarDen > 0 ? (float) sarNum / sarDen : 1f;
            fit();
        });
        Media media = new Media(lib, Uri.parse(address));
        media.setHWDecoderEnabled(hw, false);
        media.addOption(":network-caching=" + cacheMs);
        media.addOption(":http-user-agent=" + LocalPlaylists.providerUA());
        player.setMedia(media);
        // setMedia keeps its own hold on the media, so this reference is let go at once.
        media.release();
        player.setEventListener(e -> {
            switch (e.type) {
                case MediaPlayer.Event.Playing: say("playing"); events.playing(); break;
                case MediaPlayer.Event.Vout: say("picture"); events.picture(); break;
                case MediaPlayer.Event.Buffering: events.buffering(e.getBuffering()); break;
                case MediaPlayer.Event.EndReached: say("ended"); events.ended(); break;
                case MediaPlayer.Event.EncounteredError: say("could not play the address"); events.error(); break;
                default:
            }
        });
        player.play();
    }

    boolean isPlaying() { return player != null && player.isPlaying(); }

    long position() { return player == null ? 0 : Math.max(0, player.getTime()); }

    long duration() { return player == null ? 0 : Math.max(0, player.getLength()); }

    void seekTo(long ms) { if (player != null) player.setTime(Math.max(0, ms)); }

    /** Moves by delta, stopping 2 s short of the end when the length is known. */
    void skip(long delta) {
        // For example, at 100 s with 10 s asked of a 105 s film, the 110 s target is cut to 103 s;
        // a length under 2 s makes the cut negative, and seekTo clamps it to 0.
        long target = position() + delta, d = duration();
        seekTo(d > 0 ? Math.min(target, d - 2000) : target);
    }

    void toggle() {
        if (player == null) return;
        if (player.isPlaying()) player.pause(); else player.play();
    }

    void size(int w, int h) {
        // Zero or negative sizes, as from a view not yet laid out, keep the last window, but the
        // picture is still fitted again.
        if (player != null && w > 0 && h > 0) {
            width = w;
            height = h;
            player.getVLCVout().setWindowSize(w, h);
        }
        fit();
    }

    /** fit, fill, logo (fit zoomed 12%) or stretch, as the player does for ExoPlayer. */
    void picture(String mode, int w, int h) {
        this.mode = mode;
        size(w, h);
    }

    private void fit() {
        if (player == null) return;
        boolean known = videoW > 0 && videoH > 0 && width > 0 && height > 0;
        // Stretch forces the window's own ratio, such as 1920:1080, onto the picture; every other
        // mode clears any forced ratio.
        player.setAspectRatio("stretch".equals(mode) && width > 0 && height > 0 ? width + ":" + height : null);
        // Scale 0 lets libVLC fit the picture to the window itself, which also covers the time
        // before both sizes are known.
        if (!known || "fit".equals(mode) || "stretch".equals(mode)) { player.setScale(0); return; }
        // Example: a 1920×1080 window and a 640×480 picture with sar 1 give sx 3 and sy 2.25, so
        // fill scales by 3 and crops top and bottom, while logo scales by 2.25 × 1.12 = 2.52.
        float sx = width / (videoW * sar), sy = (float) height / videoH;
        player.setScale("fill".equals(mode) ? Math.max(sx, sy) : Math.min(sx, sy) * 1.12f);
    }

    /** libVLC lists a "Disable" track as -1: it is "off" here. */
    private static List<String[]> tracks(MediaPlayer.TrackDescription[] all, boolean withOff) {
        List<String[]> out = new ArrayList<>();
        if (all != null) for (MediaPlayer.TrackDescription t : all) {
            if (t.id >= 0) out.add(new String[]{String.valueOf(t.id), t.name});
            else if (withOff) out.add(new String[]{"off", "Off"});
        }
        return out;
    }

    private static int id(String track) {
        // Any text that is not a number counts as off, -1.
        try { return "off".equals(track) ? -1 : Integer.parseInt(track); } catch (Exception e) { return -1; }
    }

    List<String[]> subtitles() { return player == null ? new ArrayList<>() : tracks(player.getSpuTracks(), true); }

    List<String[]> audio() { return player == null ? new ArrayList<>() : tracks(player.getAudioTracks(), false); }

    String subtitle() {
        int id = player == null ? -1 : player.getSpuTrack();
        return id < 0 ? "off" : String.valueOf(id);
    }

    String audioTrack() { return player == null ? "" : String.valueOf(player.getAudioTrack()); }

    void setSubtitle(String track) { if (player != null) player.setSpuTrack(id(track)); }

    /**
     * Off and unreadable ids are ignored here, so audio is never switched off.
     */
    void setAudio(String track) { if (player != null && id(track) >= 0) player.setAudioTrack(id(track)); }

    void loadSubtitle(File srt) {
        if (player != null) player.addSlave(IMedia.Slave.Type.Subtitle, Uri.fromFile(srt), true);
    }

    void release() {
        // The field is cleared first so every other method sees no player during teardown; the
        // listener is removed before stop so nothing raised while stopping reaches Events, and the
        // views are detached before the player is freed.
        MediaPlayer p = player;
        player = null;
        if (p != null) {
            p.setEventListener(null);
            p.stop();
            p.getVLCVout().detachViews();
            p.release();
        }
        // The library is released after the player that was made from it.
        if (lib != null) { lib.release(); lib = null; }
    }
}
