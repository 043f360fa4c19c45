/*
 * Starts MainActivity under Robolectric and acts on it only through what is shown: it finds
 * visible views by text, presses buttons, sends remote keys and waits for toasts. Waiting goes
 * through until, which polls a condition while advancing the main looper in 10 ms steps, each
 * matched by a real 10 ms sleep. That gives background threads talking to local servers real time
 * while posted UI work still runs. Static helpers save playlists before a start, send a phone
 * source from a separate Java process and read private fields by reflection.
 */
package com.soltelor.streamiq.tv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives MainActivity as a person with a remote does, under Robolectric playing the TV, against
 * the stand-ins of stubs/ (started by stubs/start).
 */
final class Remote {
    /**
     * The parent of the test's working directory, where stubs/ lives; phone runs its process
     * there.
     */
    static final File TOP = new File(System.getProperty("user.dir")).getParentFile();
    /**
     * The local address that every provider source in these tests points to.
     */
    static final String PROVIDER = "http://127.0.0.1:8780";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    private Remote(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    static Remote start() {
        // Both installs come before the activity is built, because setup() takes it through
        // create, start and resume at once.
        host.KeyStoreStandIn.install();
        host.TvHost.install();
        // This TV has no VLC app: handing an address to it fails, as on a real TV.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        return new Remote(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /**
     * Runs the lifecycle back down in order.
     */
    void close() { controller.pause().stop().destroy(); }

    /**
     * Waits for the start's own work (playlists read again, the guide loaded when it is old) to
     * end. The app would run that load and one asked for by Load now side by side, and two loads
     * at once share LocalGuide's source map and temporary file.
     */
    void settled() throws InterruptedException {
        // Joins only threads alive now; a maq-start thread that has already finished is skipped.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("maq-start")) t.join(60_000);
    }

    /** Runs the main looper for about ms of its clock, in step with real time. */
    void idle(long ms) {
        // Each 10 ms of looper time is paired with a 10 ms sleep, and ms is rounded up to a
        // multiple of 10.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /**
     * Checks every 20 ms of idling and once more at the end, so a condition that turns true on the
     * last step still counts.
     */
    boolean until(BooleanSupplier done, long ms) {
        for (long t = 0; t < ms; t += 20) {
            if (done.getAsBoolean()) return true;
            idle(20);
        }
        return done.getAsBoolean();
    }

    private <T extends View> T find(Class<T> type, Predicate<T> wanted, View v) {
        // A hidden view is skipped with everything under it; the depth-first walk in child order
        // makes the first match the first on screen.
        if (!v.isShown()) return null;
        if (type.isInstance(v) && wanted.test(type.cast(v))) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T got = find(type, wanted, ((ViewGroup) v).getChildAt(i));
                if (got != null) return got;
            }
        return null;
    }

    /** The first text on screen containing this. */
    TextView text(String part) {
        return find(TextView.class, t -> t.getText().toString().contains(part), activity.getWindow().getDecorView());
    }

    /** Everything written on screen, one view a line. */
    String screen() {
        StringBuilder b = new StringBuilder();
        // The predicate always returns false, so the walk visits every shown TextView, buttons and
        // fields included, and appends each one.
        find(TextView.class, t -> { b.append(t.getText()).append('\n'); return false; }, activity.getWindow().getDecorView());
        return b.toString();
    }

    TextView see(String part, long ms) {
        if (!until(() -> text(part) != null, ms)) fail("waited " + ms + " ms for \"" + part + "\"; on screen:\n" + screen());
        // Looks the view up again after the wait and returns whichever view matches then.
        return text(part);
    }

    TextView see(String part) { return see(part, 30_000); }

    /** Presses the first enabled button whose label is this, or starts with it. */
    void press(String label) { press(label, 0); }

    /** Presses the n-th (from 0) such button. */
    void press(String label, int n) {
        int[] seen = {0};
        // seen counts matches across a whole walk, so the n-th match wins; because prefixes match
        // too, "Add from phone" also counts for "Add".
        Predicate<Button> match = b -> b.isEnabled() && (b.getText().toString().equals(label)
                || b.getText().toString().startsWith(label)) && seen[0]++ == n;
        // seen is reset before each walk, since until calls found many times.
        BooleanSupplier found = () -> { seen[0] = 0; return find(Button.class, match, activity.getWindow().getDecorView()) != null; };
        if (!until(found, 30_000)) fail("no button \"" + label + "\" #" + n + "; on screen:\n" + screen());
        // Reset again for the final walk, which finds the same button to click.
        seen[0] = 0;
        find(Button.class, match, activity.getWindow().getDecorView()).performClick();
        // Runs the work the click posted straight away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a notice (a toast) saying this. */
    void notice(String part) {
        // String.valueOf turns a missing toast into the text "null" instead of throwing.
        if (!until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(part), 30_000))
            fail("no notice \"" + part + "\"; the last was: " + ShadowToast.getTextOfLatestToast());
    }

    void type(String hint, String value) {
        // Fields are matched by the start of their hint, not by their text.
        EditText e = find(EditText.class, t -> String.valueOf(t.getHint()).startsWith(hint), activity.getWindow().getDecorView());
        if (e == null) fail("no field \"" + hint + "\"; on screen:\n" + screen());
        e.setText(value);
    }

    void key(int code) {
        // Down and up are sent with idling between, as a real key press would be.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        idle(30);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(50);
    }

    /** The app's ExoPlayer, while one is open. */
    ExoPlayer exo() { return field(field(activity, "player"), "player"); }

    /**
     * exo is null while no player is open, which counts as not playing.
     */
    boolean playing() { ExoPlayer p = exo(); return p != null && p.isPlaying(); }

    /** A part's private field, for what the screen does not show, such as the player's state. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        try {
            // Superclasses are searched too, and the first match, from the most derived class,
            // wins.
            for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
                for (Field f : c.getDeclaredFields())
                    if (f.getName().equals(name)) { f.setAccessible(true); return (T) f.get(o); }
        } catch (IllegalAccessException e) { throw new AssertionError(e); }
        throw new AssertionError("no field " + name);
    }

    /** The phone's side of the pairing stand-in sends a source for this code. */
    static void phone(String code, JSONObject source) throws Exception {
        // Runs Phone.java in its own JVM from the project root, with host lookup and TLS trust
        // taken from stubs/run.
        Process p = new ProcessBuilder("java", "-Djdk.net.hosts.file=stubs/run/hosts",
                "-Djavax.net.ssl.trustStore=stubs/run/trust.p12", "-Djavax.net.ssl.trustStorePassword=changeit",
                "-Djavax.net.ssl.trustStoreType=PKCS12", "stubs/hosts/Phone.java", code, source.toString())
                .directory(TOP).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child cannot stall on a full pipe;
        // it also goes into the failure message.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) fail("the phone could not send: " + out);
    }

    /** Playlists the user added earlier, their channels read, before this start of the app. */
    static void playlists(JSONObject... sources) {
        host.KeyStoreStandIn.install();
        // The same preferences the app reads on start; refresh reads the channels in before the
        // app launches.
        LocalPlaylists lists = new LocalPlaylists(RuntimeEnvironment.getApplication());
        for (JSONObject source : sources) assertFalse(lists.add(source).contains("error"));
        lists.refresh();
    }

    static JSONObject portal() throws Exception {
        // The MAC set here is the one PhoneTest expects in the playable portal address.
        return new JSONObject().put("type", "stalker").put("name", "Portal")
                .put("portal", PROVIDER + "/stalker_portal/c/").put("mac", "00:1A:79:00:00:01");
    }

    static JSONObject xtream(String name, String user, String pass) throws Exception {
        return new JSONObject().put("type", "xtream").put("name", name).put("server", PROVIDER)
                .put("user", user).put("pass", pass);
    }
}
