/*
 * Plays video inside a host-supplied FrameLayout, with ExoPlayer for every kind and optionally a
 * VlcEngine for films. open() builds a fresh view layer and picks the engine. It registers
 * callbacks that each compare a captured revision token, so once a later open(), release() or
 * switchDecoder() bumps that token, the older session's callbacks do nothing. Live channels either
 * play through SteadyRelay, driven by a one-second tick in checkStarving, or walk the channel's
 * own lines on failure via liveError, startLiveRetry and walkNext. Films add FilmControls, a
 * countdown leader, a resume seek and a VLC fallback through handOff. The host drives the class
 * through key(), box(), setFull() and release(), and hears back through the Listener.
 */
package com.soltelor.streamiq.tv;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

/** The in-app player: owns the Media3 or VLC engine, its surface and its controls. */
final class NativePlayback {

    /**
     * Host callbacks. stay() comes from the pin button. state() carries strings such as playing,
     * paused, ended, error, stopped, fullscreen, windowed, zap:-1/zap:1 and
     * pos|key|position|duration. stall() gets "" for a buffering stall and "backup" when a backup
     * line is taken. closed() follows a notifying release.
     */
    interface Listener { void stay(); void state(String s); void stall(String reason); void closed(); }

    private final Activity activity;
    /**
     * Every delayed task here (ticks, watchdogs, retries, hiding) is posted to this handler, and
     * each one checks the revision token so it does nothing once its session is gone.
     */
    private final Handler handler;
    /**
     * The video layer is added to and removed from this container; when windowed, its first child
     * gets focus back.
     */
    private final FrameLayout root;
    private final Listener listener;

    NativePlayback(Activity a, Handler h, FrameLayout r, Listener l) {
        activity = a; handler = h; root = r; listener = l;
    }

