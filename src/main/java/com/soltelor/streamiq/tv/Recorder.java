package com.soltelor.streamiq.tv;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Records the channels you ask for, to storage.  No player involved: it
 * copies the stream bytes straight to disk, and for HLS it downloads the
 * segments into a single file.
 *
 * Jobs live in SharedPreferences so they survive restarts.  One thread per
 * recording, one wake lock held while that thread records, one pending
 * alarm aimed at the next scheduled job.
 */
final class Recorder {

    /** Stop recording this far from a full disk, not at it. */
    private static final long MIN_FREE = 400L * 1024 * 1024;

    private Recorder() {}

    private static void tell(Context c, String text) {
        // Read once so the null check and the call use the same listener.
        Say s = say;
        if (s != null) {
            // A throwing listener still lets the notice reach RecService.
            try { s.say(text); } catch (Throwable ignored) {}
        }
        RecService.note(c, text);
    }

    private static synchronized void addGap(Context c, String id, long a, long b) {
        if (b - a < 5000) return;               // < 5 s is a glitch, not a gap
        try {
            JSONArray jobs = jobs(c);
            JSONObject j = find(jobs, id);
            if (j == null) return;
            JSONArray gaps = j.optJSONArray("gaps");
            if (gaps == null) gaps = new JSONArray();
            if (gaps.length() < 50) {            // keep at most 50 gaps per recording
                gaps.put(new JSONArray().put(a).put(b));
            }
            j.put("gaps", gaps);
            store(c, jobs);
        } catch (Exception e) { /* a recording does not die of bookkeeping */ }
    }

    /** Receives the notices shown to the user about recordings. */
    interface Say { void say(String text); }
    static volatile Say say;
    /** When set, a recording starts without running {@link #beforeStart}. */
    static volatile boolean skipBeforeStart = false;
    /** Asked to yield the decoder before a recording starts.  Runs on
     *  whichever thread starts the recording. */
    static volatile Runnable beforeStart;
    /** Resolves channel keys to stream addresses; created on first use
     *  if nobody has set it. */
    static volatile LocalPlaylists lists;
    /**
     * Both are guarded by the Recorder.class lock, the same lock the static synchronized methods
     * take.
     */
    private static final Map<String, Thread> running = new HashMap<>();
    private static final Set<String> stopAsked = new HashSet<>();

    /**
     * The number of recordings with a live thread.
     */
    static synchronized int active() { return running.size(); }

