/*
 * Lays a control bar over a playing film and drives the player through the Engine interface, so
 * the same controls work with any player that implements it. The bar is built once in the
 * constructor and starts hidden; show() makes it visible and starts a half-second tick that
 * redraws the time, and hide() or the six-second auto-hide stops it. Track, subtitle and picture
 * choices open as centred menus; only one is held in the menu field at a time, and the focus goes
 * back to the control that opened it. Remote scrubbing collects a target in scrubTo and seeks once
 * the presses stop. Subtitle searches and downloads run on their own threads and post their
 * results back through the handler.
 */
package com.soltelor.streamiq.tv;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The player's own controls: a bar of normal Views layered over the player,
 * with the title, a scrub bar, the time and a row of buttons for skipping,
 * pausing, subtitles, audio and picture.
 */
final class FilmControls {
    /**
     * What the controls need from whichever player is playing.
     */
    interface Engine {
        boolean playing();
        long position();
        long duration();

        void toggle();

        void seekTo(long millis);

        /**
         * Each entry is read by choose() as a pair: index 0 is the value passed back on a pick,
         * index 1 is the label shown.
         */
        List<String[]> subtitles();

        /**
         * Compared with each entry's value to put the check mark on the current track.
         */
        String subtitle();

        void setSubtitle(String track);

        /** A subtitle file fetched from the web. */
        void loadSubtitle(File srt);

        /**
         * Same value-and-label pairs as subtitles().
         */
        List<String[]> audio();

        String audioTrack();

        void setAudio(String track);

        /** {fit | fill | logo | stretch} */
        void picture(String mode);

        /** The video decoder - "hw" (the TV's chip), "sw" (the processor), or
         *  "" where the engine does not use one. */
        default String decoder() {
            // An empty answer keeps the decoder choices out of the Picture menu.
            return "";
        }

        /** Switches the decoder. */
        default void setDecoder(String how) {
        }
    }

    // The app's colours, used by the controls.
    static volatile int theme = 0xFF0B5A50;
    static volatile int accent = 0xFF3FF2B0;
    static volatile int panel = 0xF0041A20;
    static volatile int onAccent = 0xFF03251A;

