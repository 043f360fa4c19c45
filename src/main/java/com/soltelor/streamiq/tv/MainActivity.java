/*
 * Builds every screen of the TV app in code on one scrolling page and, at start, wires the shared
 * parts together. onCreate makes the playlists, guide, VOD and player objects, hands callbacks to
 * Recorder, SteadyRelay and NativePlayback through their static fields, and starts a thread that
 * refreshes channels and the guide. Every screen method begins with screen(), which bumps gen and
 * clears the page; later() runs slow work on its own thread and posts the answer only while gen is
 * unchanged, so an old answer never lands on a newer screen. Keys go to the player first, and Back
 * returns to the menu.
 */
package com.soltelor.streamiq.tv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The start: creates the app's parts, joins them and lets a person reach each job from a menu.
 * Screens are built in code, one at a time, in the page under the player's layer.
 */
public final class MainActivity extends Activity {
    /**
     * The channel list adds PAGE * 3 = 60 buttons per batch, while film and series titles are
     * asked for PAGE = 20 at a time.
     */
    private static final int PAGE = 20;              // titles and channels per page

    private Handler handler;
    private FrameLayout root;
    private ScrollView scroll;
    private LinearLayout page;
    private LocalPlaylists lists;
    private LocalGuide guide;
    private LocalVod vod;
    private NativePlayback player;
    /** Bumped by every new screen, so an answer that arrives for an old one is dropped. */
    private int gen;
    /**
     * onMenu lets Back leave the app from the menu only; pairing is true while a phone code is
     * open, so leaving the screen stops it.
     */
    private boolean onMenu, pairing;
    /**
     * Set by channels() to the full list, which zap() steps through.
     */
    private List<JSONObject> zap = new ArrayList<>();   // the channel list the player zaps through
    /**
     * Set by watch(); zap() and recordNow() both start from it.
     */
    private JSONObject watching;                        // the channel playing
    /**
     * Toggled by the player's Stay control and passed to every new live open.
     */
    private boolean pinned;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Installed before anything else, so failures in the rest of start-up are caught and
        // logged.
        CrashCatcher.install(getApplicationContext());
        MaqLog.init(getApplicationContext());
        // The poster cache directory must exist and be set before LocalVod is used.
        File posters = new File(getCacheDir(), "vod");
        posters.mkdirs();
        LocalVod.cacheDir = posters;
        handler = new Handler(Looper.getMainLooper());
        lists = new LocalPlaylists(this);
        guide = new LocalGuide(getApplicationContext());
        vod = new LocalVod(lists);