    // ------------------------------------------------------------- store

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("maq_rec", Context.MODE_PRIVATE);
    }

    static synchronized JSONArray jobs(Context c) {
        // Unreadable stored data reads as an empty job list.
        try { return new JSONArray(prefs(c).getString("jobs", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    private static synchronized void store(Context c, JSONArray jobs) {
        // written synchronously with commit()
        prefs(c).edit().putString("jobs", jobs.toString()).commit();
    }

    private static synchronized JSONObject find(JSONArray jobs, String id) {
        for (int i = 0; i < jobs.length(); i++) {
            JSONObject j = jobs.optJSONObject(i);
            if (j != null && id.equals(j.optString("id"))) return j;
        }
        return null;
    }

    /**
     * Synchronized, so this read-modify-write cannot interleave with another update().
     */
    private static synchronized void update(Context c, String id, String key, Object value) {
        try {
            JSONArray jobs = jobs(c);
            JSONObject j = find(jobs, id);
            if (j == null) return;
            j.put(key, value);
            store(c, jobs);
        } catch (Exception e) {}
    }

    // --------------------------------------------------------- recordings

    static File folder(Context c) {
        File f = c.getExternalFilesDir("recordings");
        if (f == null) f = new File(c.getFilesDir(), "recordings");   // external storage unavailable
        if (!f.isDirectory()) f.mkdirs();
        return f;
    }

    /** The recordings list for the manager screen, newest first. */
    static String list(Context c) {
        JSONArray jobs = jobs(c), out = new JSONArray();
        try {
            for (int i = jobs.length() - 1; i >= 0; i--) {
                JSONObject j = new JSONObject(jobs.getJSONObject(i).toString());
                File f = new File(folder(c), j.optString("file"));
                j.put("bytes", f.isFile() ? f.length() : 0L);
                synchronized (Recorder.class) {
                    // marked as recording, but no thread is running it
                    if ("recording".equals(j.optString("status"))
                            && !running.containsKey(j.optString("id")))
                        j.put("status", "stopped");
                }
                // The file name stays out of the list; callers go by the id.
                j.remove("file");
                out.put(j);
            }
            return new JSONObject().put("jobs", out)
                    .put("free", folder(c).getUsableSpace()).toString();
        } catch (Exception e) {
            // This fallback carries no "free" field.
            return "{\"jobs\":[]}";
        }
    }

    // ----------------------------------------------------------- control

    static String add(Context c, String key, String title, String channel,
                      long start, long end) {
        try {
            long now = System.currentTimeMillis();
            // An empty string means nothing was added.
            if (key == null || key.isEmpty() || end <= now || end <= start) return "";
            // a single recording lasts at most eight hours
            long maxLength = 8 * 60 * 60 * 1000L;
            // Counted from the later of start and now: starting now with the end ten hours away
            // ends eight hours from now.
            if (end - Math.max(start, now) > maxLength) end = Math.max(start, now) + maxLength;
            JSONArray jobs = jobs(c);
            // one job per programme, however the user mashes the button
            for (int i = 0; i < jobs.length(); i++) {
                JSONObject j = jobs.optJSONObject(i);
                // A match needs the same key and a start within a minute. Done and failed jobs do
                // not block a new one.
                if (j != null && key.equals(j.optString("key"))
                        && Math.abs(j.optLong("start") - start) < 60_000
                        && !"done".equals(j.optString("status"))
                        && !"failed".equals(j.optString("status")))
                    return j.optString("id");
            }
            // The creation time in milliseconds, base 36; it also prefixes the file name.
            String id = Long.toString(now, 36);
            // The title is cut down to letters, digits, space, dot, underscore and hyphen, at most
            // 40 characters, for the file name.
            String safe = (title != null ? title : "Recording")
                    .replaceAll("[^A-Za-z0-9 ._-]+", " ").trim();
            if (safe.length() > 40) safe = safe.substring(0, 40);
            if (safe.isEmpty()) safe = "Recording";
            JSONObject job = new JSONObject()
                    .put("id", id).put("key", key)
                    .put("title", title != null ? title : "")
                    .put("channel", channel != null ? channel : "")
                    .put("start", start).put("end", end)
                    .put("status", start <= now + 30_000 ? "starting" : "scheduled")
                    .put("file", id + " " + safe + ".ts");
            jobs.put(job);
            store(c, jobs);
            // A start within 30 s counts as now.
            if (start <= now + 30_000) begin(c, id);
            else arm(c);
            return id;
        } catch (Exception e) {
            return "";
        }
    }

    static void stop(Context c, String id) {
        synchronized (Recorder.class) {
            // Marked before the interrupt. The loops poll asked(), so the stop holds even where
            // the interrupt flag is cleared or missed.
            stopAsked.add(id);
            Thread t = running.get(id);
            if (t != null) t.interrupt();
        }
        try {
            JSONArray jobs = jobs(c);
            JSONObject j = find(jobs, id);
            if (j == null) return;
            if ("scheduled".equals(j.optString("status"))) {   // never started: cancel it
                j.put("status", "cancelled");
                store(c, jobs);
                arm(c);
            }
            // running ones are interrupted above and write their own final status
        } catch (Exception e) {}
    }

    /** Stop every running recording. */
    static void stopAll(Context c) {
        String[] ids;
        // The ids are copied under the lock, then stop() runs for each without holding it through
        // the storage writes.
        synchronized (Recorder.class) { ids = running.keySet().toArray(new String[0]); }
        for (String id : ids) stop(c, id);
    }

    static void delete(Context c, String id) {
        // Any running recording is asked to stop before its file is deleted and its job dropped.
        stop(c, id);
        try {
            JSONArray jobs = jobs(c), keep = new JSONArray();
            for (int i = 0; i < jobs.length(); i++) {
                JSONObject j = jobs.optJSONObject(i);
                if (j == null) continue;
                if (id.equals(j.optString("id")))
                    new File(folder(c), j.optString("file")).delete();
                else keep.put(j);
            }
            store(c, keep);
            arm(c);
        } catch (Exception e) {}
    }

    // ------------------------------------------------------------- scheduling

    /** The play address for a recording, or null if the file is not
     *  there: local playback only. */
    static String playAddress(Context c, String id) {
        JSONObject j = find(jobs(c), id);
        if (j == null) return null;
        File f = new File(folder(c), j.optString("file"));
        // An empty file counts as no recording.
        return (f.isFile() && f.length() > 0) ? Uri.fromFile(f).toString() : null;
    }

    /** Point the next alarm at the nearest scheduled job. */
    static void arm(Context c) {
        try {
            long now = System.currentTimeMillis(), next = Long.MAX_VALUE;
            JSONArray jobs = jobs(c);
            boolean changed = false;
            for (int i = 0; i < jobs.length(); i++) {
                JSONObject j = jobs.optJSONObject(i);
                if (j == null || !"scheduled".equals(j.optString("status"))) continue;
                if (j.optLong("end") <= now) {          // slept through it
                    j.put("status", "missed");
                    changed = true;
                } else if (j.optLong("start") <= now + 60_000) {
                    begin(c, j.optString("id"));        // due within a minute: start now
                } else {
                    // The alarm fires a minute before the start, matching the one-minute window
                    // that begins a job early.
                    next = Math.min(next, j.optLong("start") - 60_000);
                }
            }
            if (changed) store(c, jobs);

            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent intent = new Intent(c, RecAlarm.class).setAction("com.soltelor.streamiq.tv.REC");
            // The same request code and intent each time, so cancel() removes the alarm set
            // before. FLAG_IMMUTABLE is required for PendingIntents from API 31.
            PendingIntent pi = PendingIntent.getBroadcast(c, 208, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.cancel(pi);
            if (next == Long.MAX_VALUE) return;
            // canScheduleExactAlarms exists from API 31; earlier versions always take the exact
            // path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms())
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
            else
                // exact alarms not permitted: fall back to an inexact one
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
        } catch (Throwable t) {
            MaqLog.add("record", "could not set the recording alarm");
        }
    }

    static void begin(Context c, String id) {
        Context app = c.getApplicationContext();
        synchronized (Recorder.class) {
            // A second begin for a running job does nothing. Clearing the stop mark lets a job
            // stopped earlier run again.
            if (running.containsKey(id)) return;
            stopAsked.remove(id);
        }
        update(app, id, "status", "starting");
        // ask the player to give up the decoder before recording starts
        Runnable hook = beforeStart;
        // Runs on the caller's thread, before the worker exists; skipBeforeStart skips it.
        if (!skipBeforeStart && hook != null) hook.run();
        // however the worker ends, it leaves the running map and the
        // alarm is re-armed for the next job
        Thread worker = new Thread(() -> {
            try {
                run(app, id);
            } finally {
                synchronized (Recorder.class) { running.remove(id); }
                RecService.check(app);
                arm(app);
            }
        }, "maq-rec-" + id);
        // Registered before start() so the worker's final remove always comes after this put;
        // putting it after start() could leave a finished worker listed forever. Checked again,
        // as a begin running alongside this one may have registered the job since the check above.
        synchronized (Recorder.class) {
            if (running.containsKey(id)) return;
            running.put(id, worker);
        }
        RecService.check(app);
        worker.start();
    }

    /** Has a stop been asked for this recording? */
    private static boolean asked(String id) {
        synchronized (Recorder.class) { return stopAsked.contains(id); }
    }

    // ------------------------------------------------------------------ fetch

    private static void run(Context c, String id) {
        JSONObject job = find(jobs(c), id);
        if (job == null) return;
        long end = job.optLong("end");
        File out = new File(folder(c), job.optString("file"));
        LocalPlaylists lists = Recorder.lists;
        if (lists == null) {
            lists = new LocalPlaylists(c);
            Recorder.lists = lists;
        }
        // back off instead of hammering a flaky stream
        long[] backoff = { 5_000, 15_000, 30_000 };
        // 0 while the stream carries a picture; else when the flat screen started
        long[] gapStart = { 0 };
        // The title, or the channel name when the title is empty.
        String what = job.optString(job.optString("title").isEmpty() ? "channel" : "title");

        PowerManager.WakeLock wl = null;
        try {
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "maq:rec");
                // The timeout is a backstop in case release is skipped. It is the time left plus
                // two minutes, and at least one minute: 30 minutes left gives 32 minutes.
                wl.acquire(Math.max(60_000, end - System.currentTimeMillis() + 120_000));
            }
        } catch (Throwable ignored) {}

        String failReason = "";
        try {
            int nextBackoff = 0;
            while (System.currentTimeMillis() < end && !asked(id)) {
                if (folder(c).getUsableSpace() < MIN_FREE) {
                    failReason = "This TV is out of space";
                    break;
                }
                // Looked up again on every attempt, so a changed playlist entry is picked up on
                // retry.
                String addr = lists.address(job.optString("key"));
                if (addr != null && addr.startsWith("stalker:")) addr = lists.stalkerAddress(addr);
                if (addr == null) {
                    failReason = "This channel is no longer in your playlist";
                    break;
                }
                update(c, id, "status", "recording");
                long tryAt = System.currentTimeMillis();
                try {
                    copy(c, id, addr, out, end, gapStart, what);
                    // Returning before the end with no stop asked means the stream closed on its
                    // own.
                    if (System.currentTimeMillis() >= end || asked(id)) break;
                    failReason = "The provider ended the stream";
                } catch (InterruptedException ie) {
                    break;
                } catch (Exception e) {
                    failReason = LocalPlaylists.friendlyError(e);
                }
                if (System.currentTimeMillis() >= end || asked(id)) break;
                // open a gap the first time the stream drops
                if (gapStart[0] == 0) {
                    gapStart[0] = System.currentTimeMillis();
                    tell(c, "⚠ Recording " + what
                            + ": no picture is coming through at the moment, so it is recording a blank screen. Please check the channel.");
                }
                // Retries wait 5 s, 15 s, 30 s, then 120 s each time. An attempt that lasted over
                // ten minutes starts this over at 5 s.
                if (System.currentTimeMillis() - tryAt > 10 * 60_000) nextBackoff = 0;   // it ran a good while: start the backoff over
                long wait = nextBackoff < backoff.length ? backoff[nextBackoff++] : 120_000;
                // The wait never runs past the end time but is at least one second: 20 s left with
                // a 30 s wait sleeps 20 s.
                try { Thread.sleep(Math.min(wait, Math.max(1_000, end - System.currentTimeMillis()))); }
                catch (InterruptedException ie) { break; }
            }
            // A gap still open when the loop ends is closed now, or at the end time if that came
            // first.
            if (gapStart[0] > 0)
                addGap(c, id, gapStart[0], Math.min(System.currentTimeMillis(), end));
        } finally {
            try { if (wl != null && wl.isHeld()) wl.release(); } catch (Throwable ignored) {}
        }

        boolean got = out.isFile() && out.length() > 256 * 1024;      // less than a quarter MB is not a recording
        // Anything but "failed" needs more than 256 KiB on disk. It is "done" when a stop was
        // asked or it ran to within a minute of the end time, else "partial".
        String status = !got ? "failed"
                : (asked(id) || System.currentTimeMillis() >= end - 60_000 ? "done" : "partial");
        update(c, id, "status", status);
        // The error is kept only for results other than "done".
        if (!status.equals("done") && !failReason.isEmpty())
            update(c, id, "error", failReason);
        MaqLog.add("record", "recording " + (got ? status : "failed")
                + (failReason.isEmpty() ? "" : ": " + failReason));
        // The user is told only when nothing usable was recorded and no stop was asked.
        if (!got && !asked(id))
            tell(c, "Recording " + what + " has no picture: the stream was not broadcasting. Please check the channel.");
    }

    /** Plain stream: copy bytes until the end time passes or the stream dies. */
    private static void copy(Context c, String id, String addr, File out, long end,
                             long[] gapStart, String what) throws Exception {
        HttpURLConnection con = open(addr);
        try {
            InputStream in = new BufferedInputStream(con.getInputStream(), 65536);
            // mark(16) covers the 7-byte peek, so reset() replays those bytes into the file when
            // this turns out to be a plain stream. A short first read (n < 7) is treated as a
            // plain stream.
            in.mark(16);
            byte[] head = new byte[7];
            int n = in.read(head);
            in.reset();
            // a playlist, not a stream: hand it to the HLS path instead
            if (n == 7 && new String(head, "ISO-8859-1").startsWith("#EXTM3U")) {
                URL playlistUrl = con.getURL();
                in.close();
                con.disconnect();
                con = null;                      // already disconnected
                // The HLS path appends to the same file and carries on the same gap state.
                hls(c, id, playlistUrl, out, end, gapStart, what);
                return;
            }
            try (OutputStream os = new FileOutputStream(out, true)) {
                byte[] buf = new byte[65536];
                long nextFlush = 0;
                // The gap test: a 20 s window with under 40 kB counts as
                // no picture.
                long winStart = System.currentTimeMillis();
                long winBytes = 0;
                while (true) {
                    int r = in.read(buf);
                    if (r == -1) break;
                    os.write(buf, 0, r);
                    winBytes += r;
                    long now = System.currentTimeMillis();
                    // Checked only when a read returns, so a stream that sends nothing at all is
                    // ended by the 30 s read timeout instead. Under 40 KiB over 20 s counts as no
                    // picture, and the gap is dated from the window's start.
                    if (now - winStart >= 20_000) {
                        boolean bad = winBytes < 40 * 1024;
                        if (bad && gapStart[0] == 0) {
                            gapStart[0] = winStart;
                            tell(c, "⚠ Recording " + what
                                    + ": no picture is coming through at the moment, so it is recording a blank screen. Please check the channel.");
                        } else if (!bad && gapStart[0] > 0) {
                            addGap(c, id, gapStart[0], now);
                            gapStart[0] = 0;
                            tell(c, "✓ The picture is back. Still recording: " + what);
                        }
                        winStart = now;
                        winBytes = 0;
                    }
                    if (asked(id) || System.currentTimeMillis() >= end) break;
                    // interrupted() clears the flag; run() treats the exception as a stop.
                    if (Thread.interrupted()) throw new InterruptedException();
                    long flushNow = System.currentTimeMillis();
                    // nextFlush starts at 0, so the first chunk is flushed at once, then at most
                    // every five seconds.
                    if (flushNow > nextFlush) {
                        os.flush();                       // keep the size on disk current
                        nextFlush = flushNow + 5_000;
                    }
                }
            }
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /** HLS: follow the playlist, append each new segment in order, once. */
    private static void hls(Context c, String id, URL playlist, File out,
                            long end, long[] gapStart, String what) throws Exception {
        Set<String> done = new HashSet<>();
        long winStart = System.currentTimeMillis();       // when the last new segment started
        try (OutputStream os = new FileOutputStream(out, true)) {
            URL current = playlist;
            while (System.currentTimeMillis() < end && !asked(id)) {
                // Split on \n only; trim() below strips a trailing \r.
                String[] lines = text(current).split("\n");
                long segmentMs = 6000;
                boolean master = false;
                for (String line : lines) {
                    line = line.trim();
                    if (line.startsWith("#EXT-X-STREAM-INF")) { master = true; continue; }
                    if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                        // substring(22) skips the tag and its colon. The value is clamped to 1–15
                        // s: 10 gives 10000 ms, 30 gives 15000, 0 gives 1000.
                        try { segmentMs = Math.max(1000, Math.min(15_000,
                                Long.parseLong(line.substring(22).trim()) * 1000)); }
                        catch (Exception ig) {}
                        continue;
                    }
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    // Relative segment paths resolve against the playlist that listed them.
                    URL ref = new URL(current, line);
                    // a master playlist: follow its first listed variant
                    if (master) { current = ref; break; }
                    // each segment is taken once
                    if (!done.add(ref.toString())) continue;
                    winStart = System.currentTimeMillis();   // bytes are flowing again
                    if (gapStart[0] > 0) {
                        addGap(c, id, gapStart[0], winStart);
                        gapStart[0] = 0;
                        tell(c, "✓ The picture is back. Still recording: " + what);
                    }
                    HttpURLConnection con = open(ref.toString());
                    try (InputStream in = new BufferedInputStream(con.getInputStream(), 65536)) {
                        byte[] buf = new byte[65536];
                        int r;
                        while ((r = in.read(buf)) != -1) os.write(buf, 0, r);
                    } finally {
                        con.disconnect();
                    }
                    // Emptied past 4000 entries to bound memory; a segment still listed at that
                    // moment may then be appended a second time.
                    if (done.size() > 4000) done.clear();
                }
                // Loops straight back without sleeping; a variant that is itself a master is
                // followed the same way.
                if (master) continue;                       // fetch the variant right away
                // no new segment for max(30 s, 4x target duration): the stream stopped
                if (System.currentTimeMillis() - winStart
                        > Math.max(30_000, segmentMs * 4))
                    throw new IOException("no picture (the stream stopped)");
                os.flush();
                if (Thread.interrupted()) throw new InterruptedException();
                Thread.sleep(segmentMs);   // refresh interval = target duration
            }
        }
    }

    private static String text(URL url) throws IOException {
        HttpURLConnection con = open(url.toString());
        try (InputStream in = con.getInputStream()) {
            ByteArrayOutputStream bb = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int r;
            while ((r = in.read(buf)) != -1) {
                bb.write(buf, 0, r);
                // Reading stops once past 2 MiB, so a longer playlist is cut short.
                if (bb.size() > 2 * 1024 * 1024) break;
            }
            return bb.toString("UTF-8");
        } finally {
            con.disconnect();
        }
    }

    private static HttpURLConnection open(String addr) throws IOException {
        URL u = new URL(addr);
        // Redirects are followed here, five hops at most, so every hop gets the same timeouts and
        // User-Agent. A relative Location resolves against the current URL.
        for (int hop = 0; hop < 5; hop++) {
            HttpURLConnection con = (HttpURLConnection) u.openConnection();
            con.setInstanceFollowRedirects(false);
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            con.setRequestProperty("User-Agent", LocalPlaylists.providerUA());
            int code = con.getResponseCode();
            if (code >= 300 && code < 400 && con.getHeaderField("Location") != null) {
                u = new URL(u, con.getHeaderField("Location"));
                con.disconnect();
                continue;
            }
            // Only 200 is accepted. Any other status is an error, including a 3xx with no
            // Location.
            if (code != 200) { con.disconnect(); throw new IOException("HTTP " + code); }
            return con;
        }
        throw new IOException("Too many redirects");
    }
}