    /** Countdown leader while a film is still starting; dropped once it plays. */
    private void leader(long s) {
        if (layer == null) return;
        // The leader shows only before the first ready state and while seconds remain. It also
        // needs the status line to be hidden, already replaced by the leader, empty, or still
        // showing the opening text. Any other status text, such as an error or a notice, wins and
        // drops the leader.
        boolean wait = !prepared && s > 0 && (status == null || status.getVisibility() != View.VISIBLE
                || leaderView != null || status.getText().length() <= 0
                || status.getText().toString().startsWith("Opening"));
        if (!wait) { dropLeader(); return; }
        // The leader is created once per session, and creating it empties and hides the status
        // line so the countdown is the only message.
        if (leaderView == null) {
            leaderView = new FilmLeaderView(activity);
            layer.addView(leaderView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            if (status != null) { status.setText(""); status.setVisibility(View.GONE); }
        }
        // The seconds are narrowed to int; the countdowns that call this start from a 60 s
        // deadline, so the value stays within 0–60.
        leaderView.set((int) s, filmTitle);
    }

    private void dropLeader() {
        // Removal errors are ignored, and the reference is cleared either way so the next leader()
        // call builds a new view.
        if (leaderView != null) { try { layer.removeView(leaderView); } catch (Exception ignore) {} leaderView = null; }
    }

    /** Film/episode controls; none for live TV. Built once the player is playing. */
    private void filmControls() {
        // Controls are built at most once per session (fc is cleared by release and
        // switchDecoder), only for films and only while a layer exists.
        if (!isFilmNow || fc != null || layer == null) return;
        // VLC branch: the adapter forwards to the engine captured in v, so it keeps using that
        // instance even after the vlc field changes.
        if (vlc != null) {
            final VlcEngine v = vlc;
            fc = new FilmControls(activity, handler, layer, filmTitle, new FilmControls.Engine() {
                public long duration() { return v.duration(); }
                public boolean playing() { return v.isPlaying(); }
                public long position() { return v.position(); }
                public void seekTo(long ms) { v.seekTo(ms); }
                public void toggle() {
                    // The screen stays on only when this toggle started playback, the session has
                    // not finished, and VLC is still the active engine.
                    boolean was = v.isPlaying(); v.toggle();
                    keepOn(!was && !finished && vlc != null);
                }
                public void setSubtitle(String id) { v.setSubtitle(id); }
                public String subtitle() { return v.subtitle(); }
                public List<String[]> subtitles() { return v.subtitles(); }
                public List<String[]> audio() { return v.audio(); }
                public String audioTrack() { return v.audioTrack(); }
                public void setAudio(String id) { v.setAudio(id); }
                public void picture(String mode) {
                    // VLC applies picture modes itself from the layer size; a released layer
                    // passes 0 × 0.
                    v.picture(mode, layer == null ? 0 : layer.getWidth(), layer == null ? 0 : layer.getHeight());
                }
                public void loadSubtitle(File f) { v.loadSubtitle(f); }
                // switchDecoder releases fc, whose engine call triggers it, so the switch is
                // posted to the handler instead of run inline.
                public String decoder() { return vlcHw ? "hw" : "sw"; }
                public void setDecoder(String mode) { handler.post(() -> switchDecoder(mode)); }
            });
            return;
        }
        // ExoPlayer branch: subtitles are drawn by a TextView of its own, fed from onCues and
        // placed above the bottom edge.
        if (player == null) return;
        final ExoPlayer p = player;
        subText = new TextView(activity);
        subText.setTextColor(0xFFFFFFFF); subText.setTextSize(26); subText.setGravity(Gravity.CENTER);
        subText.setShadowLayer(6f, 0, 2, 0xFF000000);
        FrameLayout.LayoutParams sl = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        // The TextView is lifted 60 dp from the bottom; at density 2.0 that is 120 px.
        sl.bottomMargin = Math.round(60 * activity.getResources().getDisplayMetrics().density);
        layer.addView(subText, sl);
        fc = new FilmControls(activity, handler, layer, filmTitle, new FilmControls.Engine() {
            // An unset or negative duration is reported to the controls as 0.
            public long duration() { long d = p.getDuration(); return d == C.TIME_UNSET || d < 0 ? 0 : d; }
            public boolean playing() { return p.isPlaying(); }
            public long position() { return p.getCurrentPosition(); }
            // A negative seek target is clamped to the start.
            public void seekTo(long ms) { p.seekTo(Math.max(0, ms)); }
            public void toggle() { if (p.isPlaying()) p.pause(); else p.play(); }
            public List<String[]> subtitles() {
                // Ids are the "group:track" strings from tracks(); an "off" entry is put first so
                // the menu always offers switching text off.
                List<String[]> l = tracks(p, C.TRACK_TYPE_TEXT);
                l.add(0, new String[] { "off", "Off" }); return l;
            }
            public String subtitle() {
                // a disabled text track type reads "off" whatever is still selected underneath
                String s = selected(p, C.TRACK_TYPE_TEXT);
                return s == null || p.getTrackSelectionParameters()
                        .disabledTrackTypes.contains(C.TRACK_TYPE_TEXT) ? "off" : s;
            }
            public void setSubtitle(String id) {
                pick(p, C.TRACK_TYPE_TEXT, id);
                // Switching to off also clears any cue already drawn.
                if ("off".equals(id) && subText != null) subText.setText("");
            }
            public List<String[]> audio() { return tracks(p, C.TRACK_TYPE_AUDIO); }
            public String audioTrack() { String s = selected(p, C.TRACK_TYPE_AUDIO); return s == null ? "" : s; }
            public void setAudio(String id) { pick(p, C.TRACK_TYPE_AUDIO, id); }
            // For ExoPlayer, picture modes only resize the surface view in fitSurface().
            public void picture(String mode) { pictureMode = mode; fitSurface(); }
            public void loadSubtitle(File f) {
                String nm = f.getName().toLowerCase(Locale.ROOT);
                // The format comes from the extension: .vtt is WebVTT, .ass or .ssa is SSA, and
                // anything else is read as SubRip.
                String mime = nm.endsWith(".vtt") ? MimeTypes.TEXT_VTT
                        : (nm.endsWith(".ass") || nm.endsWith(".ssa")) ? MimeTypes.TEXT_SSA : MimeTypes.APPLICATION_SUBRIP;
                // The language is the first comma-separated entry of SubSearch.languages; with no
                // comma, the whole string is used.
                MediaItem.SubtitleConfiguration sc = new MediaItem.SubtitleConfiguration
                        .Builder(Uri.fromFile(f)).setMimeType(mime)
                        .setSelectionFlags(C.SELECTION_FLAG_DEFAULT).setLanguage(SubSearch.languages.split(",")[0]).build();
                // A side-loaded subtitle needs the media item rebuilt, so the item is replaced at
                // the current position and prepared again. With no current item, nothing changes.
                MediaItem cur = p.getCurrentMediaItem();
                if (cur == null) return;
                long at = p.getCurrentPosition();
                // Text is re-enabled and the same language preferred, so the new default-flagged
                // subtitle gets selected instead of staying off.
                p.setTrackSelectionParameters(p.getTrackSelectionParameters().buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        .setPreferredTextLanguage(SubSearch.languages.split(",")[0]).build());
                // singletonList replaces any subtitle configurations the item already had.
                p.setMediaItem(cur.buildUpon()
                        .setSubtitleConfigurations(Collections.singletonList(sc)).build(), at);
                p.prepare(); p.play();
            }
        });
    }

    /**
     * Builds a label from the format label, then the English display name of the language unless
     * the label already contains it, then the channel layout. For example, label "Main", language
     * "de" and 6 channels give "Main · German · 5.1". With nothing known, the label is "Track i".
     */
    private static String label(Format f, int i) {
        String d = f.label != null ? f.label : "";
        String lang = f.language == null || "und".equals(f.language) ? "" : new Locale(f.language).getDisplayLanguage(Locale.UK);
        if (!lang.isEmpty() && !d.toLowerCase(Locale.ROOT).contains(lang.toLowerCase(Locale.ROOT)))
            d = d + (d.isEmpty() ? "" : " · ") + lang;
        d = d.trim();
        // Six or more channels all read 5.1 and exactly two read Stereo; 1, 3, 4 or 5 read as "n
        // ch".
        if (f.channelCount > 0)
            d += (d.isEmpty() ? "" : " · ") + (f.channelCount >= 6 ? "5.1" : f.channelCount == 2 ? "Stereo" : f.channelCount + " ch");
        return d.isEmpty() ? "Track " + i : d;
    }

    /**
     * Lists the supported tracks of one type across all groups. Ids index getCurrentTracks(), so
     * they are only valid until the tracks change. n counts only listed tracks, so fallback labels
     * run Track 1, Track 2 … across groups.
     */
    private static List<String[]> tracks(ExoPlayer p, int type) {
        List<String[]> out = new ArrayList<>();
        List<Tracks.Group> gs = p.getCurrentTracks().getGroups();
        int n = 0;
        for (int g = 0; g < gs.size(); g++) {
            Tracks.Group gr = gs.get(g);
            if (gr.getType() != type) continue;
            for (int t = 0; t < gr.length; t++)
                if (gr.isTrackSupported(t))
                    out.add(new String[]{ g + ":" + t, label(gr.getTrackFormat(t), ++n) });
        }
        return out;
    }

    /**
     * Returns the first selected track of the type, in the same "group:track" form, or null when
     * none is selected.
     */
    private static String selected(ExoPlayer p, int type) {
        List<Tracks.Group> gs = p.getCurrentTracks().getGroups();
        for (int g = 0; g < gs.size(); g++) {
            Tracks.Group gr = gs.get(g);
            if (gr.getType() != type) continue;
            for (int t = 0; t < gr.length; t++)
                if (gr.isTrackSelected(t)) return g + ":" + t;
        }
        return null;
    }

    /**
     * Applies a choice from tracks(): "off" disables the whole type; otherwise the group is looked
     * up by index and overridden to that single track. A malformed id or stale index throws inside
     * the try and leaves the selection as it was.
     */
    private static void pick(ExoPlayer p, int type, String id) {
        TrackSelectionParameters.Builder b = p.getTrackSelectionParameters().buildUpon();
        if ("off".equals(id)) { p.setTrackSelectionParameters(b.setTrackTypeDisabled(type, true).build()); return; }
        try {
            String[] x = id.split(":");
            Tracks.Group gr = p.getCurrentTracks().getGroups().get(Integer.parseInt(x[0]));
            p.setTrackSelectionParameters(b.setTrackTypeDisabled(type, false)
                    .setOverrideForType(new TrackSelectionOverride(
                            gr.getMediaTrackGroup(), Integer.parseInt(x[1]))).build());
        } catch (Exception ignore) {}
    }

    // ----- frame-rate matching --------------------------------------
    // Live channels only, with frameMode "auto": switch the display to the
    // stream's refresh rate (50, 24 or 60 Hz) at the current resolution.

    private static boolean near(float x, float y) { return Math.abs(x - y) < 0.6f; }

    /**
     * Called on the first ready state with the video format. Matching runs only with frameMode
     * "auto" and never for films.
     */
    private void matchFrameRate(Format f) {
        if (!"auto".equals(frameMode) || isFilmNow) return;
        // A missing format or Format.NO_VALUE becomes 0, which sends the method to the guess from
        // the channel text.
        float fps = f == null || f.frameRate == Format.NO_VALUE ? 0 : f.frameRate;
        if (fps <= 0) {
            // no rate in the stream: guess from the channel text, PAL/Europe 50, NTSC-world 60
            String h = (playHint == null ? "" : playHint).toUpperCase(Locale.ROOT);
            // Explicit 60 fps markers win over region tokens. The token lists match whole words
            // (\b) in the upper-cased hint, and (?s) lets the match span line breaks.
            if (h.contains("60FPS") || h.contains("60 FPS") || h.contains("FHD60")) fps = 60;
            else if (h.matches("(?s).*\\b(UK|GB|IE|IRL|DE|FR|IT|ES|NL|BE|PT|PL|AL|EX-?YU|AR|IN|PK|TR|AF|NG|ZA|AU|NZ|EU|BBC|ITV|SKY|BT|TNT|DAZN|BEIN|CHANNEL ?4|CHANNEL ?5)\\b.*")) fps = 50;
            else if (h.matches("(?s).*\\b(US|USA|CA|MX|BR|KR|JP|NBC|CBS|FOX|ESPN|ABC|NFL|NBA)\\b.*")) fps = 60;
        }
        // With no rate from the stream or the hint, the display is left alone.
        if (fps <= 0) return;
        // Rates near 25 or 50 target 50 Hz, rates near 23.976 or 24 target 24 Hz, and everything
        // else targets 60 Hz. near() allows 0.6 either way, so 29.97 gives 60 and 59.94 also gives
        // 60.
        float want = near(fps, 25) || near(fps, 50) ? 50f : (near(fps, 23.976f) || near(fps, 24f) ? 24f : 60f);
        try {
            Display d = activity.getWindowManager().getDefaultDisplay();
            // Only modes at the current physical resolution count, so a switch changes the refresh
            // rate but never the resolution; the first fitting mode in the list wins.
            Display.Mode cur = d.getMode(), best = null;
            for (Display.Mode m : d.getSupportedModes())
                if (m.getPhysicalWidth() == cur.getPhysicalWidth()
                        && m.getPhysicalHeight() == cur.getPhysicalHeight()
                        && near(m.getRefreshRate(), want)) { best = m; break; }
            // no 24 Hz mode: 48 Hz shows 24 fps evenly as well
            if (best == null && want == 24f)
                for (Display.Mode m : d.getSupportedModes())
                    if (m.getPhysicalWidth() == cur.getPhysicalWidth()
                            && m.getPhysicalHeight() == cur.getPhysicalHeight()
                            && near(m.getRefreshRate(), 48f)) { best = m; break; }
            // If no mode fits, or the display is already on it, there is nothing to change or
            // save.
            if (best == null || best.getModeId() == cur.getModeId()) return;
            // Only the mode from before the first switch is kept, so several switches in one
            // session still restore to the original mode.
            if (savedMode < 0) savedMode = cur.getModeId();
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.preferredDisplayModeId = best.getModeId();
            activity.getWindow().setAttributes(lp);
        } catch (Exception ignore) {}
    }

    private void restoreFrameRate() {
        // Nothing was switched in this session, so the window is left as it is.
        if (savedMode < 0) return;
        savedMode = -1;
        try {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            // 0 means no preferred mode, which hands the choice back to the system rather than
            // forcing the saved id.
            lp.preferredDisplayModeId = 0;
            activity.getWindow().setAttributes(lp);
        } catch (Exception ignore) {}
    }

    /** Last live channel opened. */
    static volatile String lastLive;

    /** Flip a .ts live address to .m3u8 or back; null if it is neither. */
    private static String altAddress(String u) {
        // Only paths containing /live/ are flipped, case-insensitively, keeping any query. For
        // example, ".../live/a/b/1.ts?x=1" becomes ".../live/a/b/1.m3u8?x=1".
        if (u == null) return null;
        if (u.matches("(?i).*/live/.*\\.ts(\\?.*)?$")) return u.replaceFirst("(?i)\\.ts(\\?.*)?$", ".m3u8$1");
        if (u.matches("(?i).*/live/.*\\.m3u8(\\?.*)?$")) return u.replaceFirst("(?i)\\.m3u8(\\?.*)?$", ".ts$1");
        return null;
    }

    // ----- relay mode ------------------------------------------------
    // Live channels can play through SteadyRelay. Once a second the tick
    // follows the relay between its own address and a direct line, keeps a
    // reserve by playing at 0.97-0.98x while it is low, and reports starving.

    private long readySince;
    /**
     * Set once at least 10 s is buffered on the current load; until then a low buffer only counts
     * as starving after 30 s.
     */
    private boolean reserveSeen;
    /**
     * playStart is when the current line was loaded. starveAt is when the current starved stretch
     * began, or 0. reserveTarget is recomputed by build().
     */
    private long playStart, starveAt, reserveTarget = 40000;
    /**
     * onDirect is true while the relay's direct line plays. directSeq is that line's sequence, -1
     * for none, so an offer with a new sequence triggers a move.
     */
    private boolean onDirect; private int directSeq = -1;

    /**
     * One relay tick, run only in relay mode, with a player and not for films. It reschedules
     * itself each second through steadyTick. The guard here and the all-skipped return are the
     * only exits that end the loop. The token is passed on to cannotShow.
     */
    private void checkStarving(int token) {
        if (!steady || player == null || isFilmNow) return;
        try {
            SteadyRelay s = SteadyRelay.get(); long now = System.currentTimeMillis();
            String d = s.direct(); int seq = s.directSeq();
            if (d != null && seq != directSeq) {            // the relay offers a direct line: move to it
                // The move is a fresh load, so speed returns to 1.0, the retry loop is cancelled
                // and reserve tracking restarts from now.
                directSeq = seq; onDirect = true; normalSpeed(); stopRetry();
                reserveSeen = false; playStart = now;
                player.setMediaItem(item(d)); player.prepare();
            } else if (d == null && onDirect) {             // direct line gone: back to the relay
                onDirect = false; directSeq = -1; stopRetry();
                reserveSeen = false; playStart = now;
                // relayAddress is the address SteadyRelay.start returned in open().
                player.setMediaItem(item(relayAddress)); player.prepare();
            }
            // Playing means ready, wanted and without an error; this gates the direct-line report
            // and the starvation count.
            boolean playing = player.getPlaybackState() == Player.STATE_READY && player.getPlayWhenReady()
                    && player.getPlayerError() == null;
            if (onDirect && playing) s.directData(directSeq);   // the direct line delivers

            // every line is on the skip list
            if (s.allSkipped()) { cannotShow(token); return; }

            // hold the reserve near reserveTarget by playing slightly slow while it is low
            long buf = player.getTotalBufferedDuration();
            // Speed control runs only on the relay itself; a direct line plays at normal speed.
            if (!onDirect) {
                // Below 14 s the speed is 0.97×. Below reserveTarget−2 s it is 0.98×, and above
                // reserveTarget it is 1.0×. In the 2 s band in between, the current speed holds,
                // so it does not flicker at one threshold. With a target of 40000: 12 s gives
                // 0.97, 30 s gives 0.98, 39 s is unchanged, 41 s gives 1.0.
                float want = buf < 14000 ? 0.97f : (buf < reserveTarget - 2000 ? 0.98f : (buf > reserveTarget ? 1.00f : speed));
                // New parameters are sent only on a change, not on every tick.
                if (want != speed) { speed = want; player.setPlaybackParameters(new PlaybackParameters(speed)); }
            }
            if (buf >= 10000) reserveSeen = true;
            // starving counts only once a reserve was built or after 30 s, not during a cold start
            boolean starved = !onDirect && playing && buf < 3000 && !s.reconnecting()
                    && (reserveSeen || (now - playStart) > 30000);
            // A starved stretch must last more than 6 s of ticks before starving() is called.
            // starveAt then resets, so a continuing starve is reported again about every 7–8
            // ticks.
            if (!starved) starveAt = 0;
            else if (starveAt == 0) starveAt = now;
            else if (now - starveAt > 6000) { starveAt = 0; s.starving(); }

            // relay reconnecting: show the outage and the reserve left
            if (buffering != null) {
                // The relay outage text shows whole seconds of outage and of reserve. For example,
                // 4500 ms of outage with 23000 ms buffered reads "Reconnecting… 4 s" and "23 s in
                // reserve".
                if (prepared && s.reconnecting()) {
                    buffering.setVisibility(View.VISIBLE);
                    buffering.setText("Reconnecting… " + s.outageMs() / 1000
                            + " s · press Back to leave\n" + buf / 1000 + " s in reserve"
                            + (SteadyRelay.lastCause.isEmpty() ? "" : " · " + SteadyRelay.lastCause));
                } else if (!liveRetry) {
                    // While the retry loop runs, it owns the badge text, so the badge is only
                    // reset here when no retry is pending.
                    buffering.setText("Buffering…");
                    // The badge is hidden only while playing; during a stall it stays on
                    // "Buffering…".
                    if (playing) buffering.setVisibility(View.GONE);
                }
            }
        } catch (Throwable ignore) {}
        // Rescheduling sits after the try, so an exception inside a tick does not stop the loop.
        handler.postDelayed(steadyTick, 1000);
    }

    /**
     * A single instance, so release() can cancel it with removeCallbacks.
     */
    private final Runnable steadyTick = new Runnable() {
        public void run() { checkStarving(revision); }
    };

    /**
     * Resets both the remembered speed and the player; errors from a released player are
     * swallowed.
     */
    private void normalSpeed() {
        speed = 1f;
        try { if (player != null) player.setPlaybackParameters(PlaybackParameters.DEFAULT); } catch (Throwable ignore) {}
    }

    // ----- live auto-reconnect ---------------------------------------
    /** Bumped by stopRetry(): a pending retry with an older token does nothing. */
    private int retryToken;
    /**
     * liveRetry is true while a retry loop is scheduled, and it blocks a second loop from
     * starting.
     */
    private boolean liveRetry, steady;            // steady = playing through SteadyRelay
    private int retryStep;                 // escalating wait
    /**
     * openAddress is the address given to open(); relayAddress is the relay's address, or null
     * when not relayed.
     */
    private String openAddress, relayAddress;

    /**
     * Bumping the token makes a pending retry runnable return on its next run; clearing liveRetry
     * lets a new loop start.
     */
    private void stopRetry() { ++retryToken; liveRetry = false; }

    /**
     * Walks at most eight causes looking for an HTTP response-code error and returns its status,
     * or 0. A 404 wrapped twice still yields 404.
     */
    private static int httpCode(PlaybackException e) {
        Throwable c = e.getCause();
        for (int i = 0; i < 8 && c != null; i++, c = c.getCause())
            if (c instanceof HttpDataSource.InvalidResponseCodeException)
                return ((HttpDataSource.InvalidResponseCodeException) c).responseCode;
        return 0;
    }

    /**
     * The first wait is 2 s. Relay mode then waits 5 s each time, while direct mode steps through
     * 10 s, 20 s, then 30 s for every later step.
     */
    private long retryDelay() {
        return retryStep == 0 ? 2000 : steady ? 5000
                : retryStep == 1 ? 10000 : retryStep == 2 ? 20000 : 30000;
    }

    /**
     * Starts one polling loop per live session. Nothing happens if a loop already runs, there is
     * no player, the token is stale or the session is not live. Each run checks the state, updates
     * the notice, reloads only if the engine stopped, then bumps retryStep and reposts itself.
     */
    private void startLiveRetry(final int token) {
        if (liveRetry || player == null || token != revision || !live) return;
        // tok pins this loop to the current retryToken so stopRetry() ends it; since is the outage
        // start used for the seconds shown.
        liveRetry = true; final int tok = ++retryToken; final long since = System.currentTimeMillis();
        // After more than 30 s since the last ready state, the wait escalation starts over at 2 s.
        if (readySince > 0 && since - readySince > 30000) retryStep = 0;
        handler.postDelayed(new Runnable() { public void run() {
            if (token != revision || tok != retryToken) return;
            // If the user paused, the loop ends without reloading.
            if (player == null || !player.getPlayWhenReady()) { liveRetry = false; return; }
            int st = player.getPlaybackState();
            if (st == Player.STATE_READY && player.getPlayerError() == null) {
                // playing again: the retry loop ends here
                liveRetry = false;
                hideReconnecting();
                return;
            }
            // Notices appear only once something has played; before that, the opening status and
            // the start watchdog own the screen.
            if (prepared) {
                String msg = "Reconnecting… " + (System.currentTimeMillis() - since) / 1000
                        + " s · press Back to leave";
                if (steady) {
                    // relay mode: the status line stays hidden; the buffering badge shows
                    // the wait unless the relay is already reporting its own reconnect
                    if (status != null) status.setVisibility(View.GONE);
                    if (buffering != null) {
                        buffering.setVisibility(View.VISIBLE);
                        if (!SteadyRelay.get().reconnecting()) buffering.setText(msg);
                    }
                } else if (status != null) { status.setVisibility(View.VISIBLE); status.setText(msg); }
            }
            // reload only when the engine has actually stopped
            if (!onDirect && (player.getPlayerError() != null
                    || st == Player.STATE_IDLE || st == Player.STATE_ENDED)) {
                // A reload restarts reserve tracking, so the new load's cold start is not counted
                // as starving.
                reserveSeen = false; playStart = System.currentTimeMillis();
                // Without a relay, the next line of the walk is loaded. With the relay, or with no
                // walk, the same source is prepared again.
                if (!steady && walk != null) walkNext();
                else {
                    if (steady) player.setMediaItem(item(relayAddress));   // clear any error
                    else if (st == Player.STATE_ENDED) player.seekToDefaultPosition();
                    // An ended non-relay stream is first moved to its default position, so prepare
                    // starts at the live edge instead of the end.
                    player.prepare();
                }
            }
            // The step escalates even when nothing was reloaded, so a long stall also backs off to
            // 30 s polls, or stays at 5 s in relay mode.
            ++retryStep;
            handler.postDelayed(this, retryDelay());
        }}, retryDelay());
    }

    /** Playing again: hide the reconnect notices, unless the relay is still reconnecting. */
    private void hideReconnecting() {
        // The status line is hidden only when it carries a reconnect notice, so an error or other
        // text survives a ready state.
        if (status != null && prepared && String.valueOf(status.getText()).startsWith("Reconnecting"))
            status.setVisibility(View.GONE);
        if (buffering != null && (!steady || !SteadyRelay.get().reconnecting()))
            buffering.setVisibility(View.GONE);
    }

    // ----- error policy: walk the channel's lines, then report ---------
    private List<String> walk;
    private boolean[] walkTried, walkSkip;          // skip = shows no picture: excluded for good
    private int[] walkDecode;                       // decode failures per line
    /**
     * walkAt is the index of the line currently loaded.
     */
    private int walkAt;
    /**
     * walkReadyAt is when the current line reached ready, 0 until then. walkStartedAt is when it
     * was loaded; the start watchdog uses it.
     */
    private long walkReadyAt, walkStartedAt;
    /**
     * Set by walkFailed when the failing line had played for 15 s or more; walkNext then retries
     * it.
     */
    private boolean walkWasGood;
    /**
     * A pending 2.8 s buffering check that reports a stall; it is cleared when the player is ready
     * again.
     */
    private Runnable stallNote;

    /**
     * Live error policy. If the other container already failed before any picture, it gives up. In
     * relay mode it reports to SteadyRelay and retries unless every line is skipped. Otherwise it
     * records the failure on the walk, skips undecodable lines, and tries the other container when
     * nothing else is left before start. Failing that, it shows a notice and retries.
     */
    private void liveError(PlaybackException e, int token) {
        int code = e.errorCode;
        // the other container failed too before any picture
        if (altTried && !prepared) {
            failStart("This channel is not sending a picture right now. Try another channel.");
            return;
        }
        if (steady) {
            final SteadyRelay s = SteadyRelay.get();
            if (onDirect) {
                // No retry is started here; the tick returns to the relay address once direct()
                // reports no line.
                s.directFailed(directSeq, code, httpCode(e));
                if (s.allSkipped()) cannotShow(token);
                return;
            }
            s.playerError(code);
            if (s.allSkipped()) { cannotShow(token); return; }
            startLiveRetry(token);
            return;
        }
        // This must run before the decoder handling, so that a skipped line's walkWasGood=false is
        // not overwritten by the 15 s test.
        walkFailed();
        // decoder errors: a format the TV cannot decode skips the line at once,
        // other decode errors on the second failure
        if (code >= 4000 && walk != null) {
            walkDecode[walkAt]++;
            if (code == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                    || code == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES
                    || code == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED
                    || walkDecode[walkAt] >= 2) {
                walkSkip[walkAt] = true;
                walkWasGood = false;
                // With every line skipped, the session hands off instead of retrying.
                if (!walkLeft()) { cannotShow(token); return; }
                SteadyRelay.note("not relayed: " + walkLabel(walkAt)
                                + " cannot be shown on this TV");
            }
        }
        // not started and no other line to try: the other container, else give up
        if (!prepared && !walkUntried() && (walk == null || walk.size() <= 1)) {
            // This is the last option before start: swap .ts and .m3u8; if the address has no such
            // form, the start fails.
            if (tryAlt(openAddress, token)) return;
            failStart("This stream could not be played. Return to channels and try another.");
            return;
        }
        // After a picture, the failure shows as a reconnect, and the retry loop moves on through
        // walkNext.
        if (prepared && status != null) {
            status.setVisibility(View.VISIBLE);
            status.setText("Reconnecting… · press Back to leave");
        }
        startLiveRetry(token);
    }

    /** A line that plays but shows no picture (unsupported video, or no first
     *  frame): skip it like an undecodable one. */
    private void liveCannotDecode(String why, int token) {
        // Stale calls from an old session's delayed picture check are ignored.
        if (token != revision || player == null) return;
        if (steady) {
            final SteadyRelay s = SteadyRelay.get();
            if (onDirect) s.directFailed(directSeq, PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED, 0);
            else s.cannotDecode(why);
            if (s.allSkipped()) { cannotShow(token); return; }
            // the relay may have another line: restart and check the picture again
            firstFrame = false; checkPicture = true;
            // On a direct line nothing is restarted here; the tick switches back to the relay once
            // direct() returns null.
            if (!onDirect) { player.stop(); startLiveRetry(token); }
            return;
        }
        // A single-line channel has nowhere to move, so it goes straight to cannotShow.
        if (walk != null && walk.size() > 1) {
            walkSkip[walkAt] = true; walkWasGood = false; walkReadyAt = 0;
            if (walkLeft()) {
                SteadyRelay.note("not relayed: " + walkLabel(walkAt)
                        + " cannot be shown on this TV (" + why + ")");
                // Both flags reset so that the 8 s picture check runs again on the next line's
                // ready state.
                firstFrame = false; checkPicture = true;
                // Stopping leaves the player IDLE, which the retry loop treats as stopped and
                // reloads through walkNext.
                player.stop();
                startLiveRetry(token);
                return;
            }
        }
        cannotShow(token);
    }

    /** No line of this channel shows a picture on this TV: hand off or say so. */
    private void cannotShow(int token) {
        if (token != revision || player == null) return;
        // Retries end before the handoff, so no reload competes with it.
        stopRetry();
        SteadyRelay.note("no line of this channel can be shown on this TV");
        // handOff stops the relay, then tries VLC for films, then the noPicture callback, then a
        // message.
        handOff(openAddress, token);
    }

    /**
     * Ends a start attempt for good: it stops retries and the player, shows the message, reports
     * "error" and shows the controls. With no status view left, only the stop happens.
     */
    private void failStart(String message) {
        stopRetry();
        if (player != null) player.stop();
        if (status == null) return;
        status.setVisibility(View.VISIBLE); status.setText(message); dropLeader(); state("error");
        prepared = false; reveal();
    }

    /**
     * Index 0 reads "main line"; any other index n reads "backup n".
     */
    private static String walkLabel(int at) {
        return at == 0 ? "main line" : "backup " + at;
    }

    /**
     * True if some line is neither tried nor skipped; false with no walk.
     */
    private boolean walkUntried() {
        if (walk == null) return false;
        for (int i = 0; i < walk.size(); i++) if (!walkTried[i] && !walkSkip[i]) return true;
        return false;
    }

    /**
     * True if some line is not skipped, whether tried or not; false with no walk.
     */
    private boolean walkLeft() {
        if (walk == null) return false;
        for (boolean b : walkSkip) if (!b) return true;
        return false;
    }

    /** A line that had been playing for 15 s before failing counts as good
     *  and is tried again before moving on. */
    private void walkFailed() {
        // A line ready for 20 s before failing counts as good, while one failing after 8 s does
        // not. A line that never became ready (0) never counts as good.
        walkWasGood = walkReadyAt > 0 && System.currentTimeMillis() - walkReadyAt >= 15000;
        walkReadyAt = 0;
    }

    private void walkNext() {
        int n = walk.size(), pick = walkAt;
        if (walkWasGood && !walkSkip[walkAt]) {
            // a line that was playing well gets another try
            pick = walkAt;
        } else for (int i = 1; i <= n; i++) {
            int a = (walkAt + i) % n;
            if (!walkSkip[a]) { pick = a; break; }
        }
        walkWasGood = false;
        if (pick != walkAt) {
            SteadyRelay.note("not relayed: " + walkLabel(walkAt) + " failed → " + walkLabel(pick));
            // A move to a backup after a picture is reported to the host as a "backup" stall;
            // listener exceptions are swallowed.
            try { if (live && prepared && pick > 0) listener.stall("backup"); } catch (Throwable ig) {}
        }
        // Loading marks the line tried and restarts its timing for walkFailed and the start
        // watchdog.
        walkAt = pick; walkTried[pick] = true;
        walkStartedAt = System.currentTimeMillis(); walkReadyAt = 0;
        player.setMediaItem(item(walk.get(pick)));
        player.prepare();
    }

    /** Swap to the same stream in the other container. True if a try was made. */
    private boolean tryAlt(String openAddress, int token) {
        // One try per session (altTried). Relay mode and retries are shut off first so nothing
        // reloads over the swap. They are shut off even when it then returns false because the
        // address has no /live/ .ts or .m3u8 form.
        if (altTried || player == null || token != revision) return false;
        SteadyRelay.get().stop();                           // relay off first
        steady = false; normalSpeed(); stopRetry(); onDirect = false;
        String alt = altAddress(openAddress);
        if (alt == null) return false;
        // prepared is cleared so the next ready state runs the first-picture path again.
        altTried = true; prepared = false;
        status.setVisibility(View.VISIBLE);
        dropLeader();
        status.setText("Trying another stream format…");
        player.setMediaItem(item(alt)); player.prepare(); player.play();
        // If the other container has not reached ready within 14 s, the player stops and the error
        // is shown.
        handler.postDelayed(() -> {
            if (token == revision && !prepared && player != null) {
                player.stop();
                status.setText("This channel is not sending a picture right now. Try another channel."); dropLeader(); state("error"); reveal();
            }
        }, 14000);
        return true;
    }

    /** Set when playback ended or failed; cleared when it plays again. */
    private boolean finished;

    /**
     * Forwards a state to the host and keeps the screen-on flag in step. "playing" keeps it on
     * unless released or finished; paused, ended, error and stopped clear it; other strings such
     * as zap or pos leave it alone.
     */
    private void state(String s) {
        // ended and error latch finished; the next ExoPlayer ready state or VLC playing event
        // clears it.
        if ("ended".equals(s) || "error".equals(s)) finished = true;
        if ("playing".equals(s)) keepOn(layer != null && !finished);
        else if ("paused".equals(s) || "ended".equals(s)
                || "error".equals(s) || "stopped".equals(s)) keepOn(false);
        listener.state(s);
    }

    private void keepOn(boolean on) {
        try { if (on) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
              else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable ignore) {}
    }

    /**
     * Addresses containing .m3u8 anywhere, in any case, are tagged as HLS even when a query
     * follows; other addresses are left to detection from the URI.
     */
    private static MediaItem item(String url) {
        MediaItem.Builder mb = new MediaItem.Builder().setUri(url);
        if (url.toLowerCase(Locale.ROOT).contains(".m3u8"))
            mb.setMimeType(MimeTypes.APPLICATION_M3U8);
        return mb.build();
    }

    private ExoPlayer build() {
        // Buffer sizes follow bufferSecs; reserveTarget is what relay mode keeps buffered.
        int s = Math.max(3, Math.min(90, bufferSecs));
        // With the default 15: min 15000, max 50000, start 2150, rebuffer 4300 ms. With 90: min
        // 90000, max 180000, start 2900, rebuffer 5800 ms.
        int min = 1000 * s, max = Math.min(180000, min * 2 + 20000);
        int start = Math.min(3000, s * 10 + 2000), rebuffer = Math.min(min, Math.min(6000, start * 2));
        // The reserve target is 80% of the max buffer, capped at 45 s: 40000 ms for 15 and 45000
        // ms for 90.
        reserveTarget = Math.min(45000L, max * 4L / 5L);
        // Time thresholds take priority over byte limits, so the requested seconds can be
        // buffered.
        DefaultLoadControl load = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(min, max, start, rebuffer)
                .setPrioritizeTimeOverSizeThresholds(true).build();
        // Every HTTP request uses the provider user agent, follows redirects between http and
        // https, and has 15 s connect and 20 s read timeouts.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(LocalPlaylists.providerUA()).setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000).setReadTimeoutMs(20000);
        ExoPlayer p = new ExoPlayer.Builder(activity).setLoadControl(load)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(
                        new DefaultDataSource.Factory(activity, http)))
                .build();
        // The player takes audio focus unless commentary mode is on, in which case it plays silent
        // without focus.
        p.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), !commentary);
        if (commentary) p.setVolume(0f);
        return p;
    }

    private ExoPlayer player;
    private VlcEngine vlc;

    /**
     * A layer exists from open() until release().
     */
    boolean visible() { return layer != null; }

    /** Size the surface for the picture mode: fit, fill, logo (12% zoom) or stretch. */
    private void fitSurface() {
        // Without a layer, a surface or a laid-out size, there is nothing to size; the layout
        // listener calls again once the size changes.
        if (layer == null || surface == null) return;
        int w = layer.getWidth(), h = layer.getHeight();
        if (w <= 0 || h <= 0) return;
        FrameLayout.LayoutParams lp;
        // Until onVideoSizeChanged reports a size, the surface fills the layer.
        if (videoW > 0 && videoH > 0) {
            if ("stretch".equals(pictureMode)) lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            else {
                // The display aspect includes the pixel ratio; 720×576 at a ratio of about 1.4222
                // comes out near 16:9.
                float ar = videoW * pixelRatio / videoH;
                int fitH = Math.round(w / ar);
                // fit makes width follow height when full width would be too tall; fill does so
                // when full width would be too short. For a 1920×1080 layer and 4:3 video, fitH is
                // 1440: fit gives 1440×1080, while fill keeps 1920×1440, cropped top and bottom.
                if ("fill".equals(pictureMode) ? fitH < h : fitH > h) w = Math.round(h * ar);
                else h = fitH;
                // logo enlarges the fitted size by 12% each way, centred, so the layer crops the
                // outer edges.
                if ("logo".equals(pictureMode)) { w = Math.round(w * 1.12f); h = Math.round(h * 1.12f); }
                lp = new FrameLayout.LayoutParams(w, h, Gravity.CENTER);
            }
        } else lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        surface.setLayoutParams(lp);
    }

    /**
     * Only ExoPlayer volume changes; a VLC session is not affected.
     */
    void setMuted(boolean muted) {
        try { if (player != null) player.setVolume(muted ? 0f : 1f); } catch (Throwable ignore) {}
    }

    void recLabel(String text) {
        try { if (recB != null) recB.setText(text); } catch (Throwable ignore) {}
    }

    /**
     * Re-applies the commentary flag to a running player. When on, it plays silent and without
     * audio focus; when off, it plays at full volume with focus, which also undoes a setMuted
     * mute.
     */
    void applyCommentary() {
        try {
            if (player != null) {
                player.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), !commentary);
                player.setVolume(commentary ? 0f : 1f);
            }
        } catch (Throwable ignore) {}
    }

    /**
     * Starts a new session. It releases the old one without notifying, bumps revision, and builds
     * the layer with surface, status, badge and controls. It then either starts VLC or builds
     * ExoPlayer with its listener, sets up the relay or line walk, loads and plays, and arms the
     * film countdown and start watchdog.
     */
    void open(String address, boolean pinned, int kind) {
        live = kind == LIVE;
        if (live) lastLive = address;
        release(false);
        final int token = ++revision;
        finished = false; altTried = false; triedVlc = false;
        videoH = 0; videoW = 0;
        // && binds before ||, so the /movie/ or /series/ path test applies only to OTHER; FILM and
        // EPISODE are films outright.
        isFilmNow = kind == FILM || kind == EPISODE || kind == OTHER && address.matches("(?i).*/(movie|series)/.*");
        openAddress = address;
        String relay = null;
        relayAddress = null;
        liveRetry = false; retryStep = 0; readySince = 0;
        speed = 1f; reserveSeen = false; playStart = System.currentTimeMillis();
        onDirect = false; directSeq = -1; checkPicture = true;
        walk = null; walkReadyAt = 0;
        layer = new FrameLayout(activity);
        layer.setBackgroundColor(0xFF000000);
        keepOn(true);
        surface = isFilmNow && !"surface".equals(filmView) ? new TextureView(activity) : new SurfaceView(activity);
        layer.addView(surface, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Any size change reposts fitSurface, so the picture follows box() and setFull() once
        // layout settles.
        layer.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (r - l != or - ol || b - t != ob - ot) handler.post(this::fitSurface);
        });
        status = new TextView(activity);
        status.setTextColor(0xFFFFFFFF); status.setTextSize(24); status.setPadding(32, 32, 32, 32);
        status.setText("Opening stream…");
        layer.addView(status, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        buffering = new TextView(activity);
        buffering.setTextColor(0xFFFFFFFF); buffering.setTextSize(18); buffering.setBackgroundColor(0xAA000000);
        buffering.setPadding(28, 14, 28, 14);
        buffering.setText("Buffering…");
        buffering.setVisibility(View.GONE);
        layer.addView(buffering, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        // The control bar stays hidden until reveal(), since applyMode hides it.
        controls = new LinearLayout(activity);
        controls.setPadding(24, 12, 24, 12);
        controls.setBackgroundColor(0xDD071B24);
        Button play = new Button(activity);
        play.setText("Play / pause");
        controls.addView(play);
        play.setOnClickListener(v -> { toggle(); reveal(); });
        stay = new Button(activity);
        // pin() labels the button only when stay is non-null, so it runs after the button exists.
        pin(pinned);
        controls.addView(stay);
        stay.setOnClickListener(v -> { listener.stay(); reveal(); });
        if (kind == LIVE) {
            Button rec = new Button(activity);
            rec.setText("\u25cf Record");
            controls.addView(rec);
            rec.setOnClickListener(v -> {
                // onRecord is read at click time, so the host can set it after opening.
                Runnable r = onRecord;
                if (r != null) r.run();
                reveal();
            });
            recB = rec;
        } else recB = null;
        Button back = new Button(activity);
        back.setText("Back to channels");
        controls.addView(back);
        back.setOnClickListener(v -> release(true));
        layer.addView(controls, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // The layer gets box or full-screen params; applyMode then sets visibility and focus for
        // the current mode.
        root.addView(layer, params());
        applyMode();
        firstFrame = false;
        final boolean film = isFilmNow;
        // Films set to VLC skip ExoPlayer entirely.
        if (film && "vlc".equals(filmEngine)) { startVlc(address, token); return; }
        try {
            player = build();
            if (surface instanceof TextureView) player.setVideoTextureView((TextureView) surface);
            else player.setVideoSurfaceView((SurfaceView) surface);
        } catch (Throwable e) {
            // The start failure is stored under "last" in the "crash" preferences, which the
            // message points the user to; commit() writes it synchronously.
            try { activity.getSharedPreferences("crash", Context.MODE_PRIVATE).edit()
                    .putString("last", "Player could not start: " + e).commit(); } catch (Exception ig) {}
            player = null;
            status.setText("The player could not start on this TV (" + e.getClass().getSimpleName()
                    + "). Details: Settings → About.");
            dropLeader(); state("error");
            return;
        }
        player.addListener(new Player.Listener() {
            public void onPlaybackStateChanged(int st) {
                // Each callback first drops events from an earlier session or a released player.
                if (token != revision || player == null) return;
                if (st == Player.STATE_READY) {
                    buffering.setVisibility(View.GONE);
                    finished = false;
                    if (player.getPlayWhenReady()) keepOn(true);
                    if (stallNote != null) { handler.removeCallbacks(stallNote); stallNote = null; }
                    readySince = System.currentTimeMillis();
                    // Ready time of the current line, set once per load, for walkFailed's 15 s
                    // test.
                    if (!steady && walk != null && walkReadyAt == 0) walkReadyAt = readySince;
                    hideReconnecting();
                    // frozeAt was set when buffering began after the start. Gaps over 1 s add to
                    // the relay's freeze counters; 2350 ms is noted as "froze 2.3 s".
                    if (frozeAt > 0) {
                        long gap = System.currentTimeMillis() - frozeAt;
                        frozeAt = 0;
                        if (gap > 1000) {
                            SteadyRelay.frozenMs += gap;
                            SteadyRelay.freezes += 1;
                            SteadyRelay.note("froze " + gap / 100 / 10.0 + " s");
                        }
                    }
                    // First ready state of this load: hide the status and leader, build the film
                    // controls, apply the resume seek and the frame-rate match, and report
                    // playing.
                    if (!prepared) {
                        prepared = true; status.setVisibility(View.GONE); dropLeader();
                        filmControls();
                        startResume();
                        matchFrameRate(player.getVideoFormat());
                        state("playing");
                    }
                    if (checkPicture) {
                        // playing with a video format but no frame after 8 s: no picture
                        checkPicture = false;
                        // After 8 s, if the player is still playing with a video format but no
                        // frame was ever rendered, a live line is skipped and a film is handed
                        // off.
                        handler.postDelayed(() -> {
                            if (token == revision && player != null && !firstFrame && player.isPlaying()
                                    && player.getVideoFormat() != null) {
                                if (live) liveCannotDecode("no picture", token);
                                else handOff(address, token);
                            }
                        }, 8000);
                    }
                } else if (st == Player.STATE_BUFFERING) {
                    // Buffering before the first picture is part of the start, so it is not shown
                    // as a stall.
                    if (prepared) {
                        buffering.setVisibility(View.VISIBLE);
                        if (frozeAt == 0) frozeAt = System.currentTimeMillis();
                        // A live stall still buffering after 2.8 s, with play wanted, is reported
                        // once; the note resets when ready again or when it fires.
                        if (live && stallNote == null) {
                            try {
                                stallNote = () -> {
                                    stallNote = null;
                                    try {
                                        if (token == revision && player != null
                                                && player.getPlaybackState() == Player.STATE_BUFFERING
                                                && prepared && player.getPlayWhenReady()) listener.stall("");
                                    } catch (Throwable ig) {}
                                };
                                handler.postDelayed(stallNote, 2800);
                            } catch (Throwable ig) { stallNote = null; }
                        }
                    }
                } else if (st == Player.STATE_ENDED) {
                    // A live stream ending is treated as a failure, not as the end of a programme.
                    if (live) { liveEnded(token); return; }
                    state("ended"); reveal();
                }
            }

            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                // The screen stays on only while playback is wanted and the session has neither
                // finished nor ended.
                if (token == revision && player != null && layer != null)
                    keepOn(playWhenReady && !finished && player.getPlaybackState() != Player.STATE_ENDED);
            }

            public void onRenderedFirstFrame() { firstFrame = true; }

            // Joins the text of all cues, one per line; cues without text are skipped, and an
            // empty group clears the view.
            public void onCues(CueGroup g) {
                if (subText == null) return;
                StringBuilder sb = new StringBuilder();
                for (Cue c : g.cues) {
                    if (c.text == null) continue;
                    if (sb.length() > 0) sb.append('\n');
                    sb.append(c.text);
                }
                subText.setText(sb);
            }

            // Only video groups count: video present but none of it supported means no picture is
            // possible.
            public void onTracksChanged(Tracks t) {
                if (token != revision) return;
                boolean video = false, shown = false;
                for (Tracks.Group g : t.getGroups()) {
                    if (g.getType() != C.TRACK_TYPE_VIDEO) continue;
                    if (g.isSupported()) shown = true;
                    video = true;
                }
                // video present but none of it playable on this TV
                if (video && !shown) {
                    if (live) liveCannotDecode("picture format", token);
                    else handOff(address, token);
                }
            }

            public void onVideoSizeChanged(VideoSize s) {
                if (token != revision) return;
                videoW = s.width; videoH = s.height;
                // A missing or zero ratio is treated as square pixels.
                pixelRatio = s.pixelWidthHeightRatio > 0 ? s.pixelWidthHeightRatio : 1f;
                fitSurface();
            }

            public void onPlayerError(PlaybackException e) {
                if (token != revision || player == null) return;
                // Falling behind the live window jumps back to the live position and reloads
                // without counting as an error.
                if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    player.seekToDefaultPosition(); player.prepare();
                    return;
                }
                if (live) { liveError(e, token); return; }
                // Non-live sessions with no picture yet try the other container first.
                if (!prepared && tryAlt(address, token)) return;
                // A non-live address outside /movie/ or /series/ that had played gets one reload
                // with a 15 s check; film paths go straight to the error.
                if (prepared && !address.matches("(?i).*/(movie|series)/.*")) {
                    status.setVisibility(View.VISIBLE);
                    status.setText("Reconnecting…");
                    player.prepare(); player.play();
                    handler.postDelayed(() -> {
                        if (token == revision && player != null && player.getPlaybackState() != Player.STATE_READY) {
                            status.setText("This stream stopped. Return to channels and try another.");
                            dropLeader(); state("error"); reveal();
                        }
                    }, 15000);
                    return;
                }
                status.setVisibility(View.VISIBLE);
                status.setText("This stream could not be played. Return to channels and try another.");
                dropLeader(); state("error"); prepared = false; reveal();
            }
        });
        // SteadyRelay.start returns the relay's address or null; non-null switches the session to
        // relay mode. Films never use the relay.
        if (!film) relay = SteadyRelay.get().start(address);
        steady = relay != null;
        relayAddress = relay;
        if (live && !steady) {
            // no relay: walk the channel's own lines directly
            List<String> lines = new ArrayList<>();
            // Addresses starting with "maq:" are left out; the rest form the walk in the order
            // given.
            for (String u : SteadyRelay.lineAddresses(address))
                if (!u.startsWith("maq:")) lines.add(u);
            walk = lines;
            walkTried = new boolean[lines.size()];
            walkSkip = new boolean[lines.size()];
            walkDecode = new int[lines.size()];
            walkAt = 0;
            walkTried[0] = true;
            walkStartedAt = System.currentTimeMillis();
            if (lines.size() > 1) SteadyRelay.note("not relayed: " + (lines.size() - 1) + " more line(s) ready");
        }
        try {
            // If radio is playing over the picture, the video starts silent.
            if (RadioPlayer.playing()) player.setVolume(0f);
            player.setMediaItem(item(steady ? relay : address));
            player.prepare();
            player.setPlayWhenReady(true);
            // The first relay tick comes after 2 s, then once a second.
            if (steady) handler.postDelayed(steadyTick, 2000);
        } catch (Throwable e) {
            status.setText("This stream could not be opened (" + e.getClass().getSimpleName() + ").");
            dropLeader(); state("error");
            return;
        }
        if (full) surface.requestFocus();
        // Films get a centred status and a 60 s countdown leader, refreshed each second until
        // ready.
        if (film) {
            final long until = System.currentTimeMillis() + 60000;
            status.setGravity(Gravity.CENTER);
            status.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            handler.post(new Runnable() { public void run() {
                if (token != revision || prepared || player == null || status == null) return;
                // The seconds round up: 59001 ms left shows 60, and 0 stops the countdown.
                long left = Math.max(0, (until - System.currentTimeMillis() + 999) / 1000);
                leader(left);
                if (left > 0) handler.postDelayed(this, 1000);
            }});
        }
        // start watchdog: live waits up to 90 s while lines are still being tried
        final long openedAt = System.currentTimeMillis();
        // The watchdog fires after 14 s, or 60 s for films. Live sessions keep waiting in 5 s
        // steps, up to 90 s from opening, while the relay is still trying, some line is untried,
        // or a multi-line walk's current line was loaded under 14 s ago.
        handler.postDelayed(new Runnable() { public void run() {
            if (token != revision || prepared || player == null) return;
            if (live && System.currentTimeMillis() - openedAt < 90000
                    && (steady ? SteadyRelay.get().stillTrying()
                    : walkUntried() || walk != null && walk.size() > 1
                    && System.currentTimeMillis() - walkStartedAt < 14000)) {
                handler.postDelayed(this, 5000);
                return;
            }
            // After that comes one try with the other container; otherwise the relay, retries and
            // player all stop and the error shows.
            if (!film && tryAlt(address, token)) return;
            stopRetry();
            SteadyRelay.get().stop();
            player.stop();
            status.setVisibility(View.VISIBLE);
            status.setText(film ? "This title would not start. Try again, or pick another."
                    : "This channel is not sending a picture right now. Try another channel.");
            dropLeader(); state("error"); reveal();
        }}, film ? 60000 : 14000);
    }

    /**
     * On the direct line, an end is reported to the relay as a failure with no codes. Otherwise
     * the walk records it and the retry loop reloads.
     */
    private void liveEnded(int token) {
        if (steady && onDirect) { SteadyRelay.get().directFailed(directSeq, 0, 0); return; }
        if (!steady) walkFailed();
        startLiveRetry(token);
    }

    boolean isLive() { return live && layer != null; }

    /** The picture cannot be shown: a film tries VLC first, then the noPicture
     *  callback may take over, else the user is told. */
    private void handOff(String address, int token) {
        // The relay and retries stop first, so nothing reloads the ExoPlayer that is being
        // replaced.
        if (token != revision || player == null) return;
        SteadyRelay.get().stop();
        steady = false; normalSpeed(); stopRetry(); onDirect = false;
        // A film not already on VLC gets one VLC attempt per session; the ExoPlayer is released
        // and VLC draws on the same surface.
        if (isFilmNow && !"vlc".equals(filmEngine) && !triedVlc) {
            triedVlc = true;
            try { player.release(); } catch (Exception ignore) {}
            player = null; prepared = false;
            status.setVisibility(View.VISIBLE);
            startVlc(address, token);
            return;
        }
        Function<String, Boolean> np = noPicture;
        // A true result means the host took the address elsewhere, so the player closes with
        // notification.
        if (np != null && Boolean.TRUE.equals(np.apply(address))) { release(true); return; }
        // Otherwise the player is paused, not released, under a centred message.
        player.pause();
        status.setVisibility(View.VISIBLE); status.setGravity(Gravity.CENTER); status.setTextSize(24);
        status.setText(live
                ? "This channel can't be shown on this TV.\n\nInstall VLC from the Play Store: channels like this will then open in VLC automatically."
                : "This TV cannot show the picture of this film (only the sound).\n\nInstall VLC from the Play Store: films like this will then open in VLC automatically.");
        dropLeader(); state("error");
    }

    /** Hardware decoding for VLC: the saved choice, or on auto only for 4K titles. */
    private boolean wantHw() {
        // The saved choice is "decoder" in the "film" preferences: hw and sw force it, and
        // anything else means auto.
        String d = activity.getSharedPreferences("film", Context.MODE_PRIVATE).getString("decoder", "auto");
        if ("hw".equals(d)) return true;
        if ("sw".equals(d)) return false;
        // Auto uses hardware when the title has 4k, uhd, 2160 or 2160p as a separate word. "Title
        // 2160p HDR" matches; "Title4K" does not.
        return filmTitle != null
                && Pattern.compile("(?i)(^|[^a-z0-9])(4k|uhd|2160p?)([^a-z0-9]|$)").matcher(filmTitle).find();
    }

    /**
     * The VLC cache is 800 ms per buffer second, kept between 8 s and 60 s; the default 15 gives
     * 12000 ms.
     */
    private int filmCache() { return Math.min(60000, Math.max(8000, bufferSecs * 800)); }

    /**
     * subText exists only in ExoPlayer film sessions.
     */
    private TextView status, buffering, subText;
    private FilmLeaderView leaderView;
    private Button recB;
    private FilmControls fc;
    private FrameLayout layer;          // full-screen video layer
    private View surface;               // TextureView for films unless filmView is "surface", else SurfaceView
    private LinearLayout controls;
    private Button stay;
    /**
     * Bumped by open(), release() and switchDecoder(); every callback and delayed task compares
     * its captured token with it.
     */
    private int revision;
    /**
     * full is true when the layer covers the host. prepared marks the first ready or playing event
     * of this load. altTried and triedVlc are one-shot fallbacks per session.
     */
    private boolean full = false, live, prepared, altTried, triedVlc;
    /**
     * checkPicture arms the 8 s first-frame check on the next ready state; firstFrame is set by
     * onRenderedFirstFrame.
     */
    private boolean checkPicture, firstFrame;
    /**
     * Start of the current buffering stall after the picture began, 0 when none.
     */
    private long frozeAt;
    private int videoW, videoH;
    private float pixelRatio = 1f;           // anamorphic SD: square-pixel display width = w * ratio
    private String pictureMode = "fit";      // fit | fill | logo (zoomed) | stretch
    private boolean isFilmNow;
    /**
     * The window box from box(), as margins in root; a zero width or height means no box yet.
     */
    private int bx, by, bw, bh;
    /**
     * Set by a key press and consumed by its release, so a release whose press was not seen here
     * does nothing.
     */
    private boolean exitArmed;

    static volatile String filmEngine = "exo";   // exo | vlc
    static volatile String filmView = "texture";   // texture | surface
    static volatile String frameMode = "auto";      // auto = match the display rate on live channels
    private int savedMode = -1;                     // prior display mode for restore
    static volatile String playHint = "";   // category/quality text for Hz guessing
    static volatile Function<String, Boolean> noPicture;        // true = the address was handled elsewhere
    static volatile String filmTitle = "";
    /**
     * Key for position reports; an empty key turns them off.
     */
    static volatile String resumeKey = "";
    static volatile long resumeAt = 0L;  // ms to seek once playing; one-shot
    static volatile String bufferMode = "normal";
    static volatile int bufferSecs = 15;            // buffer depth in seconds, clamped to 3-90
    static volatile boolean commentary = false;     // muted, without taking audio focus
    static volatile boolean exitStops = true;           // leaving full screen stops instead of shrinking to the box
    /**
     * Run by the Record button, which live sessions only have.
     */
    static volatile Runnable onRecord;

    /**
     * Values for the kind argument of open().
     */
    static final int OTHER = 0, LIVE = 1, FILM = 2, EPISODE = 3;

    /**
     * Applies full-screen or box mode: layout, visibility, focus and status size, then refits the
     * surface.
     */
    private void applyMode() {
        if (layer == null) return;
        layer.setLayoutParams(params());
        // windowed without a box yet: keep it laid out but invisible
        layer.setVisibility(full || (bw > 0 && bh > 0) ? View.VISIBLE : View.INVISIBLE);
        // windowed: the surface must not hold focus; give it back to the first child of root
        if (!full) {
            if (surface != null) { surface.setFocusable(false); surface.clearFocus(); }
            View keep = root.getChildCount() > 0 ? root.getChildAt(0) : null;
            if (keep != null && keep != layer) keep.requestFocus();
        }
        // In full screen the layer can take focus for key(); windowed, it blocks focus to its
        // children.
        layer.setFocusable(full);
        layer.setDescendantFocusability(full ? ViewGroup.FOCUS_AFTER_DESCENDANTS : ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // Any mode change hides the live controls.
        if (controls != null) controls.setVisibility(View.GONE);
        // A centred status, as used by the film countdown and the handoff text, keeps its size.
        if (status != null && status.getGravity() != Gravity.CENTER) status.setTextSize(full ? 24 : 14);
        if (surface != null && full) { surface.setFocusable(true); surface.requestFocus(); }
        // Posted rather than called inline; the layout listener refits again once the size
        // actually changes.
        handler.post(this::fitSurface);
    }

    boolean isFull() { return full; }

    /**
     * Forwards a named action to the film controls when they exist.
     */
    void filmAction(String a) { if (fc != null) fc.open(a); }
    boolean filmPlaying() { return isFilmNow && layer != null; }
    boolean isFilm() { return isFilmNow; }

    /**
     * An unchanged box is ignored; a new one is applied at once only while windowed.
     */
    void box(int x, int y, int w, int h) {
        if (x == bx && y == by && w == bw && h == bh) return;
        bx = x; by = y; bw = w; bh = h;
        if (!full) applyMode();
    }

    /**
     * exitArmed is cleared so that a Back or OK release left over from before the switch does
     * nothing.
     */
    void setFull(boolean f) {
        exitArmed = false;
        full = f; applyMode();
        state(f ? "fullscreen" : "windowed");
    }

    void pin(boolean pinned) {
        if (stay != null) stay.setText("Stay on this channel: " + (pinned ? "ON" : "OFF"));
    }

    /**
     * Shows the live controls in full screen. After the start they hide again after 5 s; before
     * the first picture they stay up without a timer.
     */
    void reveal() {
        if (controls == null || !full || isFilmNow) return;  // no live chrome over a film
        controls.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hide);
        if (prepared) handler.postDelayed(hide, 5000);
    }

    /**
     * Hides only while something is playing, so paused or stalled sessions keep the controls;
     * focus then returns to the surface.
     */
    private final Runnable hide = () -> {
        if (controls != null && prepared && ((player != null && player.isPlaying()) || (vlc != null && vlc.isPlaying()))) {
            controls.setVisibility(View.GONE);
            if (full && surface != null) surface.requestFocus();
        }
    };

    /**
     * Hides the badge only if it still shows the radio note, so a buffering or reconnect message
     * posted meanwhile stays.
     */
    private final Runnable hideRadioNote = () -> {
        if (buffering != null && String.valueOf(buffering.getText()).startsWith("\uD83D\uDCFB"))
            buffering.setVisibility(View.GONE);
    };

    /** Remote keys while the player is full screen; true = consumed. */
    boolean key(int code, KeyEvent e) {
        // Returns false while windowed or released, leaving the key to the host.
        if (!visible() || !full) return false;

        // OK means either D-pad centre or Enter.
        boolean ok = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER;
        // Film with controls: every key is handled and consumed here, except keys passed on while
        // the controls or a menu are open.
        if (isFilmNow && fc != null) {
            int a = e.getAction();
            if (code == KeyEvent.KEYCODE_BACK) {
                // Back acts on release only if its press began here; a long-held Back still acts
                // once, on release.
                if (a == KeyEvent.ACTION_DOWN) { if (e.getRepeatCount() == 0) exitArmed = true; return true; }
                if (exitArmed) {
                    exitArmed = false;
                    // Back first closes visible controls or a menu, and otherwise leaves the film.
                    if (fc.visible() || fc.menuOpen()) fc.back(); else release(true);
                }
                return true;
            }
            if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || code == KeyEvent.KEYCODE_MEDIA_PLAY
                    || code == KeyEvent.KEYCODE_MEDIA_PAUSE) { if (a == KeyEvent.ACTION_UP) { toggle(); fc.show(true); } return true; }
            if (code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) { if (a == KeyEvent.ACTION_UP) fc.quickJump(true); return true; }
            if (code == KeyEvent.KEYCODE_MEDIA_REWIND) { if (a == KeyEvent.ACTION_UP) fc.quickJump(false); return true; }
            if (fc.visible() || fc.menuOpen()) return false;     // the controls handle their own keys
            // idle LEFT/RIGHT are quick jumps
            if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (a == KeyEvent.ACTION_DOWN) fc.quickJump(code == KeyEvent.KEYCODE_DPAD_RIGHT);
                return true;
            }
            // idle OK/up/down bring up the controls on release
            if (ok || code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (a == KeyEvent.ACTION_DOWN) { if (e.getRepeatCount() == 0) exitArmed = true; return true; }
                if (exitArmed) { exitArmed = false; fc.show(true); }
                return true;
            }
            return true;                                       // everything else is consumed
        }

        // Radio over the picture: left/right shift the radio's delay; holding steps faster.
        if (!isFilmNow && RadioPlayer.playing() && (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            if (e.getAction() == KeyEvent.ACTION_DOWN) {
                int n = e.getRepeatCount();
                // The step grows while held: repeats 0–3 move 1, 4–11 move 2, then 5 per repeat,
                // negative for left. The badge shows the seconds returned by nudge.
                int step = n < 4 ? 1 : n < 12 ? 2 : 5;
                int later = RadioPlayer.nudge(code == KeyEvent.KEYCODE_DPAD_RIGHT ? step : -step);
                if (buffering != null) {
                    buffering.setVisibility(View.VISIBLE);
                    buffering.setText("\uD83D\uDCFB " + RadioPlayer.name + "\nRadio later by "
                            + later + " s   \u25C0 earlier \u00B7 later \u25B6");
                    handler.removeCallbacks(hideRadioNote);
                    // The note hides 2.5 s after the last press.
                    handler.postDelayed(hideRadioNote, 2500);
                }
            }
            return true;
        }

        if (code != KeyEvent.KEYCODE_BACK && !ok) {
            if (isFilmNow && (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN)) {
                if (e.getAction() == KeyEvent.ACTION_UP) reveal();
                return true;
            }
            // up/down and channel keys zap
            if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_CHANNEL_UP) {
                // Zapping is left to the host through "zap:-1" and "zap:1" states, sent on
                // release.
                if (e.getAction() == KeyEvent.ACTION_UP) state("zap:-1");
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                if (e.getAction() == KeyEvent.ACTION_UP) state("zap:1");
                return true;
            }
            // LEFT on live leaves full screen
            if (code == KeyEvent.KEYCODE_DPAD_LEFT && !isFilmNow) {
                if (e.getAction() == KeyEvent.ACTION_UP) {
                    // exitStops decides between closing and shrinking to the box.
                    if (exitStops) release(true);
                    else setFull(false);
                }
                return true;
            }
            // LEFT on a film skips back 10 s
            if (code == KeyEvent.KEYCODE_DPAD_LEFT && isFilmNow
                    && ((player != null && player.isCurrentMediaItemSeekable()) || vlc != null)) {
                if (e.getAction() == KeyEvent.ACTION_UP) {
                    // Left skips back 10 s, clamped at 0 for ExoPlayer.
                    if (vlc != null) vlc.skip(-10000);
                    else player.seekTo(Math.max(0, player.getCurrentPosition() - 10000));
                }
                return true;
            }
            // VLC jumps 30 s forward here; ExoPlayer does the same below, clamped to the duration,
            // or unbounded while the duration is unknown.
            if (vlc != null && (code == KeyEvent.KEYCODE_DPAD_RIGHT || code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)) {
                if (e.getAction() == KeyEvent.ACTION_UP) vlc.skip(30000);
                return true;
            }
            if (vlc != null && code == KeyEvent.KEYCODE_MEDIA_REWIND) {
                if (e.getAction() == KeyEvent.ACTION_UP) vlc.skip(-10000);
                return true;
            }
            if ((code == KeyEvent.KEYCODE_DPAD_RIGHT || code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) && player != null && player.isCurrentMediaItemSeekable()) {
                if (e.getAction() == KeyEvent.ACTION_UP)
                    player.seekTo(Math.min(player.getDuration() > 0 ? player.getDuration() : Long.MAX_VALUE,
                            player.getCurrentPosition() + 30000));
                return true;
            }
            if (code == KeyEvent.KEYCODE_MEDIA_REWIND && player != null && player.isCurrentMediaItemSeekable()) {
                if (e.getAction() == KeyEvent.ACTION_UP)
                    player.seekTo(Math.max(0, player.getCurrentPosition() - 10000));
                return true;
            }
            if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || code == KeyEvent.KEYCODE_MEDIA_PLAY
                    || code == KeyEvent.KEYCODE_MEDIA_PAUSE) { if (e.getAction() == KeyEvent.ACTION_UP) toggle(); return true; }
            // Any other key is consumed so it does not reach the host while in full screen.
            return true;
        }
        // BACK or OK: act on release of a press that started here
        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            if (e.getRepeatCount() == 0) exitArmed = true;
            return true;
        }
        if (e.getAction() == KeyEvent.ACTION_UP && exitArmed) {
            exitArmed = false;
            // Films always close; live either closes or shrinks, as exitStops says.
            if (isFilmNow || exitStops) release(true);
            else setFull(false);
        }
        return true;
    }

    /**
     * One-shot: resumeAt is cleared before seeking, so a later ready or playing event does not
     * seek again. VLC seeks 400 ms later through the handler; ExoPlayer seeks at once.
     */
    private void startResume() {
        if (!isFilmNow || resumeAt <= 0) return;
        final long at = resumeAt;
        resumeAt = 0;
        if (vlc != null) handler.postDelayed(() -> { if (vlc != null) vlc.seekTo(at); }, 400);
        else if (player != null) player.seekTo(at);
    }

    /** Report the film position as "pos|key|position|duration" for resuming later. */
    private void reportPosition() {
        // Reports only for films with a resume key, and only when a position above 0 was read. Key
        // "k1" at 125000 of 3600000 ms reports "pos|k1|125000|3600000".
        if (!isFilmNow || resumeKey.isEmpty()) return;
        long pos = 0, dur;
        try {
            if (vlc != null) { pos = vlc.position(); dur = vlc.duration(); }
            else if (player != null) {
                pos = player.getCurrentPosition();
                dur = player.getDuration();
                if (dur == C.TIME_UNSET || dur < 0) dur = 0;
            } else { pos = 0; dur = 0; }
        } catch (Throwable ignore) { dur = 0; }
        if (pos > 0) state("pos|" + resumeKey + "|" + pos + "|" + dur);
    }

    /**
     * Order matters. The position is reported while the engine still exists, then the tick and
     * retries are cancelled and revision is bumped so pending tasks stop. After that the engines,
     * surface and views are dropped, and notify adds "stopped" and closed().
     */
    void release(boolean notify) {
        keepOn(false);
        reportPosition();
        handler.removeCallbacks(steadyTick);
        stopRetry(); onDirect = false; directSeq = -1; walk = null; speed = 1f;
        if (steady) { SteadyRelay.get().stop(); steady = false; }
        frozeAt = 0;
        ++revision;                     // pending callbacks of this session stop here
        dropLeader();
        // The display mode is restored on every release, whatever the mode.
        restoreFrameRate();
        handler.removeCallbacks(hide);
        prepared = false;
        if (fc != null) { fc.release(); fc = null; }
        subText = null; pictureMode = "fit";
        if (vlc != null) { vlc.release(); vlc = null; }
        if (player != null) { try { player.release(); } catch (Exception ignore) {} player = null; }
        surface = null;
        if (layer != null) { root.removeView(layer); layer = null; }
        controls = null; stay = null; status = null; buffering = null;
        if (notify) { state("stopped"); listener.closed(); }
    }

    /**
     * Saves the choice and restarts VLC at the same position under a new revision. resumeAt
     * carries the position to startResume on the next playing event, and the token cuts off the
     * old engine's callbacks.
     */
    private void switchDecoder(String mode) {
        if (vlc == null || layer == null || vlcAddress == null) return;
        activity.getSharedPreferences("film", Context.MODE_PRIVATE).edit().putString("decoder", mode).apply();
        long at = vlc.position();
        if (fc != null) { fc.release(); fc = null; }
        vlc.release(); vlc = null; prepared = false;
        resumeAt = at; ++revision;
        // The status is emptied and shown so the countdown leader can take over.
        if (status != null) { status.setVisibility(View.VISIBLE); status.setText(""); }
        startVlc(vlcAddress, revision);
    }

    private String vlcAddress;
    private float speed = 1f;

    /** Films through libVLC, with a 60 s start watchdog. */
    private void startVlc(final String address, final int token) {
        // vlcAddress is kept for switchDecoder; the decoder choice is read fresh on each start.
        vlcAddress = address; vlcHw = wantHw();
        final long deadline = System.currentTimeMillis() + 60000;
        status.setGravity(Gravity.CENTER);
        status.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // The countdown runs until ready, the deadline, or a new revision.
        final Runnable wait = new Runnable() { public void run() {
            if (token != revision || prepared || status == null) return;
            long left = Math.max(0, (deadline - System.currentTimeMillis() + 999) / 1000);
            leader(left);
            if (left > 0) handler.postDelayed(this, 1000);
        }};
        handler.post(wait);
        // Layer size changes are passed to VLC while an engine exists.
        layer.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (vlc != null) vlc.size(r - l, b - t);
        });
        try {
        vlc = new VlcEngine();
        // Every VLC event is posted to the handler and checked against the token before it touches
        // views.
        vlc.start(activity, address, surface, layer.getWidth(), layer.getHeight(), vlcHw, filmCache(), new VlcEngine.Events() {
            public void playing() { handler.post(() -> {
                if (token != revision) return;
                finished = false; if (vlc != null) keepOn(true);
                if (!prepared) { prepared = true; status.setVisibility(View.GONE); dropLeader();
                    state("playing");
                    filmControls();
                    startResume(); }
                if (buffering != null) buffering.setVisibility(View.GONE);
            }); }
            public void picture() { handler.post(() -> {
                if (token != revision || vlc == null || layer == null) return;
                vlc.size(layer.getWidth(), layer.getHeight());
            }); }
            public void buffering(final float p) { handler.post(() -> {
                if (token == revision && buffering != null && prepared) {
                    // VLC reports a fill percentage; below 100 the badge shows it rounded, and at
                    // 100 the badge hides.
                    buffering.setVisibility(p < 100 ? View.VISIBLE : View.GONE);
                    if (p < 100) buffering.setText("Buffering " + Math.round(p) + "%");
                }
            }); }
            public void ended() { handler.post(() -> { if (token == revision) { state("ended"); reveal(); } }); }
            // On error the report is saved and the engine released. The noPicture callback may
            // take the title; otherwise the error shows.
            public void error() { handler.post(() -> {
                if (token != revision || status == null) return;
                saveReport();
                if (vlc != null) { vlc.release(); vlc = null; }
                if (appFallback(address)) return;
                status.setVisibility(View.VISIBLE); status.setTextSize(24);
                status.setText("This title could not be played. Try again, or pick another.");
                dropLeader(); state("error"); prepared = false; reveal();
            }); }
        });
        } catch (Throwable e) {
            // the engine could not load on this TV: keep the cause and say so
            try { activity.getSharedPreferences("crash", Context.MODE_PRIVATE).edit()
                    .putString("last", "VLC engine could not start: " + e).commit(); } catch (Exception ig) {}
            status.setVisibility(View.VISIBLE);
            status.setText("The VLC engine could not start on this TV ("
                    + e.getClass().getSimpleName()
                    + "). Switch films to ExoPlayer in Settings → Playback.");
            dropLeader(); state("error");
            return;
        }
        // watchdog: a dead start must not spin forever
        handler.postDelayed(() -> {
            // Nothing playing after 60 s ends the same way as an error.
            if (token == revision && !prepared && vlc != null) { saveReport(); vlc.release(); vlc = null;
                if (!appFallback(address)) { status.setText("This title would not start. Try again, or pick another."); dropLeader(); state("error");
                reveal(); } }
        }, 60000);
        // A report is also saved 20 s in, whether or not the film started.
        handler.postDelayed(() -> { saveReport(); }, 20000);
    }

    /**
     * Stores VlcEngine.report with a day, month and time stamp under "last" in the "crash"
     * preferences when it holds more than five characters.
     */
    private void saveReport() {
        try { StringBuilder rep = VlcEngine.report; if (rep != null && rep.length() > 5)
            activity.getSharedPreferences("crash", Context.MODE_PRIVATE).edit()
                .putString("last", new SimpleDateFormat("d MMM HH:mm", Locale.UK)
                    .format(new Date()) + " - film player report: " + rep)
                .commit(); } catch (Exception ig) {}
    }

    private boolean vlcHw;

    /**
     * Shared by the VLC error path and the watchdog: returns true when the noPicture callback took
     * the address, after closing with notification.
     */
    private boolean appFallback(String address) {
        Function<String, Boolean> np = noPicture;
        if (np != null && Boolean.TRUE.equals(np.apply(address))) { release(true); return true; }
        return false;
    }

    /**
     * VLC toggles only after it has started, and the reported state follows the previous playing
     * value.
     */
    private void toggle() {
        if (vlc != null) {
            if (!prepared) return;
            boolean was = vlc.isPlaying();
            vlc.toggle();
            state(was ? "paused" : "playing");
            return;
        }
        if (player == null || !prepared) return;
        // Live checks play-wanted rather than playing, so a stalled live stream counts as on and
        // gets paused; a film checks actual playback.
        if (live ? player.getPlayWhenReady() : player.isPlaying()) { player.pause(); state("paused"); }
        else {
            player.play(); state("playing");
            keepOn(!finished && player.getPlaybackState() != Player.STATE_ENDED
                    && player.getPlayerError() == null);
            if (live) {
                // a live stream that is not ready needs the retry loop to restart it
                int st = player.getPlaybackState();
                if (player.getPlayerError() != null || st != Player.STATE_READY)
                    startLiveRetry(revision);
            }
        }
    }

    /**
     * Full screen or no box fills root. Otherwise it is a bw×bh box at margins bx and by; box(100,
     * 50, 640, 360) places 640×360 at 100,50.
     */
    private FrameLayout.LayoutParams params() {
        if (full || bw <= 0 || bh <= 0)
            return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(bw, bh);
        lp.leftMargin = bx; lp.topMargin = by;
        return lp;
    }

}