        root = new FrameLayout(this);
        // The panel colour made fully opaque.
        root.setBackgroundColor(0xFF000000 | FilmControls.panel);
        scroll = new ScrollView(this);
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(40), dp(24), dp(40), dp(24));
        scroll.addView(page);
        root.addView(scroll);
        setContentView(root);
        // The player is given root after the scroll view, so its layer is root's last child, which
        // dispatchKeyEvent relies on.
        player = new NativePlayback(this, handler, root, listener);

        SharedPreferences s = settings();
        // Saved choices replace the defaults; the film engine starts as "exo" when nothing is
        // saved.
        NativePlayback.filmEngine = s.getString("engine", "exo");
        SubSearch.sites = s.getString("sites", SubSearch.sites);
        SubSearch.languages = s.getString("languages", SubSearch.languages);

        Recorder.lists = lists;
        Recorder.say = text -> handler.post(() -> toast(text));
        // The provider allows one line at a time: the player lets go before a recording starts.
        Recorder.beforeStart = () -> {
            if (Looper.myLooper() == Looper.getMainLooper()) player.release(true);
            else handler.post(() -> player.release(true));
        };
        // The relay finds other lines for a channel through lines() and resolves portal channels
        // through stalkerAddress().
        SteadyRelay.resolver = (url, name) -> lists.lines(url, name);
        SteadyRelay.stalkerResolver = lists::stalkerAddress;
        NativePlayback.onRecord = this::recordNow;
        NativePlayback.noPicture = this::toVlcApp;
        Recorder.arm(this);
        // Off the main thread because refresh and guide loading go to the network; the guide is
        // reloaded when it is more than 12 hours old, and an "updated" of 0 means never loaded.
        new Thread(() -> {
            guide.warm();
            if (!lists.all().isEmpty()) lists.refresh();
            long updated = json(guide.status()).optLong("updated");
            if (!lists.all().isEmpty() && System.currentTimeMillis() - updated > 12 * 3600_000L) loadGuide();
        }, "maq-start").start();
        // The menu shows at once, while the start thread works.
        menu();
    }

    @Override
    protected void onDestroy() {
        player.release(false);
        // Stopped on PhoneAdd's executor, off the main thread.
        if (pairing) PhoneAdd.EXEC.execute(PhoneAdd::stop);
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        int code = e.getKeyCode();
        // Menu brings up the live player's controls (Record, Stay, Back to channels) with the
        // focus on them; keys then work the controls until they hide. Back still leaves.
        if (code == KeyEvent.KEYCODE_MENU && player.isLive() && player.isFull()) {
            if (e.getAction() == KeyEvent.ACTION_UP) {
                player.reveal();
                // The last child of root is the player's layer; the first Button in it gets the
                // focus.
                for (View v : root.getChildAt(root.getChildCount() - 1).getFocusables(View.FOCUS_DOWN))
                    if (v instanceof Button) { v.requestFocus(); break; }
            }
            // Both the down and the up event are used, so Menu never reaches the system while the
            // live player is full screen.
            return true;
        }
        View focus = getCurrentFocus();
        // A live player with focus on a Button outside the page means its controls are in use, so
        // keys other than Back bypass the player and reach the button.
        boolean controls = player.isLive() && focus instanceof Button && code != KeyEvent.KEYCODE_BACK && !onPage(focus);
        // Otherwise the player gets the key first and may use it.
        if (!controls && player.key(code, e)) return true;
        if (code == KeyEvent.KEYCODE_BACK && !onMenu) {
            // Acts on key up, while the down event is also used, so the system does not act on
            // Back either.
            if (e.getAction() == KeyEvent.ACTION_UP) menu();
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    private boolean onPage(View v) {
        // Walks up the parents until page or the top is reached.
        for (ViewParent p = v.getParent(); p != null; p = p.getParent()) if (p == page) return true;
        return false;
    }

    private final NativePlayback.Listener listener = new NativePlayback.Listener() {
        public void stay() { pinned = !pinned; player.pin(pinned); }

        public void state(String s) {
            // "zap:<step>", such as "zap:-1" for the previous channel.
            if (s.startsWith("zap:")) zap(Integer.parseInt(s.substring(4)));
            // "pos|key|position|duration": where a film was left, so it starts there next time.
            else if (s.startsWith("pos|")) {
                String[] p = s.split("\\|");
                // The position is saved under the film's key in the "resume" preferences, from
                // which play() reads it.
                getSharedPreferences("resume", MODE_PRIVATE).edit().putLong(p[1], Long.parseLong(p[2])).apply();
            }
        }

        public void stall(String reason) {}

        // After the player closes, the focus returns to the page for the D-pad.
        public void closed() { focusFirst(); }
    };

    // ------------------------------------------------------------------ views

    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    private SharedPreferences settings() { return getSharedPreferences("settings", MODE_PRIVATE); }

    /**
     * A parse failure gives an empty object, so callers read defaults through opt calls.
     */
    private static JSONObject json(String s) {
        try { return new JSONObject(s); } catch (Exception e) { return new JSONObject(); }
    }

    /**
     * Same as json() for arrays.
     */
    private static JSONArray array(String s) {
        try { return new JSONArray(s); } catch (Exception e) { return new JSONArray(); }
    }

    private void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }

    private GradientDrawable shape(int fill, int stroke) {
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(dp(12));
        g.setColor(fill);
        g.setStroke(dp(2), stroke);
        return g;
    }

    /** A button in the controls' colours: the accent shows where the D-pad focus is. */
    private Button button(String label, View.OnClickListener action) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(17);
        StateListDrawable face = new StateListDrawable();
        // A StateListDrawable takes the first state that matches, so the focused face must come
        // before the empty, default one.
        face.addState(new int[]{android.R.attr.state_focused}, shape(FilmControls.accent, Color.WHITE));
        face.addState(new int[0], shape(FilmControls.theme, 0x55FFFFFF));
        b.setBackground(face);
        // Text turns to the accent's text colour when focused and white otherwise, in the same
        // order as the faces.
        b.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_focused}, {}},
                new int[]{FilmControls.onAccent, Color.WHITE}));
        b.setPadding(dp(18), dp(8), dp(18), dp(8));
        b.setOnClickListener(action);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(4), dp(4), dp(4), dp(4));
        b.setLayoutParams(lp);
        return b;
    }

    private TextView text(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextColor(0xFFD8F6EE);
        t.setTextSize(16);
        t.setPadding(dp(4), dp(6), dp(4), dp(6));
        return t;
    }

    private EditText field(String hint, String value) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setText(value);
        e.setSingleLine(true);
        e.setTextColor(Color.WHITE);
        e.setHintTextColor(0x99D8F6EE);
        // The field adds itself to page at once, so the order of field() calls sets where it
        // appears.
        page.addView(e, new LinearLayout.LayoutParams(dp(640), LinearLayout.LayoutParams.WRAP_CONTENT));
        return e;
    }

    private LinearLayout row(View... views) {
        LinearLayout r = new LinearLayout(this);
        r.setGravity(Gravity.CENTER_VERTICAL);
        for (View v : views) r.addView(v);
        return r;
    }

    /** A new, empty screen with its title; leaving the pairing screen closes its window. */
    private LinearLayout screen(String title) {
        // Any later() answer or poll begun for the old screen now sees a different gen and is
        // dropped.
        gen++;
        onMenu = false;
        // Leaving the pairing screen closes its window off the main thread.
        if (pairing) { pairing = false; PhoneAdd.EXEC.execute(PhoneAdd::stop); }
        page.removeAllViews();
        TextView head = text(title);
        head.setTextSize(26);
        head.setTextColor(Color.WHITE);
        page.addView(head);
        // Every new screen starts scrolled to the top.
        scroll.scrollTo(0, 0);
        return page;
    }

    private void focusFirst() {
        // The first focusable view in page order takes the focus, so the D-pad has somewhere to
        // start.
        ArrayList<View> all = page.getFocusables(View.FOCUS_DOWN);
        if (!all.isEmpty()) all.get(0).requestFocus();
    }

    /** Work off the main thread, its answer shown on it unless the screen changed meanwhile. */
    private <T> void later(Callable<T> work, Consumer<T> show) {
        // The screen's gen at the time of asking, compared when the answer arrives.
        int at = gen;
        new Thread(() -> {
            T answer = null;
            String failure = null;
            // A failure becomes friendlyError text and is shown as a toast instead of calling
            // show; a null answer still reaches show.
            try { answer = work.call(); } catch (Exception e) { failure = LocalPlaylists.friendlyError(e); }
            T a = answer;
            String f = failure;
            handler.post(() -> {
                // The screen changed meanwhile, so the answer is dropped.
                if (at != gen) return;
                if (f != null) toast(f); else show.accept(a);
            });
        }, "maq-screen").start();
    }

    /** The playlists a refresh could not read, a line each. */
    private static String errors(JSONObject refresh) {
        StringBuilder b = new StringBuilder();
        JSONArray all = refresh.optJSONArray("errors");
        for (int i = 0; all != null && i < all.length(); i++)
            b.append('\n').append(all.optJSONObject(i).optString("name")).append(": ").append(all.optJSONObject(i).optString("error"));
        return b.toString();
    }

    private static String clock(long ms) {
        // Hours and minutes in the device's time zone.
        return new SimpleDateFormat("HH:mm", Locale.UK).format(new Date(ms));
    }

    private static long utc(String s) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Only the yyyy-MM-ddTHH:mm:ssZ form in UTC parses; anything else gives 0, which the
            // callers treat as a time already past.
            return f.parse(s).getTime();
        } catch (Exception e) { return 0; }
    }

    // ------------------------------------------------------------------ menu

    private void menu() {
        LinearLayout p = screen("StreamIQ TV");
        // Set after screen(), which clears it.
        onMenu = true;
        p.addView(button("Channels", v -> channels()));
        p.addView(button("Films", v -> films("movie")));
        p.addView(button("Series", v -> films("series")));
        p.addView(button("Search", v -> search()));
        p.addView(button("Recordings", v -> recordings()));
        p.addView(button("TV guide", v -> guideScreen()));
        p.addView(button("Sports", v -> sports()));
        p.addView(button("Add from phone", v -> phone()));
        p.addView(button("Settings", v -> settingsScreen()));
        focusFirst();
    }

    // ------------------------------------------------------------------ channels

    private void channels() {
        LinearLayout p = screen("Channels");
        List<JSONObject> all = lists.channels();
        if (all.isEmpty()) {
            // With no playlists there is nothing to fetch.
            if (lists.all().isEmpty()) { p.addView(text("No playlist yet: add one with Add from phone.")); return; }
            p.addView(text("Loading channels…"));
            // Fetches first, then builds the screen again when channels came; otherwise the
            // refresh errors are listed.
            later(lists::refresh, r -> {
                if (!lists.channels().isEmpty()) channels();
                else p.addView(text("No channels came." + errors(json(r))));
            });
            return;
        }
        // The whole list, not just the shown batch, so zapping reaches every channel.
        zap = all;
        channelPage(p, all, 0);
        focusFirst();
    }

    private void channelPage(LinearLayout p, List<JSONObject> all, int from) {
        // Up to 60 channels per batch, from index from.
        for (int i = from; i < Math.min(all.size(), from + PAGE * 3); i++) {
            JSONObject c = all.get(i);
            // Looked up for each button on the main thread as the batch is built.
            JSONObject nowNext = guide.nowNext(c.optString("key"));
            JSONObject now = nowNext == null ? null : nowNext.optJSONObject("now");
            p.addView(button(c.optString("name") + "  ·  " + c.optString("playlist")
                    + (now == null ? "" : "\nNow: " + now.optString("title")), v -> channel(c)));
        }
        if (all.size() > from + PAGE * 3) {
            Button more = button("More channels", null);
            // More removes itself and appends the next 60 below, so focus stays where it was.
            more.setOnClickListener(v -> { p.removeView(more); channelPage(p, all, from + PAGE * 3); });
            p.addView(more);
        }
    }

    private void channel(JSONObject c) {
        LinearLayout p = screen(c.optString("name"));
        p.addView(text(c.optString("playlist") + "  ·  " + c.optString("group")));
        JSONObject nowNext = guide.nowNext(c.optString("key"));
        if (nowNext != null) for (String when : new String[]{"now", "next"}) {
            JSONObject it = nowNext.optJSONObject(when);
            // Start times come from start_utc and show in local time.
            if (it != null) p.addView(text(("now".equals(when) ? "Now: " : "Next: ") + clock(utc(it.optString("start_utc")))
                    + "  " + it.optString("title")));
        }
        TextView out = text("");
        p.addView(row(button("Watch", v -> watch(c)), button("Line test", v -> lineTest(c, out)),
                button("Quality test", v -> quality(c, out)), button("Schedule", v -> schedule(c))));
        p.addView(out);
        focusFirst();
    }

    /** The channel's address, through the portal for a Stalker channel: off the main thread. */
    private String resolve(JSONObject c) throws Exception {
        String url = c.optString("url");
        if (!url.startsWith("stalker:")) return url;
        String got = lists.stalkerAddress(url);
        if (got == null) throw new Exception("The portal gave no address for this channel");
        return got;
    }

    private void watch(JSONObject c) {
        watching = c;
        // The player's static hints are set before the address is resolved and opened.
        NativePlayback.playHint = c.optString("group") + " " + c.optString("name");
        SteadyRelay.channelName = c.optString("name");
        // Opens live and full screen once the address is known, unless the screen changed first.
        later(() -> resolve(c), address -> {
            player.open(address, pinned, NativePlayback.LIVE);
            player.setFull(true);
        });
    }

    private void zap(int step) {
        int at = -1;
        // Finds the channel playing in the zap list by key; when it is not there, nothing happens.
        for (int i = 0; watching != null && i < zap.size(); i++)
            if (zap.get(i).optString("key").equals(watching.optString("key"))) at = i;
        if (at < 0) return;
        // Wraps around both ends: with 10 channels, at 0 and step -1, ((-1 % 10) + 10) % 10 = 9.
        watch(zap.get(((at + step) % zap.size() + zap.size()) % zap.size()));
    }

    private void lineTest(JSONObject c, TextView out) {
        out.setText("Testing the lines…");
        // Reports may come from another thread, so each is posted to the main thread and replaces
        // the whole text.
        later(() -> resolve(c), address -> LineTest.run(address, c.optString("name"), report -> handler.post(() -> {
            JSONObject r = json(report);
            StringBuilder b = new StringBuilder(r.optBoolean("busy")
                    ? "Testing " + r.optInt("at") + " of " + r.optInt("of") + ": " + r.optString("label") + "…\n" : "");
            JSONArray rows = r.optJSONArray("rows");
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject l = rows.optJSONObject(i);
                b.append(l.optString("label")).append(": ").append(l.optBoolean("ok")
                        ? "starts in " + l.optLong("start_ms") + " ms · " + l.optDouble("mbps") + " Mbps · "
                        + l.optInt("gaps") + " gaps" : l.optString("why")).append('\n');
            }
            if (r.has("error")) b.append("The test stopped: ").append(r.optString("error"));
            out.setText(b.toString().trim());
        })));
    }

    private void quality(JSONObject c, TextView out) {
        out.setText("Testing the quality…");
        // The address is resolved and probed on the same background thread.
        later(() -> LocalProbe.probe(resolve(c)), r -> {
            JSONObject q = json(r);
            out.setText(q.has("error") ? "Quality test: " + q.optString("error")
                    : "Score " + q.optInt("score") + " · " + q.optString("label") + " · starts in "
                    + q.optLong("first_ms") + " ms · " + q.optInt("stalls") + " stalls");
        });
    }

    private void recordNow() {
        JSONObject c = watching;
        if (c == null) return;
        // One hour from now unless the guide knows the programme on now.
        long now = System.currentTimeMillis(), end = now + 3600_000L;
        String title = c.optString("name");
        JSONObject nowNext = guide.nowNext(c.optString("key"));
        JSONObject on = nowNext == null ? null : nowNext.optJSONObject("now");
        // To the end of the programme on now, else an hour.
        if (on != null && utc(on.optString("end_utc")) > now) { end = utc(on.optString("end_utc")); title = on.optString("title"); }
        String id = Recorder.add(this, c.optString("key"), title, c.optString("name"), now, end);
        // Recorder.add returns an empty id when the recording was not set.
        toast(id.isEmpty() ? "Could not start the recording" : "Recording " + title);
    }

    /** Hands the address to the VLC app; false when it is not installed. */
    private Boolean toVlcApp(String address) {
        try {
            // ActivityNotFoundException means no app handles the intent, here when the VLC app is
            // not installed.
            startActivity(new Intent(Intent.ACTION_VIEW).setPackage("org.videolan.vlc")
                    .setDataAndType(Uri.parse(address), "video/*"));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    // ------------------------------------------------------------------ films and series

    private void films(String kind) {
        LinearLayout p = screen("movie".equals(kind) ? "Films" : "Series");
        p.addView(text("Loading…"));
        later(() -> vod.categories(kind), r -> {
            // Index 0 is the title, so this removes the "Loading…" line.
            p.removeViewAt(1);
            JSONArray all = array(r);
            if (all.length() == 0) p.addView(text("No Xtream playlist yet: add one with Add from phone."));
            for (int i = 0; i < all.length(); i++) {
                JSONObject pl = all.optJSONObject(i);
                p.addView(text(pl.optString("name") + (pl.has("error") ? ": " + pl.optString("error") : "")));
                JSONArray cats = pl.optJSONArray("categories");
                for (int j = 0; cats != null && j < cats.length(); j++) {
                    JSONObject c = cats.optJSONObject(j);
                    // Opens with no sort chosen.
                    p.addView(button(c.optString("name"), v -> category(pl.optString("id"), kind, c.optString("id"),
                            c.optString("name"), "")));
                }
            }
            focusFirst();
        });
    }

    private void category(String host, String kind, String id, String name, String sort) {
        LinearLayout p = screen(name);
        String[][] sorts = {{"year", "Year"}, {"rating", "Rating"}, {"az", "A–Z"}, {"added", "Added"}};
        LinearLayout bar = row();
        for (String[] s : sorts)
            bar.addView(button((s[0].equals(sort) ? "✓ " : "") + s[1], v -> category(host, kind, id, name, s[0])));
        p.addView(bar);
        titles(p, host, kind, id, sort, 0);
    }

    private void titles(LinearLayout p, String host, String kind, String category, String sort, int offset) {
        // Asks for PAGE titles from offset; More asks again from offset + PAGE, so pages start at
        // 0, 20, 40.
        later(() -> vod.items(host, kind, category, offset, PAGE, sort), r -> {
            JSONObject o = json(r);
            if (o.has("error")) p.addView(text(o.optString("error")));
            JSONArray items = o.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                p.addView(button(label(it), v -> title(host, kind, it)));
            }
            if (o.optBoolean("more")) {
                Button more = button("More", null);
                more.setOnClickListener(v -> { p.removeView(more); titles(p, host, kind, category, sort, offset + PAGE); });
                p.addView(more);
            }
            // The focus moves only for the first page, so More leaves it where the user is.
            if (offset == 0) focusFirst();
        });
    }

    private static String label(JSONObject it) {
        // "Title (year)  ★ rating", with year and rating only when present.
        return it.optString("title") + (it.has("year") ? " (" + it.optString("year") + ")" : "")
                + (it.has("rating") ? "  ★ " + it.optString("rating") : "");
    }

    private void title(String host, String kind, JSONObject it) {
        String name = it.optString("title");
        LinearLayout p = screen(name);
        ImageView poster = new ImageView(this);
        p.addView(poster, new LinearLayout.LayoutParams(dp(180), dp(270)));
        // The poster loads on its own; null bytes or data that cannot be decoded leave it empty.
        later(() -> LocalVod.image(it.optString("poster")), bytes -> {
            Bitmap b = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (b != null) poster.setImageBitmap(b);
        });
        p.addView(text(label(it) + (it.has("playlist") ? "  ·  " + it.optString("playlist") : "")));
        // A film has only Play; a series loads its seasons next.
        if ("movie".equals(kind)) {
            p.addView(button("Play", v -> play(host, "movie", it.optString("id"), it.optString("ext"), name)));
            focusFirst();
            return;
        }
        later(() -> vod.series(host, it.optString("id")), r -> {
            JSONObject s = json(r);
            p.addView(text(s.has("error") ? s.optString("error") : s.optString("plot")));
            JSONArray seasons = s.optJSONArray("seasons");
            for (int i = 0; seasons != null && i < seasons.length(); i++) {
                JSONObject season = seasons.optJSONObject(i);
                p.addView(text("Season " + season.optString("season")));
                JSONArray eps = season.optJSONArray("episodes");
                for (int j = 0; eps != null && j < eps.length(); j++) {
                    JSONObject e = eps.optJSONObject(j);
                    // The name the player shows, such as "Show · Episode 3 (season 2)".
                    String ep = name + " · Episode " + e.optString("number") + " (season " + season.optString("season") + ")";
                    p.addView(button("Episode " + e.optString("number") + "  " + e.optString("title"),
                            v -> play(host, "series", e.optString("id"), e.optString("ext"), ep)));
                }
            }
            focusFirst();
        });
    }

    private void play(String host, String kind, String id, String ext, String name) {
        String address = vod.address(host, kind, id, ext);
        // VOD gave no address for this title.
        if (address == null) { toast("This title cannot be played"); return; }
        NativePlayback.filmTitle = name;
        NativePlayback.resumeKey = host + ":" + kind + ":" + id;
        // Read from the "resume" preferences that the listener's pos messages write; 0 when
        // nothing is saved.
        NativePlayback.resumeAt = getSharedPreferences("resume", MODE_PRIVATE).getLong(NativePlayback.resumeKey, 0);
        player.open(address, false, "movie".equals(kind) ? NativePlayback.FILM : NativePlayback.EPISODE);
        player.setFull(true);
    }

    private void search() {
        LinearLayout p = screen("Search");
        // The field is added first, so it sits above the two buttons and the results.
        EditText words = field("Title", "");
        LinearLayout results = new LinearLayout(this);
        results.setOrientation(LinearLayout.VERTICAL);
        for (String kind : new String[]{"movie", "series"}) {
            p.addView(button("movie".equals(kind) ? "Find films" : "Find series", v -> {
                results.removeAllViews();
                results.addView(text("Searching…"));
                // The words are read when the button is pressed, and the old results are cleared
                // first.
                later(() -> vod.find(kind, words.getText().toString(), ""), r -> {
                    results.removeAllViews();
                    JSONObject o = json(r);
                    JSONArray items = o.optJSONArray("items");
                    if (o.has("error")) results.addView(text(o.optString("error")));
                    else if (items == null || items.length() == 0) results.addView(text("Nothing found."));
                    for (int i = 0; items != null && i < items.length(); i++) {
                        JSONObject it = items.optJSONObject(i);
                        results.addView(button(label(it) + "  ·  " + it.optString("playlist")
                                + (it.has("category") ? " · " + it.optString("category") : ""),
                                x -> title(it.optString("pid"), kind, it)));
                    }
                });
            }));
        }
        p.addView(results);
        words.requestFocus();
    }

    // ------------------------------------------------------------------ guide, sports, recordings

    private void loadGuide() {
        // Called off the main thread; with no channels it fetches them first, so the guide has
        // channel keys to match.
        if (lists.channels().isEmpty()) lists.refresh();
        guide.load(lists.guideChannels(), lists.guideUrls());
    }

    private void guideScreen() {
        LinearLayout p = screen("TV guide");
        JSONObject st = json(guide.status());
        String[][] modes = {{"maq", "Provider's guide"}, {"own", "My guides"}, {"both_own", "Both, mine first"},
                {"both_maq", "Both, provider's first"}, {"off", "Off"}};
        StringBuilder words = new StringBuilder();
        // Names the current mode by looking up its key.
        for (String[] m : modes) if (m[0].equals(st.optString("mode"))) words.append(m[1]);
        words.append(" · ").append(st.optString("status").isEmpty() ? "not loaded yet" : st.optString("status"))
                .append(" · ").append(st.optInt("channels")).append(" channels, ")
                .append(st.optInt("programmes")).append(" programmes");
        JSONArray missing = st.optJSONArray("missing");
        for (int i = 0; missing != null && i < missing.length(); i++)
            words.append(i == 0 ? "\nNo programmes for: " : ", ").append(missing.optString(i));
        if (!st.optString("error").isEmpty()) words.append("\n").append(st.optString("error"));
        p.addView(text(words.toString()));
        TextView answer = text("");
        LinearLayout bar = row();
        for (String[] m : modes) bar.addView(button((m[0].equals(st.optString("mode")) ? "✓ " : "") + m[1], v -> {
            // A mode change rebuilds the screen so the tick moves; an error is shown instead.
            String r = guide.set(m[0], "");
            if (json(r).has("error")) answer.setText(json(r).optString("error")); else guideScreen();
        }));
        p.addView(bar);
        EditText name = field("Guide name", "");
        EditText address = field("Guide (XMLTV) address", "");
        p.addView(row(button("Add", v -> {
            String r = guide.addGuide(name.getText().toString(), address.getText().toString());
            if (json(r).has("error")) answer.setText(json(r).optString("error")); else guideScreen();
        }), button("Load now", v -> {
            answer.setText("Loading the guide…");
            // Loads on a background thread, then builds the screen again with the new status.
            later(() -> { loadGuide(); return ""; }, r -> guideScreen());
        })));
        p.addView(answer);
        JSONArray guides = guide.guides();
        for (int i = 0; i < guides.length(); i++) {
            JSONObject g = guides.optJSONObject(i);
            p.addView(row(text(g.optString("name")), button("Edit", v -> {
                // Edit takes the name and address typed in the fields above, not the guide's
                // current ones.
                String r = guide.editGuide(g.optString("id"), name.getText().toString(), address.getText().toString());
                if (json(r).has("error")) answer.setText(json(r).optString("error")); else guideScreen();
            }), button("Remove", v -> { guide.removeGuide(g.optString("id")); guideScreen(); })));
        }
        focusFirst();
    }

    private void schedule(JSONObject c) {
        LinearLayout p = screen("Schedule · " + c.optString("name"));
        JSONArray rows = array(guide.schedule(c.optString("key"), 24));
        if (rows.length() == 0) p.addView(text("The guide has nothing for this channel: load one in TV guide."));
        for (int i = 0; i < rows.length(); i++) {
            JSONArray r = rows.optJSONArray(i);
            long start = r.optLong(0), end = r.optLong(1);
            String title = r.optString(2);
            TextView line = text(clock(start) + "–" + clock(end) + "  " + title);
            // A programme that has ended is listed without a Record button.
            if (end <= System.currentTimeMillis()) { p.addView(line); continue; }
            p.addView(row(line, button("Record", v -> toast(Recorder.add(this, c.optString("key"), title,
                    c.optString("name"), start, end).isEmpty() ? "Could not set the recording" : "Recording set: " + title))));
        }
        focusFirst();
    }

    private void sports() {
        LinearLayout p = screen("Sports");
        long now = System.currentTimeMillis();
        // Sports found in the guide are kept in LocalGuide's static fields for 10 minutes.
        if (now - LocalGuide.sportsAt > 10 * 60_000L) {
            p.addView(text("Looking for sports in the guide…"));
            later(() -> {
                try { LocalGuide.sportsJson = guide.sportEvents(lists.guideChannels()); }
                finally { LocalGuide.sportsAt = now; }
                return "";
            }, r -> sports());
            return;
        }
        JSONArray events = array(LocalGuide.sportsJson);
        if (events.length() == 0) p.addView(text("No sports in the next 24 hours in your guide."));
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.optJSONObject(i);
            JSONArray keys = e.optJSONArray("listed_keys");
            p.addView(button(clock(utc(e.optString("start_utc"))) + "  " + e.optString("title") + "  ·  "
                    + e.optInt("channels") + (e.optInt("channels") == 1 ? " channel" : " channels"), v -> {
                for (JSONObject c : lists.channels())
                    for (int k = 0; keys != null && k < keys.length(); k++)
                        if (keys.optString(k).equals("=" + LocalPlaylists.channelKey(c.optString("name")))) { channel(c); return; }
                toast("None of your channels shows this");
            }));
        }
        focusFirst();
    }

    private void recordings() {
        LinearLayout p = screen("Recordings");
        JSONObject all = json(Recorder.list(this));
        JSONArray jobs = all.optJSONArray("jobs");
        // Free space in whole MiB.
        if (all.has("free")) p.addView(text(all.optLong("free") / (1024 * 1024) + " MB free"));
        if (jobs == null || jobs.length() == 0) p.addView(text("Nothing recorded yet."));
        for (int i = 0; jobs != null && i < jobs.length(); i++) {
            JSONObject j = jobs.optJSONObject(i);
            String id = j.optString("id");
            p.addView(text(j.optString("title") + "  ·  " + j.optString("channel") + "  ·  " + j.optString("status")
                    + "  ·  " + j.optLong("bytes") / (1024 * 1024) + " MB"
                    + (j.optString("error").isEmpty() ? "" : "\n" + j.optString("error"))));
            p.addView(row(button("Play", v -> {
                String address = Recorder.playAddress(this, id);
                if (address == null) { toast("Nothing recorded in this one yet"); return; }
                // Plays the recording through the same player, neither live nor film.
                player.open(address, false, NativePlayback.OTHER);
                player.setFull(true);
            }), button("Stop", v -> { Recorder.stop(this, id); recordings(); }),
                    button("Delete", v -> { Recorder.delete(this, id); recordings(); })));
        }
        focusFirst();
    }

    // ------------------------------------------------------------------ phone, settings

    private void phone() {
        LinearLayout p = screen("Add from phone");
        TextView info = text("Opening a code…");
        ImageView qr = new ImageView(this);
        LinearLayout found = new LinearLayout(this);
        found.setOrientation(LinearLayout.VERTICAL);
        p.addView(info);
        p.addView(qr, new LinearLayout.LayoutParams(dp(240), dp(240)));
        p.addView(found);
        // Set before the code arrives, so leaving at once still stops the pairing.
        pairing = true;
        int at = gen;
        PhoneAdd.EXEC.execute(() -> {
            String r = PhoneAdd.start(Build.MODEL);
            // Shown only if the pairing screen is still the one up.
            handler.post(() -> { if (at == gen) code(json(r), info, qr, found, at); });
        });
    }

    private void code(JSONObject o, TextView info, ImageView qr, LinearLayout found, int at) {
        if (o.has("error")) {
            info.setText(o.optString("error"));
            found.addView(button("Try again", v -> phone()));
            focusFirst();
            return;
        }
        JSONArray rows = o.optJSONArray("qr");
        int n = rows.length();
        // The QR rows are strings of characters; each '1' is a black pixel, with a 4-pixel white
        // border on every side.
        Bitmap b = Bitmap.createBitmap(n + 8, n + 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++) if (rows.optString(y).charAt(x) == '1') b.setPixel(x + 4, y + 4, Color.BLACK);
        // Scaled six times without filtering so the edges stay sharp: 25 rows make 33 × 33 pixels,
        // then 198 × 198.
        qr.setImageBitmap(Bitmap.createScaledBitmap(b, (n + 8) * 6, (n + 8) * 6, false));
        // The code lasts ttl seconds from now on the monotonic clock.
        long until = SystemClock.elapsedRealtime() + o.optLong("ttl") * 1000L;
        String code = o.optString("code");
        Runnable poll = new Runnable() {
            public void run() {
                if (at != gen) return;
                // Whole seconds left, shown as minutes and seconds: 125 gives "2:05".
                long left = Math.max(0, (until - SystemClock.elapsedRealtime()) / 1000);
                info.setText("On your phone, open tvlink.example/add and enter  " + code
                        + "  or scan the code.  " + left / 60 + ":" + String.format(Locale.UK, "%02d", left % 60) + " left");
                // Kept so the poll can post itself again.
                Runnable self = this;
                PhoneAdd.EXEC.execute(() -> {
                    JSONObject r = json(PhoneAdd.poll());
                    handler.post(() -> {
                        if (at != gen) return;
                        if (r.optBoolean("expired")) {
                            pairing = false;
                            qr.setImageBitmap(null);
                            info.setText("This code has expired.");
                            found.addView(button("New code", v -> phone()));
                            focusFirst();
                            return;
                        }
                        JSONArray items = r.optJSONArray("items");
                        // Nothing yet, so polling resumes in 3 seconds; once items arrive or the
                        // code expires, polling stops.
                        if (items == null || items.length() == 0) { handler.postDelayed(self, 3000); return; }
                        for (int i = 0; i < items.length(); i++) arrived(items.optJSONObject(i), info, found);
                        focusFirst();
                    });
                });
            }
        };
        poll.run();
    }

    /** A source from the phone, shown with Add; the first one added closes the window. */
    private void arrived(JSONObject source, TextView info, LinearLayout found) {
        found.addView(text(source.optString("name") + "  (" + source.optString("type") + ")"));
        found.addView(button("Add", v -> {
            JSONObject r = json(lists.add(source));
            if (r.has("error")) { info.setText(r.optString("error")); return; }
            // The first add ends the pairing and acknowledges it; later adds skip this.
            if (pairing) { pairing = false; PhoneAdd.EXEC.execute(PhoneAdd::ack); }
            ((Button) v).setText("Added");
            v.setEnabled(false);
            info.setText("Added " + source.optString("name") + ". Reading its channels…");
            later(lists::refresh, x -> {
                JSONObject o = json(x);
                info.setText("Added " + source.optString("name") + ": " + o.optInt("channels") + " channels in all"
                        + errors(o));
                // The tag keeps a second Add from placing a second Channels button.
                if (found.findViewWithTag("channels") == null) {
                    Button channels = button("Channels", c -> channels());
                    channels.setTag("channels");
                    found.addView(channels);
                }
            });
        }));
    }

    private void settingsScreen() {
        LinearLayout p = screen("Settings");
        p.addView(button("Subtitles", v -> subtitles()));
        p.addView(button("Playback", v -> playback()));
        p.addView(button("About", v -> about()));
        focusFirst();
    }

    private void subtitles() {
        LinearLayout p = screen("Settings · Subtitles");
        SharedPreferences subs = getSharedPreferences("subs", MODE_PRIVATE);
        EditText sites = field("Sites: subdl, podnapisi, opensubtitles", SubSearch.sites);
        EditText languages = field("Languages, e.g. en,nl", SubSearch.languages);
        String[][] keys = {{"subdl.key", "SubDL API key"}, {"opensubtitles.key", "OpenSubtitles API key"},
                {"opensubtitles.user", "OpenSubtitles username"}, {"opensubtitles.pass", "OpenSubtitles password"}};
        List<EditText> values = new ArrayList<>();
        for (String[] k : keys) {
            // Saved keys are never shown back; the hint only says a key is saved.
            EditText e = field(k[1] + (subs.getString(k[0], "").isEmpty() ? "" : " (saved)"), "");
            // The password field is masked.
            if (k[0].endsWith("pass")) e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            values.add(e);
        }
        TextView answer = text("");
        p.addView(button("Save", v -> {
            SubSearch.sites = sites.getText().toString().trim();
            SubSearch.languages = languages.getText().toString().trim();
            settings().edit().putString("sites", SubSearch.sites).putString("languages", SubSearch.languages).apply();
            try {
                SharedPreferences.Editor e = subs.edit();
                for (int i = 0; i < keys.length; i++) {
                    String value = values.get(i).getText().toString().trim();
                    // Only filled fields are sealed and stored, so a blank field keeps the saved
                    // value.
                    if (!value.isEmpty()) e.putString(keys[i][0], Vault.seal("maq-subs", value));
                }
                e.commit();
                // Rebuilding clears the fields and marks the saved keys in the hints.
                subtitles();
                toast("Saved");
            } catch (Exception ex) {
                answer.setText("Could not save the keys on this TV");
            }
        }));
        LinearLayout tests = row();
        for (String site : new String[]{"subdl", "podnapisi", "opensubtitles"})
            tests.addView(button("Test " + site, v -> {
                answer.setText("Testing " + site + "…");
                later(() -> SubSearch.test(this, site), r -> answer.setText(json(r).optString("message")));
            }));
        p.addView(tests);
        p.addView(answer);
        focusFirst();
    }

    private void playback() {
        LinearLayout p = screen("Settings · Playback");
        p.addView(text("Film engine"));
        for (String[] e : new String[][]{{"exo", "ExoPlayer"}, {"vlc", "VLC"}})
            p.addView(button((e[0].equals(NativePlayback.filmEngine) ? "✓ " : "") + e[1], v -> {
                // Set for this session and saved for the next start, then the screen is rebuilt so
                // the tick moves.
                NativePlayback.filmEngine = e[0];
                settings().edit().putString("engine", e[0]).apply();
                playback();
            }));
        focusFirst();
    }

    private void about() {
        LinearLayout p = screen("Settings · About");
        String crash = getSharedPreferences("crash", MODE_PRIVATE).getString("last", "");
        p.addView(text("Last crash: " + (crash.isEmpty() ? "none" : crash)));
        p.addView(text(LocalVod.imgReport()));
        String journal;
        // Read under the SteadyRelay class lock.
        synchronized (SteadyRelay.class) { journal = SteadyRelay.journal.toString(); }
        p.addView(text("Relay journal:\n" + (journal.isEmpty() ? "nothing yet" : journal)));
        p.addView(text("Log:\n" + MaqLog.text()));
        // The crash line after the title becomes focusable, so focusFirst() has something to land
        // on and the D-pad can scroll the page.
        p.getChildAt(1).setFocusable(true);
        focusFirst();
    }
}