    /** Parses a #rgb, #rrggbb or #rrggbbaa colour; the fallback if it is not one. */
    static int css(String hex, int whenBad) {
        try {
            String s = hex == null ? "" : hex.trim();
            if (!s.startsWith("#")) return whenBad;
            s = s.substring(1);
            // Short form doubles each digit, so "#1a2" becomes "11aa22".
            if (s.length() == 3) {
                s = "" + s.charAt(0) + s.charAt(0) + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2);
            }
            // Alpha is moved to the front to give ARGB order: "11aa22" becomes "ff11aa22", and
            // "11223380" becomes "80112233".
            if (s.length() == 6) s = "ff" + s;                    // rgb, no alpha
            else if (s.length() == 8) s = s.substring(6) + s.substring(0, 6); // rrggbbaa
            else return whenBad;
            // Parsed as a long because values from 0x80000000 up overflow Integer.parseInt; the
            // cast keeps the same 32 bits, so "ff11aa22" gives 0xFF11AA22.
            return (int) Long.parseLong(s, 16);
        } catch (Exception e) {
            return whenBad;
        }
    }

    private final Activity activity;
    private final Handler handler;
    private final FrameLayout layer;
    private final String title;
    private Engine engine;

    /**
     * Views made once by build() and reused for the life of the controls.
     */
    private LinearLayout bar;
    private LinearLayout row;
    private TextView name;
    private TextView time;
    private SeekBar seek;
    private Button play;
    private LinearLayout menu;

    /**
     * True while a finger drags the seek bar, so refresh() does not move the thumb under it.
     */
    private boolean dragging;
    /**
     * The last picture mode picked here, used only to place the check mark in the Picture menu.
     */
    private String pictureMode = "fit";
    /** Where a scrub has got to, held until it stops moving - see scrub(). */
    private long scrubTo = -1;
    /**
     * One Runnable instance, so removeCallbacks(commit) can find and cancel the commit already
     * queued.
     */
    private final Runnable commit = this::commitScrub;

    FilmControls(Activity activity, Handler handler, FrameLayout layer, String title, Engine engine) {
        this.activity = activity;
        this.handler = handler;
        this.layer = layer;
        this.title = title;
        this.engine = engine;

        // The bar is added to the layer here but left GONE until show().
        build();
    }

    /**
     * Each channel is scaled to 55% and alpha dropped, e.g. 0x0B5A50 gives red 6, green 49, blue
     * 44.
     */
    private static int dark(int c) {
        return Color.rgb(Color.red(c) * 55 / 100, Color.green(c) * 55 / 100, Color.blue(c) * 55 / 100);
    }

    /**
     * Converts density-independent units to pixels, e.g. dp(14) is 28 px at density 2.0.
     */
    private int dp(float v) {
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }

    private Button button(String label, View.OnClickListener action) {
        Button b = new Button(activity);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(15);
        b.setTextColor(Color.WHITE);
        b.setBackground(face(false));
        b.setPadding(dp(14), dp(4), dp(14), dp(4));
        b.setMinHeight(dp(36));
        b.setMinimumHeight(dp(36));
        // Focus swaps between the two faces and restarts the auto-hide timer, so moving around the
        // bar keeps it up.
        b.setOnFocusChangeListener((v, f) -> {
            v.setBackground(face(f));
            if (f) poke();
        });
        // The action runs first, then the timer restarts, so an action that hides the bar is not
        // undone.
        b.setOnClickListener(v -> {
            action.onClick(v);
            poke();
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(5), 0, dp(5), 0);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * Unfocused keeps the theme's RGB at alpha 0xF0 with a faint outline; focused is the lifted
     * colour, opaque, with a white outline.
     */
    private GradientDrawable face(boolean focused) {
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(dp(18));
        if (focused) {
            g.setColor(lift(theme));
            g.setStroke(dp(2), Color.WHITE);
        } else {
            g.setColor(0xF0000000 | (theme & 0x00FFFFFF));
            g.setStroke(dp(1), 0x55FFFFFF);
        }
        return g;
    }

    /** The colour a few notches brighter, for the focused button and the fill. */
    private static int lift(int c) {
        // Each channel moves 35% of the way to 255: 0x0B5A50 becomes red 96, green 147, blue 141.
        return Color.rgb(
                Color.red(c) + (255 - Color.red(c)) * 35 / 100,
                Color.green(c) + (255 - Color.green(c)) * 35 / 100,
                Color.blue(c) + (255 - Color.blue(c)) * 35 / 100);
    }

    private void build() {
        bar = new LinearLayout(activity);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setPadding(dp(28), dp(16), dp(28), dp(18));
        // Fades from a near-opaque darkened theme at the bottom to transparent at the top, so the
        // video shows through above the buttons.
        GradientDrawable back = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] {0xF0000000 | (dark(theme) & 0x00FFFFFF), 0x00000000});
        bar.setBackground(back);

        name = new TextView(activity);
        name.setTextColor(Color.WHITE);
        name.setTextSize(18);
        name.setText(title == null ? "" : title);
        bar.addView(name);

        LinearLayout lineWrap = new LinearLayout(activity);
        lineWrap.setGravity(Gravity.CENTER_VERTICAL);

        seek = new SeekBar(activity);
        // Progress is in thousandths of the film: 250 on a two-hour film is 1,800,000 ms, half an
        // hour in.
        seek.setMax(1000);
        // If tinting throws, the bar keeps its default look.
        try {
            seek.setProgressTintList(ColorStateList.valueOf(lift(theme)));
            seek.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
            seek.setProgressBackgroundTintList(ColorStateList.valueOf(0x55FFFFFF));
        } catch (Exception ignored) {
        }
        // The bar itself has to be reachable; LEFT/RIGHT on it scrub the film.
        seek.setFocusable(true);
        seek.setKeyProgressIncrement(1);
        seek.setOnFocusChangeListener((v, f) -> {
            if (f) poke();
        });
        seek.setOnKeyListener((v, code, event) -> {
            // Only key-down is handled; a held key sends repeated downs whose repeat count sets
            // the scrub step.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                scrub(code == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1, event.getRepeatCount());
                return true;
            }
            // OK commits a pending scrub at once; with none pending the key is left to the normal
            // click handling.
            if ((code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_DPAD_CENTER)
                    && scrubTo >= 0) {
                // The delayed commit is cancelled first so the seek happens once, now.
                handler.removeCallbacks(commit);
                commit.run();
                return true;
            }
            return false;
        });
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean byUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
                dragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
                dragging = false;
                long d = engine.duration();
                // Touch scrubbing seeks only on release; with no known duration nothing happens.
                if (d > 0) engine.seekTo(d * s.getProgress() / 1000L);
            }
        });
        // Weight 1 lets the seek bar take all the width the time text leaves.
        lineWrap.addView(seek, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        time = new TextView(activity);
        time.setTextColor(0xFFD8F6EE);
        time.setTextSize(15);
        time.setPadding(dp(12), 0, 0, 0);
        lineWrap.addView(time);
        bar.addView(lineWrap);

        row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_HORIZONTAL);
        row.setPadding(0, dp(8), 0, 0);

        // Row order matters: open() clicks children 3, 4 and 5 as Subtitles, Audio and Picture.
        row.addView(button("\u00AB  10 s", v -> jump(-10000)));
        play = button("\u275A\u275A  Pause", v -> {
            engine.toggle();
            // Refreshed a little later so the label shows the engine's new state.
            handler.postDelayed(this::refresh, 150);
        });
        row.addView(play);
        row.addView(button("10 s  \u00BB", v -> jump(10000)));
        row.addView(button("Subtitles", v -> {
            // The file's own subtitles first, then the ways to fetch more.
            List<String[]> items = new ArrayList<>();
            List<String[]> own = engine.subtitles();
            if (own != null) items.addAll(own);

            // Unknown site names are skipped; the "@" prefix keeps search entries apart from real
            // track values.
            for (String site : SubSearch.sites.split(",")) {
                String s = site.trim();
                if (s.equals("subdl")) items.add(new String[] {"@subdl", "Search online: SubDL"});
                else if (s.equals("podnapisi")) items.add(new String[] {"@podnapisi", "Search online: Podnapisi"});
                else if (s.equals("opensubtitles")) items.add(new String[] {"@opensubtitles", "Search online: OpenSubtitles"});
            }
            choose("Subtitles", items, engine.subtitle(), track -> {
                // Posted so the search opens its menu after the item's click handler has closed
                // the current one; run directly, its new menu would be closed at once.
                if (track.startsWith("@")) handler.post(() -> searchSubs(track.substring(1)));
                else engine.setSubtitle(track);
            });
        }));
        row.addView(button("Audio", v -> choose("Audio", engine.audio(), engine.audioTrack(), track -> engine.setAudio(track))));
        row.addView(button("Picture", v -> {
            java.util.ArrayList<String[]> opts = new java.util.ArrayList<>();
            opts.add(new String[] {"fit", "Fit (whole picture)"});
            opts.add(new String[] {"fill", "Fill the screen (zoom)"});
            opts.add(new String[] {"logo", "Zoom 12% (hides corner logos)"});
            opts.add(new String[] {"stretch", "Stretch"});
            // The decoder choice, for engines that have one; "@" marks it apart
            // from the picture modes.
            String decoder = engine.decoder();
            // An engine without a decoder gets only the four picture modes.
            if (!decoder.isEmpty()) {
                opts.add(new String[] {"@hw", ("hw".equals(decoder) ? "\u2713 " : "")
                        + "Smoother 4K (TV video chip)"});
                opts.add(new String[] {"@sw", ("sw".equals(decoder) ? "\u2713 " : "")
                        + "Processor (if the picture is black)"});
            }
            choose("Picture", opts, pictureMode, m -> {
                if (m.startsWith("@")) {
                    // The decoder is switched only when the choice differs from the current one.
                    if (!m.substring(1).equals(engine.decoder())) engine.setDecoder(m.substring(1));
                } else {
                    pictureMode = m;
                    engine.picture(m);
                }
            });
        }));
        bar.addView(row);

        // Full width, pinned to the bottom of the layer.
        layer.addView(bar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
        bar.setVisibility(View.GONE);
    }

    // ------------------------------------------------------------------
    // Track menus

    private interface Pick {
        void id(String value);
    }

    /**
     * Opens a menu of value-and-label options, marks and focuses the current value, and reports
     * the picked value to pick.
     */
    private void choose(String heading, List<String[]> options, String current, Pick pick) {
        // The menu takes the focus; remember where it was so it can go back.
        View already = activity.getCurrentFocus();
        // The opener is recorded only when no menu is open, so a chain such as Subtitles then
        // search results still returns focus to the first button.
        if (this.menu == null) {
            opener = (already != null && bar.findFocus() == already) ? already : play;
        }
        // Any menu already open is removed without moving the focus.
        closeMenu(false);
        this.menu = new LinearLayout(activity);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setPadding(dp(20), dp(16), dp(20), dp(16));
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(14));
        shape.setColor(0xF5000000 | (dark(theme) & 0x00FFFFFF));
        shape.setStroke(dp(2), lift(theme));
        menu.setBackground(shape);

        TextView head = new TextView(activity);
        head.setText(heading);
        head.setTextColor(Color.WHITE);
        head.setTextSize(18);
        head.setPadding(dp(6), 0, 0, dp(10));
        menu.addView(head);

        // Child order for an empty menu is heading (0), info line (1), Close (2); searchSubs()
        // rewrites child 1.
        if (options == null || options.isEmpty()) {
            TextView none = new TextView(activity);
            none.setText(heading.equals("Subtitles")
                    ? "This film has no subtitles of its own." : "Nothing to choose here.");
            none.setTextColor(0xFFD8F6EE);
            none.setTextSize(15);
            menu.addView(none);
        }

        Button first = null;
        if (options == null || options.isEmpty()) {
            // An empty menu still has to be something you can get out of.
            Button close = button("Close", v -> closeMenu());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, dp(10), 0, 0);
            close.setLayoutParams(lp);
            menu.addView(close);
            first = close;
        }
        // Focus goes to the current value if present, else the first option; with options a, b, c
        // and current b, b gets focus.
        if (options != null) for (String[] opt : options) {
            String value = opt[0];
            // Three spaces stand in for the check mark so labels line up.
            Button b = button((value.equals(current) ? "\u2713 " : "   ") + opt[1], v -> {
                pick.id(value);
                // Closing restores focus to the opener before the delayed refresh shows the
                // change.
                closeMenu();
                handler.postDelayed(this::refresh, 200);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, dp(4), 0, dp(4));
            b.setLayoutParams(lp);
            b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            menu.addView(b);
            if (first == null || value.equals(current)) first = b;
        }

        // The menu scrolls inside a 420 dp box; its tag holds the ScrollView so closeMenu()
        // removes the whole wrapper.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(menu);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                dp(420), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        layer.addView(scroll, flp);
        menu.setTag(scroll);

        // Without a focused item the remote could not reach the menu.
        if (first != null) first.requestFocus();
        // The bar does not hide itself while a menu is open.
        handler.removeCallbacks(autoHide);
    }

    /**
     * Searches one subtitle site and puts the results in a menu.
     */
    private void searchSubs(String site) {
        // Any name other than the first two is labelled Podnapisi.
        String label = site.equals("subdl") ? "SubDL"
                : site.equals("opensubtitles") ? "OpenSubtitles" : "Podnapisi";
        // An empty menu is opened first so its info line can show progress while the search runs.
        choose(label, new java.util.ArrayList<>(), "", id -> {
        });
        // The empty menu's info line, under the heading; its last child is the Close button.
        if (menu != null) {
            ((TextView) menu.getChildAt(1)).setText(
                    "Searching " + label + " for \u201c"
                            + SubSearch.clean(title)[0] + "\u201d\u2026");
        }
        // Kept to tell later whether this search's menu is still the one open.
        final LinearLayout searching = menu;
        // The search runs off the handler's thread; all menu changes are posted back.
        new Thread(() -> {
            List<String[]> found = null;
            String failure = null;
            try {
                // Each result is read as r[0] label and r[1] download address.
                found = SubSearch.search(activity, site, title);
            } catch (Exception e) {
                // The message may be null, in which case the default not-found text is shown.
                failure = e.getMessage();
            }
            final List<String[]> results = found;
            final String problem = failure;
            handler.post(() -> {
                // If the menu was closed or another opened while the search ran, the results are
                // dropped.
                if (menu != searching) return;
                // A failure or empty result replaces the searching menu with an empty one carrying
                // the reason.
                if (results == null || results.isEmpty()) {
                    closeMenu();
                    choose(label, new java.util.ArrayList<>(), "", id -> {
                    });
                    if (menu != null) {
                        ((TextView) menu.getChildAt(1)).setText(
                                problem != null ? problem
                                        : "No subtitles found in your language on " + label + ".");
                    }
                    return;
                }
                java.util.ArrayList<String[]> opts = new java.util.ArrayList<>();
                // Swapped into choose()'s order: the address becomes the value, the label is
                // shown.
                for (String[] r : results) opts.add(new String[] {r[1], r[0]});
                choose(label + " \u00B7 " + results.size() + " found", opts, "", url -> {
                    Toast.makeText(activity, "Downloading subtitles\u2026", Toast.LENGTH_SHORT).show();
                    // Downloading runs on its own thread; the engine is handed the file only back
                    // on the handler.
                    new Thread(() -> {
                        try {
                            java.io.File srt = SubSearch.download(activity, url);
                            handler.post(() -> {
                                engine.loadSubtitle(srt);
                                Toast.makeText(activity, "Subtitles loaded", Toast.LENGTH_SHORT).show();
                            });
                        } catch (Exception e) {
                            String m = e.getMessage();
                            handler.post(() -> Toast.makeText(activity,
                                    "Could not load: " + (m == null ? "error" : m), Toast.LENGTH_LONG).show());
                        }
                    }).start();
                });
            });
        }).start();
    }

    private void closeMenu() {
        closeMenu(true);
    }

    /** Where focus was when a menu opened, so closing it can give it back. */
    private View opener;

    /** @param restore - put focus back on the button the menu came from. */
    private void closeMenu(boolean restore) {
        if (menu != null) {
            View host = (View) menu.getTag();
            if (host != null && host.getParent() != null) {
                ((ViewGroup) host.getParent()).removeView(host);
            }
            menu = null;
        }
        // A hidden bar takes no focus and does not restart the auto-hide.
        if (!restore || !visible()) return;
        // Falls back to Play when the recorded control has left the window.
        View back = opener != null && opener.isAttachedToWindow() ? opener : play;
        back.requestFocus();
        poke();
    }

    /** True while a track menu is open. */
    boolean menuOpen() {
        return menu != null;
    }

    /** Shows the bar and opens the "subs", "audio" or "picture" menu. */
    void open(String which) {
        int index;
        if ("subs".equals(which)) index = 3;
        else if ("audio".equals(which)) index = 4;
        else if ("picture".equals(which)) index = 5;
        else index = -1;
        if (index >= 0 && row != null && row.getChildCount() > index) {
            show(false);
            row.getChildAt(index).performClick();
        }
    }

    // ------------------------------------------------------------------
    // Timeline

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The tick stops itself once the bar is hidden; show() restarts it.
            if (!visible()) return;
            refresh();
            handler.postDelayed(this, 500);
        }
    };

    /** Seeks to where a scrub got to. */
    private void commitScrub() {
        // Clearing scrubTo lets refresh() take over the display again.
        if (scrubTo >= 0) {
            engine.seekTo(scrubTo);
            scrubTo = -1;
            handler.postDelayed(this::refresh, 150);
        }
    }

    /**
     * Holding RIGHT walks the film instead of jumping it - 10 s, then 30 s, a
     * minute, then minutes. The seek happens once the remote stops firing, or
     * on OK.
     */
    private void scrub(int direction, int repeat) {
        long d = engine.duration();
        // Without a duration there is no scale to walk, so each press is a plain 10 s jump.
        if (d <= 0) {
            jump(direction * 10000L);
            return;
        }
        // The first press starts from where the film actually is; later presses build on the
        // target.
        if (scrubTo < 0) scrubTo = engine.position();

        long step = 10000L;
        // Repeats 0 to 3 step 10 s, 4 to 11 step 30 s, 12 to 23 step one minute, from 24 three
        // minutes.
        if (repeat >= 4) step = repeat < 12 ? 30000L : repeat < 24 ? 60000L : 180000L;

        // Kept between 0 and two seconds before the end: on a 3,600,000 ms film, 3,595,000 plus
        // 10,000 gives 3,598,000.
        scrubTo = Math.max(0, Math.min(d - 2000L, scrubTo + direction * step));
        seek.setProgress((int) (scrubTo * 1000L / d));
        time.setText("\u2192 " + clock(scrubTo) + " / " + clock(d) + "   (OK to jump)");
        // Each press pushes the commit back, so the seek happens 900 ms after the last press.
        handler.removeCallbacks(commit);
        handler.postDelayed(commit, 900);
        poke();
    }

    /** Skips from wherever the film actually is. */
    private void jump(long delta) {
        // Works from the engine's position, not from any scrub target, and keeps the same
        // two-second end margin.
        long target = engine.position() + delta;
        long d = engine.duration();
        if (target < 0) target = 0;
        if (d > 0 && target > d - 2000) target = d - 2000;
        engine.seekTo(target);
        // Also brings the bar up so the skip can be seen.
        show(false);
        handler.postDelayed(this::refresh, 120);
    }

    boolean visible() {
        return bar.getVisibility() == View.VISIBLE;
    }

    private final Runnable autoHide = () -> {
        // A menu being open is not the player being idle.
        if (menu == null && engine.playing()) hide();
    };

    private void poke() {
        // The earlier timer is dropped, so the bar hides six seconds after the latest activity.
        handler.removeCallbacks(autoHide);
        handler.postDelayed(autoHide, 6000);
    }

    /** @param focusPlay true to put focus on Play/Pause; false to park it on
     *  the scrub bar unless the bar already has focus. */
    void show(boolean focusPlay) {
        // The tick is posted only on the change to visible, so repeated calls do not start extra
        // tick loops.
        if (!visible()) {
            bar.setVisibility(View.VISIBLE);
            handler.post(tick);
        }
        if (focusPlay) {
            play.requestFocus();
        } else if (!bar.hasFocus()) {
            seek.requestFocus();
        }
        poke();
        refresh();
    }

    void hide() {
        // Stops both timers so nothing fires against a hidden bar.
        closeMenu(false);
        bar.setVisibility(View.GONE);
        handler.removeCallbacks(tick);
        handler.removeCallbacks(autoHide);
    }

    /** Skips ten seconds forward or back. */
    void quickJump(boolean forward) {
        jump(forward ? 10000L : -10000L);
    }

    /** Closes an open menu, or else hides the bar. */
    void back() {
        // BACK closes an open menu first, a second BACK hides the bar.
        if (menu != null) {
            closeMenu();
        } else {
            hide();
        }
    }

    /** Hides the bar and removes it from the layer. */
    void release() {
        // Stopping the timers first means nothing touches the bar after it leaves the layer; a
        // failed removal is ignored.
        hide();
        try {
            layer.removeView(bar);
        } catch (Exception ignored) {
        }
    }

    private static String clock(long ms) {
        // Negative times show as zero; 3,725,000 ms gives 1:02:05 and 65,000 ms gives 1:05.
        long s = Math.max(0, ms / 1000L);
        long h = s / 3600, m = (s % 3600) / 60, sec = s % 60;
        // Locale.UK keeps the digits ASCII whatever the device language.
        return h > 0 ? String.format(Locale.UK, "%d:%02d:%02d", h, m, sec)
                : String.format(Locale.UK, "%d:%02d", m, sec);
    }

    void refresh() {
        // The tick keeps calling here during a scrub, and this keeps it from stamping over the
        // preview.
        if (scrubTo >= 0) return; // the preview during a scrub is not to be stamped over
        long p = engine.position();
        long d = engine.duration();
        if (!dragging && d > 0) seek.setProgress((int) (1000L * p / d));
        // At 600,000 ms of a 5,400,000 ms film this reads "10:00 / 1:30:00 · 1:20:00 left"; with
        // no duration only the position shows.
        time.setText(d > 0 ? (clock(p) + " / " + clock(d) + "  \u00B7  " + clock(d - p) + " left") : clock(p));
        play.setText(engine.playing() ? "\u275A\u275A  Pause" : "\u25B6\uFE0E  Play");
    }

}
