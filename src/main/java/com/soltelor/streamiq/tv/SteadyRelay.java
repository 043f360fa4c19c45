package com.soltelor.streamiq.tv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A local HTTP relay between the video player and the upstream stream. It
 * holds the stream in a large ring buffer, reconnects or fails over to backup
 * lines when the upstream drops, and keeps the MPEG-TS timestamps continuous
 * across reconnects.
 *
 * Player URL:  http://127.0.0.1:<port>/s/<token>.ts
 */
final class SteadyRelay {

    static volatile boolean enabled = true;

    /* ---- telemetry ---- */
    static volatile long drops = 0, reconnects = 0, longestOutageMs = 0;
    static volatile long freezes = 0, frozenMs = 0;
    static volatile long lineSwitches = 0;
    private static SteadyRelay instance;
    private static volatile long lastDiagnose;

    /* backups (Xtream): [user, pass] pairs to fail over to */
    static volatile List<String[]> backups = new ArrayList<>();

    /** Focused channel name and the optional resolver (url, name → all lines). */
    static volatile String channelName = "";
    static volatile BiFunction<String, String, List<String>> resolver;
    /** Resolves a stalker: line to a playable URL; null if none. */
    static volatile Function<String, String> stalkerResolver;

    static synchronized SteadyRelay get() {
        if (instance == null) instance = new SteadyRelay();
        return instance;
    }

    static volatile String lastCause = "";                    // what diagnose last found, for the log
    static final StringBuilder journal = new StringBuilder(); // recent relay events, time-stamped
    static synchronized void note(String m) {
        MaqLog.add("steady", m);
        // Above 1500 characters only the last 1000 are kept, which may start mid-line.
        if (journal.length() > 1500) journal.delete(0, journal.length() - 1000);
        journal.append(new SimpleDateFormat("HH:mm:ss", Locale.UK)
                .format(new Date())).append(' ').append(m).append('\n');
    }
    private volatile Session current;
    private ServerSocket server;

    /** True for a .m3u8 address. */
    static boolean isHls(String u) { return u != null && u.matches("(?i).*\\.m3u8(\\?.*)?$"); }

    /** If this is an Xtream live .m3u8, return the equivalent .ts URL
     *  (same user/pass/id). null if not. */
    static String tsForm(String u) {
        if (u == null) return null;
        Matcher m = XTREAM_HLS.matcher(u);
        return m.matches() ? m.group(1) + ".ts" + (m.group(2) == null ? "" : m.group(2)) : null;
    }
    private static final Pattern XTREAM_HLS =
            Pattern.compile("(?i)^(https?://[^/]+/live/[^/]+/[^/]+/[^/?]+)\\.m3u8(\\?.*)?$");

    /** Every URL this channel can play from, main line first, no duplicates.
     *  Uses the resolver when one is installed; otherwise swaps in the
     *  backup user/pass pairs. */
    static List<String> lineAddresses(String url) {
        List<String> out = new ArrayList<>();
        if (url == null) return out;
        out.add(url);
        BiFunction<String, String, List<String>> r = resolver;
        if (r != null) {
            try {
                // Resolver results are kept only if they are new and are maq:, stalker: or http(s)
                // addresses. The main line always stays first.
                for (String u : r.apply(url, channelName))
                    if (u != null && !out.contains(u)
                            && (u.startsWith("maq:") || u.startsWith("stalker:")
                                    || u.matches("(?i)https?://.+")))
                        out.add(u);
            } catch (Throwable t) { /* a failing resolver never breaks playback */ }
        } else {
            Matcher m = Pattern
                    .compile("^(https?://[^/]+/(?:live/)?)([^/]+)/([^/]+)/([^/]+)$").matcher(url);
            if (m.matches()) for (String[] b : backups) {
                if (b[0].equals(m.group(2)) && b[1].equals(m.group(3))) continue;
                String u = m.group(1) + b[0] + "/" + b[1] + "/" + m.group(4);
                if (!out.contains(u)) out.add(u);
            }
        }
        return out;
    }

    /* ---------------- lifecycle ---------------- */

    /** Starts relaying this upstream URL; returns the local URL for the
     *  player, or null when the relay is not used. */
    synchronized String start(String upstreamUrl) {
        // Only one session exists at a time. The previous one is closed before lines are built.
        stop();
        if (!enabled || upstreamUrl == null || !upstreamUrl.matches("(?i)https?://.+")) return null;
        List<Line> lines = buildLines(lineAddresses(upstreamUrl));
        // The relay is used only when some line is MAQ, portal or non-.m3u8. An Xtream .m3u8 main
        // line qualifies through the .ts line buildLines added for it.
        if (lines.stream().noneMatch(l -> l.maq || !isHls(l.given))) return null; // every line is .m3u8: play direct
        try {
            if (server == null || server.isClosed()) {
                // Port 0 picks any free port on loopback only, with a backlog of 4. The socket and
                // its accept thread are reused by later start() calls.
                server = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
                Thread t = new Thread(this::accept, "steady-accept");
                t.setDaemon(true); t.start();
            }
        } catch (IOException e) { note("could not start: " + e.getClass().getSimpleName()); return null; }
        current = new Session(lines);
        current.begin();
        // Requests carrying any other token get a 404, so a player holding an earlier session's
        // URL cannot attach to this one.
        return "http://127.0.0.1:" + server.getLocalPort() + "/s/" + current.token + ".ts";
    }

    synchronized void stop() {
        Session s = current;
        current = null;
        if (s != null) s.close();
    }

    boolean reconnecting() { Session s = current; return s != null && s.down; }

    long outageMs() {
        Session s = current;
        return s != null && s.down ? System.currentTimeMillis() - s.downSince : 0;
    }

    /** The player keeps running dry. */
    void starving() {
        Session s = current;
        if (s != null) s.decided(s.ctl.starving(System.currentTimeMillis()), false);
    }

    void playerError(int code) {
        Session s = current;
        if (s != null) s.decided(s.ctl.playerError(System.currentTimeMillis(), code), true);
    }

    void cannotDecode(String detail) {
        Session s = current;
        if (s != null) s.decided(s.ctl.cannotDecode(System.currentTimeMillis(), detail), true);
    }

    boolean allSkipped() { Session s = current; return s != null && s.ctl.allSkipped(); }

    boolean stillTrying() {
        Session s = current;
        return s != null && !s.closed && s.ctl.stillTrying(System.currentTimeMillis());
    }

    int lineCount() { Session s = current; return s == null ? 1 : s.ctl.lines.size(); }

    String direct() { Session s = current; return s == null ? null : s.direct; }

    int directSeq() { Session s = current; return s == null ? -1 : s.directSeq; }

    void directData(int seq) {
        Session s = current;
        if (s != null) s.directData(seq);
    }

    /** A direct line failed in the player; decode errors (4xxx) skip the line. */
    void directFailed(int seq, int playerCode, int httpCode) {
        Session s = current;
        if (s == null) return;
        long now = System.currentTimeMillis();
        // 4xxx codes skip the line without discarding held data, and only while seq is still the
        // current attempt.
        if (playerCode >= 4000) {
            if (s.ctl.isAttempt(seq)) s.decided(s.ctl.cannotDecode(now, "code " + playerCode), false);
            return;
        }
        s.directFailed(seq, httpCode, "player error " + playerCode);
    }

    /** Test hook: cut the line and keep it dead for this many seconds. */
    void simulateDrop(int seconds) {
        Session s = current;
        if (s != null) {
            s.blockUntil = System.currentTimeMillis() + seconds * 1000L;
            s.cut();
        }
        note("test: line cut for " + seconds + " s");
    }

    /** Turns addresses into lines: MAQ and portal addresses are resolved
     *  later; an Xtream .m3u8 also gets its .ts form as the line before it. */
    static List<Line> buildLines(List<String> addresses) {
        List<Line> out = new ArrayList<>();
        for (int i = 0; i < addresses.size(); i++) {
            String a = addresses.get(i);
            String label = i == 0 ? "main line" : "backup " + i;
            if (a.startsWith("maq:")) out.add(new Line(a, label + " (MAQ)", true));
            else if (a.startsWith("stalker:")) out.add(new Line(a, label + " (portal)", true));
            else {
                // An Xtream .m3u8 yields two lines, and its .ts form is dialed first.
                String ts = isHls(a) ? tsForm(a) : null;
                if (ts != null) {
                    out.add(new Line(ts, label, false));
                    out.add(new Line(a, label + " (.m3u8)", false));
                } else out.add(new Line(a, label, false));
            }
        }
        return out;
    }

    /** One way to receive the channel; main, then each backup. */
    static final class Line {
        final String given, label; final boolean maq;
        volatile String maqAddress;             // resolved address of a MAQ/portal line
        volatile int fetches;                   // capped so a dead server is never hammered
        volatile boolean fetching;
        volatile long lastFetch;                // throttles refetches
        boolean skipped;                        // this device cannot show it
        int decodeErrors, parseErrors, fails;
        long refusedUntil;                      // refused at the door: skipped until this time
        boolean tried;                          // dialed at least once
        Line(String given, String label, boolean maq) { this.given = given; this.label = label; this.maq = maq; }
        String target() {                       // the address to dial right now
            if (!maq) return given;
            if (maqAddress == null) return null;
            // A resolved Xtream .m3u8 is dialed in its .ts form, so it is relayed rather than
            // played directly.
            String ts = isHls(maqAddress) ? tsForm(maqAddress) : null;
            return ts != null ? ts : maqAddress;
        }
        boolean ready() { return target() != null; }
        boolean direct() { return isHls(target()); }   // segmented HLS bypasses the relay
        /**
         * A MAQ line is dead once three fetches have produced no address and none is in flight.
         */
        boolean dead() { return maq && maqAddress == null && !fetching && fetches >= 3; }
    }

    /**
     * One relayed channel: receives from the current line into the ring
     * buffer and feeds the player. Which line to use is decided by
     * LineController.
     */
    final class Session {
        final String token = Long.toHexString(System.nanoTime()) +
                Long.toHexString((long) (Math.random() * 1e15));
        /* Circular hold buffer of 48 MiB. */
        private static final int RING = 48 * 1024 * 1024;
        private final byte[] ring = new byte[RING];
        private long written = 0;            // total bytes ever received
        private long floor = 0;              // bytes before this are not servable (cut by a flush)
        volatile long downSince;
        /** Absolute position the player was last fed up to (-1 = none). Lets a new connection
         *  resume where the last one stopped. */
        private long servedPos = -1;
        /** Bumped to make the running pump leave (a new connection or a flush). */
        private volatile int pumpGen = 0;
        private final TsClock clock = new TsClock();
        private volatile HttpURLConnection conn;        // blocking IO cannot be interrupted; disconnect() cuts it at once
        private volatile boolean receiving;
        final LineController ctl;
        private final AtomicBoolean alive = new AtomicBoolean(true);
        private final Set<Thread> helpers = Collections.newSetFromMap(new ConcurrentHashMap<>());

        Session(List<Line> lines) {
            ctl = new LineController(lines);
            if (lines.size() > 1) note((lines.size() - 1) + " more line(s) ready");
            // With a nonzero delay the job retries a minute apart until three fetches have been
            // made. A zero delay fetches only once.
            for (Line l : lines) if (l.maq) fetchMaq(l, 20000);   // warm every line's address now
        }

        void begin() {
            Thread t = new Thread(this::receive, "steady-rx");
            t.setDaemon(true); t.start();
        }

        void close() {
            closed = true;
            alive.set(false);
            // An interrupt ends a job sleeping between fetches. Its finally block clears fetching.
            for (Thread h : helpers) h.interrupt();   // stop pending address fetches
            cut();
            synchronized (this) { notifyAll(); }
        }
        /** Cut the receive stream now so the receive loop wakes immediately. */
        void cut() { HttpURLConnection c = conn; if (c != null) try { c.disconnect(); } catch (Throwable ignored) {} }

        /** Waits up to ms unless closed; notifyAll() wakes it early. */
        private void pause(long ms) {
            synchronized (this) {
                // close() sets closed and then notifies under this monitor. A pause entered after
                // close returns at once instead of sleeping.
                if (closed) return;
                // wait(0) would wait with no timeout, so at least 1 ms is used.
                try { wait(Math.max(1, ms)); } catch (InterruptedException ignored) {}
            }
        }

        /** Applies a line decision from the controller: logs it, with `reset`
         *  discards the held data so the player gets only fresh bytes, then
         *  cuts the current connection. */
        void decided(String cause, boolean reset) {
            if (cause == null) return;
            note(cause);
            if (reset) {
                // Moving floor to the write position and clearing servedPos makes the next
                // connection start at live data. Bumping pumpGen drops the current player
                // connection.
                synchronized (this) { servedPos = -1; floor = written; pumpGen++; notifyAll(); }
            }
            wentDown();
            cut();
            synchronized (this) { notifyAll(); }
        }

        /** Data reported by the player on a direct (HLS) line. */
        void directData(int seq) {
            long now = System.currentTimeMillis();
            // This is computed before data(), which sets connectedAt on its first call. back()
            // runs only on the transition to connected.
            boolean waking = !ctl.connected(seq);
            String note = ctl.data(seq, now);
            if (note != null) note(note);
            if (waking && ctl.connected(seq)) back(now, ctl.line().label);
        }

        void directFailed(int seq, int code, String detail) {
            String note = ctl.failure(seq, System.currentTimeMillis(), code, detail);
            if (note == null) return;            // not current / already handled
            note(note);
            wentDown();
            synchronized (this) { notifyAll(); }
        }

        private void wentDown() {
            // An outage is counted once, and only after some line has delivered data. Failures
            // before the first data are not drops.
            if (!down && ctl.everConnected()) {
                down = true; downSince = System.currentTimeMillis();
                drops++; diagnose();
            }
        }

        private void back(long now, String source) {
            if (down) {
                long out = now - downSince;
                reconnects++;
                if (out > longestOutageMs) longestOutageMs = out;
                // Worked example: 12,345 ms / 100 = 123, and / 10.0 = 12.3 s.
                note("back after " + out / 100 / 10.0 + " s on " + source
                        + (lastCause.isEmpty() ? "" : " (" + lastCause + ")"));
            } else if (!receiving) note("receiving (" + source + ")");
            receiving = true; down = false;
        }

        volatile boolean down, closed;
        volatile long blockUntil; // test hook: pretend the tunnel is dead until this time
        private void receive() {
            // Reads need not end on packet boundaries, because TsClock keeps partial packets
            // between calls.
            byte[] buf = new byte[188 * 700];
            int lastIdx = -1;
            while (!closed) {
                long now = System.currentTimeMillis();
                if (now < blockUntil) { pause(Math.min(blockUntil - now, 500)); continue; }
                long[] f = ctl.plan(now);
                if (f == null) { pause(1000); continue; }
                if (f[1] > now) { pause(Math.min(f[1] - now, 1000)); continue; }
                int idx = (int) f[0];
                Line line = ctl.lines.get(idx);
                String url = line.target();
                if (url == null) { pause(500); continue; }
                if (lastIdx >= 0 && idx != lastIdx) lineSwitches++;
                lastIdx = idx;
                // This must be read before attempt(), which clears quickNext. Reading it
                // afterwards would always pick the 5 s timeouts.
                final boolean quick = ctl.quickPlanned();
                int seq = ctl.attempt(now, idx);

                if (line.direct()) { runDirect(seq, line, url); continue; }
                if (direct != null) {
                    /* back to a relayed line: serve only data from here on */
                    direct = null;
                    // Data held from before the direct period is stale, so the next connection
                    // starts at the write position.
                    synchronized (this) { servedPos = -1; floor = written; }
                }
                HttpURLConnection c = null;
                boolean blocked = false;
                int code = 0;
                String err = null;
                try {
                    c = (HttpURLConnection) new URL(url).openConnection();
                    // conn is published before anything blocks, so cut() from another thread can
                    // disconnect it. The closed check covers a close() that ran before conn was
                    // set.
                    conn = c; if (closed) return;
                    c.setConnectTimeout(quick ? 3000 : 5000); c.setReadTimeout(quick ? 3000 : 5000);
                    c.setInstanceFollowRedirects(true);
                    c.setRequestProperty("User-Agent", LocalPlaylists.providerUA());
                    code = c.getResponseCode();
                    if (code != 200) throw new IOException("answered " + code);
                    InputStream in = c.getInputStream();
                    int n;
                    while (!closed && (n = in.read(buf)) > 0) {
                        if (System.currentTimeMillis() < blockUntil) { blocked = true; break; } // dead tunnel: read nothing
                        // The controller has already finished this attempt through failure(),
                        // starving() or cannotDecode(), or has started a new one. Keeping this
                        // reader going would feed stale data.
                        if (!ctl.isAttempt(seq)) break;   // control plane moved on
                        int o = clock.feed(buf, n);
                        if (o > 0) {
                            put(clock.out, o);
                            long nn = System.currentTimeMillis();
                            boolean waking = !ctl.connected(seq);
                            String note = ctl.data(seq, nn);
                            if (note != null) note(note);
                            if (waking && ctl.connected(seq)) back(nn, line.label);
                        }
                    }
                    err = "stream ended";
                } catch (SocketTimeoutException e) {
                    // A timeout after data counts as a stall. A timeout before any data means the
                    // line never answered.
                    err = ctl.connected(seq)
                            ? "no data for " + (quick ? 3 : 5) + " s" : "no answer";
                } catch (IOException e) {
                    // The HTTP status is passed to failure() as code, so no extra detail is logged
                    // with it.
                    err = e.getMessage() != null && e.getMessage().startsWith("answered ") ? null
                            : e.getClass().getSimpleName();
                } catch (Throwable e) {
                    err = e.getClass().getSimpleName();
                } finally {
                    if (c != null) try { c.disconnect(); } catch (Throwable ignored) {}
                    conn = null;
                }
                if (closed) return;
                // This runs after every ended connection, whatever the cause. Without it the next
                // stream's timestamps would not be rebased onto the old timeline.
                clock.reconnecting();            // keep the timestamp offset across the reconnect
                // A test cut bypasses the controller, so it causes no failover, fail count or
                // backoff. The outage is still recorded so that back() counts the reconnect.
                if (!blocked && System.currentTimeMillis() >= blockUntil) {
                    String note = ctl.failure(seq, System.currentTimeMillis(), code, err);
                    if (note != null) note(note);
                    wentDown();
                    // Refetching is throttled by fetchMaq to once per 10 s and three fetches per
                    // line.
                    if (line.maq) fetchMaq(line, 0); // refresh the address; the cached one may be what died
                } else if (!down) {              // blocked by a test cut
                    down = true; downSince = System.currentTimeMillis(); drops++; lastCause = "test cut";
                }
            }
        }

        /** A segmented HLS line is played by the player directly: wait here
         *  while it is the current attempt, and fail it if no picture arrives
         *  within 20 s. */
        private void runDirect(int seq, Line line, String url) {
            synchronized (this) { servedPos = -1; }
            directSeq = seq; direct = url;
            long start = System.currentTimeMillis();
            while (!closed && ctl.isAttempt(seq)) {
                long now = System.currentTimeMillis();
                // The player reports data through directData(). The line is kept while connected
                // or within 20 s of the start.
                if (ctl.connected(seq) || now - start <= 20000) { pause(500); continue; }
                String note = ctl.failure(seq, now, 0, "no picture in 20 s");
                if (note != null) note(note);
                wentDown();
                break;
            }
            if (!closed && line.maq && !ctl.connected(seq)) fetchMaq(line, 0);
        }
        /** The address the player plays directly (null once back on a relayed line). */
        volatile String direct; volatile int directSeq = -1;

        /** At most once a minute, find out in the background why the line went down. */
        private void diagnose() {
            long now = System.currentTimeMillis();
            // lastDiagnose is static, so the once-a-minute limit applies across sessions.
            if (now - lastDiagnose < 60000) return;
            lastDiagnose = now;
            Thread t = new Thread(SteadyRelay::diagnoseNow, "steady-why");
            t.setDaemon(true);
            t.start();
        }

        /** MAQ and portal lines: fetch the address in the background, at most
         *  3 times per line. */
        private void fetchMaq(Line line, long delayMs) {
            synchronized (line) {
                // No second concurrent fetch, no more than three per line, and none after close.
                // Refetches with no delay are also limited to one per 10 s.
                if (line.fetching || line.fetches >= 3 || !alive.get()) return;
                if (delayMs == 0 && System.currentTimeMillis() - line.lastFetch < 10000) return;
                line.fetching = true;
            }
            Thread t = new Thread(maqJob(line, delayMs, alive, helpers), "steady-maq");
            t.setDaemon(true);
            helpers.add(t);
            t.start();
            // If close() ran while this thread was being created, the interrupt makes the job
            // leave.
            if (closed) t.interrupt();   // closed during creation: never leak the fetch
        }

        /* ---- circular hold buffer (one copy in, one copy out) ---- */
        private synchronized void put(byte[] src, int len) {
            int s = 0;
            while (s < len) {
                // Writes wrap at the ring's end. Data older than RING bytes behind written is
                // overwritten.
                int pos = (int) (written % RING);
                int chunk = Math.min(len - s, RING - pos);
                System.arraycopy(src, s, ring, pos, chunk);
                s += chunk; written += chunk;
            }
            notifyAll();
        }

        void pump(OutputStream out) throws IOException {
            // A new connection takes over: tell the old one to leave.
            int myGen;
            long pos;
            synchronized (this) {
                // Bumping the generation makes any older pump for this session see myGen !=
                // pumpGen and return. Only the newest player connection receives data.
                pumpGen++; myGen = pumpGen;
                notifyAll();
                /* Resume where the last connection stopped when that data is still held;
                 * otherwise start half a ring behind live. */
                long start = (servedPos >= 0 && servedPos >= floor && written - servedPos < (long) RING / 2)
                        ? servedPos : Math.max(floor, written - (long) RING / 2);
                // Aligning the absolute position to 188 lands on a packet start because put() only
                // ever receives whole packets from TsClock.feed(), and floor is set to written,
                // which is also a multiple of 188.
                pos = start - (start % 188);   // align to a 188-byte packet
            }
            byte[] outBuf = new byte[188 * 350];
            while (!closed) {
                int len;
                synchronized (this) {
                    // Woken by put() and flushes; wait() releases the monitor so put() can deliver.
                    while (!closed && myGen == pumpGen && pos >= written) {
                        // The 500 ms timeout makes the loop recheck closed and the generation even
                        // without a notify. An interrupt ends the pump.
                        try { wait(500); } catch (InterruptedException e) { return; }
                    }
                    if (closed || myGen != pumpGen) return;
                    // The bytes at pos have been overwritten by newer data. Worked example: RING/2
                    // is 25,165,824 bytes, so the reader restarts about 133,860 whole packets
                    // behind the write position.
                    if (written - pos > RING) pos = written - (long) RING / 2 - (written - (long) RING / 2) % 188;   // overflowed: snap to half a ring behind live
                    long avail = written - pos;
                    int rp = (int) (pos % RING);
                    // The copy is capped at the distance to the ring's end, so it never wraps. Any
                    // wrapped remainder is sent on the next pass.
                    int n = (int) Math.min(Math.min(avail, outBuf.length), RING - rp);
                    System.arraycopy(ring, rp, outBuf, 0, n);
                    len = n;
                }
                out.write(outBuf, 0, len);
                pos += len;
                // A pump that has been superseded must not overwrite the resume point the newer
                // connection is using.
                synchronized (this) { if (myGen == pumpGen) servedPos = pos; }   // remember the position for the next connection
            }
        }
    }

    /** The line failover policy: pure state, driven by the receive loop and
     *  by player events. */
    static final class LineController {
        static final long GOOD_MS = 15000;      // data this long marks an attempt steady
        static final long MIN_GAP = 500;        // minimum gap between attempts
        static final long QUICK = MIN_GAP;      // quick retry delay for a line that had been steady
        static final long[] BACKOFF = {2000, 4000, 8000, 15000, 30000};
        static final long REFUSE_MS = 60000;    // a refused line sits out this long
        static final long STARVE_GAP = 15000;   // minimum time between starvation switches
        private boolean good, allSkipped;
        private int cur;
        private int seq, handled, backoff = -1;
        /**
         * Negative starting values let the first attempt and the first starvation switch happen at
         * any time, including time 0.
         */
        private long connectedAt, nextAt, lastAttempt = -MIN_GAP, lastStarve = -STARVE_GAP;
        private boolean quickNext;
        private boolean everConnected;
        final List<Line> lines;

        LineController(List<Line> lines) { this.lines = lines; }

        private static boolean refused(Line l, long now) { return l.refusedUntil > now; }
        private static boolean usable(Line l, long now) {
            return !l.skipped && l.ready() && !refused(l, now);
        }
        private int pickAfter(int idx, long now) {
            int n = lines.size();
            for (int i = 1; i <= n; i++) {
                int j = (idx + i) % n;
                if (usable(lines.get(j), now)) return j;
            }
            return -1;
        }

        /** Which line to dial next and the earliest time; null = nothing can
         *  be dialed now. A refused line waits for its timer. */
        synchronized long[] plan(long now) {
            if (allSkipped) return null;
            // When every line is refused, the ready line whose refusal ends first is chosen. If no
            // line is ready yet, for example because MAQ addresses are still pending, null makes
            // the loop poll again a second later.
            if (!usable(lines.get(cur), now)) {
                int next = pickAfter(cur, now);
                if (next >= 0) cur = next;
                else { // all dead right now: wake when the earliest refusal lifts
                    int soon = -1; long wake = Long.MAX_VALUE;
                    for (int i = 0; i < lines.size(); i++) {
                        Line l = lines.get(i);
                        if (!l.skipped && l.ready() && l.refusedUntil < wake)
                            { wake = l.refusedUntil; soon = i; }
                    }
                    if (soon < 0) return null;
                    cur = soon; nextAt = Math.max(nextAt, wake);
                }
            }
            // The earliest dial time also keeps MIN_GAP after the last attempt. With lastAttempt =
            // 10,000 and nextAt = 9,000, the line is dialed at 10,500.
            return new long[]{cur, Math.max(nextAt, lastAttempt + MIN_GAP)};
        }

        /** The current line. */
        Line line() { synchronized (this) { return lines.get(cur); } }

        synchronized int attempt(long now, int idx) {
            cur = idx;
            lastAttempt = now;
            lines.get(cur).tried = true;
            connectedAt = 0;
            good = false;
            quickNext = false;
            return ++seq;
        }

        synchronized boolean quickPlanned() { return quickNext; }
        synchronized boolean isAttempt(int s) { return s == seq && handled != s; }
        synchronized boolean connected(int s) { return s == seq && connectedAt > 0; }
        synchronized boolean everConnected() { return everConnected; }
        synchronized boolean allSkipped() { return allSkipped; }

        /** Data arrived. The first call marks the attempt connected; after
         *  15 s it is steady, which clears failures and backoff and returns a
         *  log line if there was a backoff. */
        synchronized String data(int s, long now) {
            // This ignores reports for an attempt that is not current or has already been handled.
            if (s != seq || handled == s) return null;
            // The first data only marks the attempt connected. GOOD_MS is measured from this
            // moment.
            if (connectedAt == 0) { connectedAt = now; everConnected = true; return null; }
            if (!good && now - connectedAt >= GOOD_MS) {
                good = true;
                boolean forgive = backoff >= 0;
                backoff = -1;
                // Fail counts on every line are cleared, so thrash detection below starts again
                // after any steady period.
                for (Line l : lines) l.fails = 0;
                Line ln = lines.get(cur);
                ln.parseErrors = 0; ln.decodeErrors = 0; // a line that holds 15 s is not undecodable
                return forgive ? ln.label + " steady for 15 s - pauses reset" : null;
            }
            return null;
        }

        /** The attempt died. Handled once per attempt; returns the log line.
         *  Moves to the next usable line, with a backoff only when every line
         *  is failing. */
        synchronized String failure(int s, long now, int code, String detail) {
            if (s != seq || handled == s) return null;
            // Each attempt is handled at most once. A second report of the same failure, for
            // example from both the receive loop and the player, returns null.
            handled = s;
            Line was = lines.get(cur);
            boolean wasGood = good;          // 15 s held the stream
            boolean wasOpen = connectedAt > 0;
            good = false;
            connectedAt = 0;
            was.fails++;
            boolean refused = code == 401 || code == 403 || code == 404
                    || code == 458 || code == 509;   // a refusal, not a drop
            if (refused) was.refusedUntil = now + REFUSE_MS;
            String why = refused ? "refused (" + code + ") - skipped 60 s"
                    : (wasGood ? "dropped" : wasOpen ? "cut after a short time"
                            : everConnected ? "would not reconnect" : "did not start")
                            + (detail == null ? "" : " (" + detail + ")");

            /* One quick retry at a line that had been steady; refusals never get one. */
            if (wasGood && !refused) {
                nextAt = now + QUICK; quickNext = true;
                return was.label + " " + why + " \u2192 one quick retry";
            }

            int next = pickAfter(cur, now);
            if (next >= 0) cur = next;
            // Backoff applies only when no usable line has fewer than two failures. It grows 2, 4,
            // 8, 15, 30 s and then stays at 30 s. For example, the third failure in a row while
            // thrashing waits 8 s.
            boolean thrash = true;
            for (Line l : lines)
                if (!l.skipped && l.ready() && !refused(l, now) && l.fails < 2) { thrash = false; break; }
            long wait = 0;
            if (thrash) {
                backoff = Math.min(backoff + 1, BACKOFF.length - 1);
                wait = BACKOFF[backoff];
            }
            nextAt = now + wait;
            return was.label + " " + why + " \u2192 " + lines.get(cur).label
                    + (wait > 0 ? " in " + wait / 1000 + " s (every line failing)" : "");
        }

        /** The decoder cannot show this line on this device: skip it for
         *  good and move on. */
        synchronized String cannotDecode(long now, String detail) {
            Line was = lines.get(cur);
            if (was.skipped || allSkipped) return null;
            was.skipped = true;
            handled = seq;
            good = false;
            connectedAt = 0;
            int next = pickAfter(cur, now);
            if (next >= 0) cur = next;
            boolean any = false;
            // The outcome is "all skipped" only when every line is either skipped or a dead MAQ
            // line. A MAQ line still fetching keeps the search alive.
            for (Line l : lines) if (!l.skipped && !l.dead()) any = true;
            allSkipped = !any;
            nextAt = now;
            return was.label + " cannot be shown on this TV (" + detail + ") \u2192 "
                    + (allSkipped ? "no line left" : next >= 0 ? lines.get(cur).label : "waiting for another line");
        }

        /** A player error on the current line: 4xxx decode errors skip it
         *  (4001/4004/4005 at once, others on the second), 3xxx parse errors
         *  on the third. */
        synchronized String playerError(long now, int code) {
            if (allSkipped) return null;
            Line was = lines.get(cur);
            if (code >= 4000) {
                boolean codecFamily = code == 4001 || code == 4004 || code == 4005;
                // The counter is incremented before the comparison. The first error of another
                // 4xxx code returns null, and the second skips the line.
                if (!codecFamily && ++was.decodeErrors < 2) return null;
                return cannotDecode(now, "code " + code);
            }
            // The third 3xxx error on the line skips it. A steady 15 s resets this count in
            // data().
            if (code >= 3000 && ++was.parseErrors >= 3)
                return cannotDecode(now, "unreadable stream");
            return null;
        }

        /** The player keeps running dry: move to another usable line, at
         *  most once per STARVE_GAP. */
        synchronized String starving(long now) {
            if (now - lastStarve < STARVE_GAP || allSkipped) return null;
            int next = pickAfter(cur, now);
            // next == cur when the current line is the only usable one, so there is nowhere to
            // move.
            if (next < 0 || next == cur) return null;   // no other line to move to
            lastStarve = now;
            Line was = lines.get(cur);
            was.fails++;
            // Marking the attempt handled makes the running reader stop and makes its later
            // failure report a no-op.
            handled = seq;
            good = false;
            connectedAt = 0;
            cur = next;
            nextAt = now;
            return was.label + " kept running dry \u2192 " + lines.get(cur).label;
        }

        /** True while a line is connected or an untried line may still come up. */
        synchronized boolean stillTrying(long now) {
            if (allSkipped) return false;
            if (connectedAt > 0) return true;   // a line is live
            for (Line l : lines) {
                if (l.skipped || l.tried) continue;
                // An untried line can still come up when it is ready, or when it is a MAQ line
                // with a fetch pending or not yet made.
                if (l.ready() || (l.maq && (l.fetching || l.fetches == 0))) return true;
            }
            return false;
        }
    }

    /* ---------------- HTTP plumbing ---------------- */

    private void accept() {
        // The loop ends once the server socket is closed.
        while (server != null && !server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "steady-serve");
                t.setDaemon(true); t.start();
            } catch (IOException e) { if (server == null || server.isClosed()) return; }
        }
    }

    private void serve(Socket s) {
        try (Socket sock = s) {
            sock.setTcpNoDelay(true);
            InputStream in = sock.getInputStream();
            StringBuilder req = new StringBuilder();
            int c;
            // Reading stops at the blank line or after 4096 characters. Only the request line is
            // checked.
            while ((c = in.read()) != -1) { req.append((char) c); if (req.length() > 4096 || req.toString().endsWith("\r\n\r\n")) break; }
            String first = req.toString().split("\r\n", 2)[0];
            Session sess = current;
            OutputStream out = sock.getOutputStream();
            if (sess == null || !first.contains("/s/" + sess.token + ".ts")) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: video/mp2t\r\n" +
                     "Cache-Control: no-cache\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            sess.pump(out);
        } catch (IOException ignored) { /* player went away */ }
    }

    /** The playable address for a stalker: line; null on any failure. */
    private static String stalkerAddress(String given) {
        Function<String, String> sp = stalkerResolver;
        if (sp == null || given == null || !given.startsWith("stalker:")) return null;
        try { return sp.apply(given); } catch (Throwable t) { return null; }
    }

    /** Checks whether the internet is still reachable and records the
     *  likely cause of the drop. */
    private static void diagnoseNow() {
        boolean online = false;
        try {
            URL u = new URL("https://status.example/app.json");
            HttpURLConnection x = (HttpURLConnection) u.openConnection();
            x.setConnectTimeout(3000); x.setReadTimeout(3000);
            // Any HTTP status counts as online. Any exception counts as offline.
            online = x.getResponseCode() > 0;
            x.disconnect();
        } catch (Exception ignored) { /* offline */ }
        lastCause = online ? "the provider stopped sending" : "the internet connection dropped";
    }

    private static Runnable maqJob(Line line, long delayMs, AtomicBoolean alive, Set<Thread> helpers) {
        return () -> {
            try {
                long wait = delayMs;
                for (;;) {
                    if (wait > 0) Thread.sleep(wait);
                    if (!alive.get()) return;
                    synchronized (line) { line.fetches++; line.lastFetch = System.currentTimeMillis(); }
                    String addr = stalkerAddress(line.given);
                    if (addr == null) addr = MaqBackup.address(line.given);
                    if (!alive.get()) return;   // session died during the fetch: no logs
                    if (addr != null && addr.matches("(?i)https?://.+")) {
                        boolean refresh = line.maqAddress != null;
                        line.maqAddress = addr;
                        note(line.label + (refresh ? " address refreshed" : " address ready"));
                        return;
                    }
                    // A refetch with no delay gives up after one try. The startup job stops after
                    // the third fetch.
                    if (delayMs == 0 || line.fetches >= 3) {
                        if (line.maqAddress == null) note(line.label + ": MAQ server did not give an address");
                        return;
                    }
                    wait = 60000;   // startup fetch: retry a minute later, up to 3 fetches
                }
            } catch (InterruptedException ignored) {
            } finally {
                synchronized (line) { line.fetching = false; }
                helpers.remove(Thread.currentThread());
            }
        };
    }

    /* ---------------- TS timestamp fix ---------------- */

    /**
     * Keeps one timestamp domain across reconnects: after a reconnect, the
     * first PTS sets an offset that continues the previous timeline, and
     * every later PTS, DTS and PCR is shifted by that offset (modulo 2^33).
     */
    static final class TsClock {
        private static final long WRAP = 1L << 33;
        private byte[] acc = new byte[188 * 1024];
        private int accLen = 0;
        private long offset = 0, lastPts = -1;
        private boolean pending = false, synced = false;
        byte[] out = new byte[188 * 720];  // grows in feed() when needed

        /** Call after the feed was interrupted: the next PTS sets the new offset. */
        void reconnecting() { pending = lastPts >= 0; synced = false; accLen = 0; }

        /** Returns how many bytes of {@link #out} to send (whole packets only). */
        int feed(byte[] data, int n) {
            if (accLen + n > acc.length) {
                byte[] bigger = new byte[Math.max(acc.length * 2, accLen + n)];
                System.arraycopy(acc, 0, bigger, 0, accLen); acc = bigger;
            }
            System.arraycopy(data, 0, acc, accLen, n); accLen += n;
            /* out must hold every whole packet about to be appended */
            if (out.length < accLen) out = new byte[accLen + 188];
            int o = 0, i = 0;
            for (;;) {
                if (!synced) while (i + 188 * 2 < accLen
                        && !(acc[i] == 0x47 && acc[i + 188] == 0x47 && acc[i + 376] == 0x47)) i++;
                if (!synced && i + 376 < accLen) synced = true;  // three sync bytes in a row
                // Sync needs three 0x47 bytes 188 apart. Once synced, packets are copied one at a
                // time until fewer than 188 bytes are left.
                if (!synced || i + 188 > accLen) break;
                // Sync was lost mid-stream, so the search starts again from this byte.
                if (acc[i] != 0x47) { synced = false; continue; }
                System.arraycopy(acc, i, out, o, 188);
                if (fix(out, o)) o += 188;  // packets before the first PTS after a reconnect are dropped
                i += 188;
            }
            // Consumed bytes are discarded. A partial trailing packet is kept for the next read.
            if (i > 0) { System.arraycopy(acc, i, acc, 0, accLen - i); accLen -= i; }
            // If 376,000 bytes contain no sync, only the last two packets' worth is kept, which
            // bounds acc's growth.
            if (!synced && accLen > 188 * 2000)  // no sync found: keep only the last two packets
                { System.arraycopy(acc, accLen - 376, acc, 0, 376); accLen = 376; }
            return o;
        }

        /** Rebases the packet at `p[o..o+188)` onto the continuous timeline; false = drop it. */
        private boolean fix(byte[] p, int o) {
            // adaptation_field_control: bit value 2 means an adaptation field is present, and bit
            // value 1 means there is a payload.
            int afc = (p[o + 3] >> 4) & 3;
            boolean pusi = (p[o + 1] & 0x40) != 0;
            /* Read this packet's PTS (or -1) before anything is rewritten. */
            int at = o + 4;
            long ptsHere = -1;
            if (pusi && (afc & 1) != 0) {
                // This skips the adaptation field: its length byte plus that many bytes.
                if ((afc & 2) != 0) at += 1 + (p[at] & 0xff);
                // A PES start code 00 00 01 with the PTS flag set. The PTS takes bytes 9 to 13, so
                // 14 bytes must fit in the packet.
                if (at + 14 <= o + 188 && p[at] == 0 && p[at+1] == 0 && p[at+2] == 1 && (p[at+7] & 0x80) != 0)
                    ptsHere = readTs(p, at + 9);
            }
            // While an offset is pending, every packet on every PID is dropped until one carries a
            // PTS. Packets from before that point would have no valid shift.
            if (pending) { if (ptsHere < 0) return false;  // no PTS in this packet; try the next
                // Worked example: the last PTS sent was 1,000,000 and the new stream's first PTS
                // is 5,000, so offset = (1,000,000 + 3003 - 5,000) mod 2^33 = 998,003, and that
                // packet goes out at 1,003,003. The double modulo keeps the offset non-negative
                // when the new PTS is larger than lastPts + 3003.
                offset = ((lastPts + 3003 - ptsHere) % WRAP + WRAP) % WRAP; pending = false;
                note("joined (clock shifted)"); }
            /* PCR and PTS move by the same offset, which keeps A/V sync. */
            if (offset != 0 && (afc & 2) != 0) {
                int pcr = o + 6;
                // The adaptation field must be long enough and have the PCR flag set. Only the
                // 33-bit PCR base is shifted, and the 9-bit extension is left as it is.
                if ((p[o + 4] & 0xff) >= 7 && (p[o + 5] & 0x10) != 0) {
                    long pcrBase = ((long)(p[pcr] & 0xff) << 25) | ((long)(p[pcr+1] & 0xff) << 17)
                                 | ((long)(p[pcr+2] & 0xff) << 9) | ((long)(p[pcr+3] & 0xff) << 1)
                                 |  (long)((p[pcr+4] & 0x80) >> 7);
                    pcrBase = (pcrBase + offset) % WRAP;
                    p[pcr]   = (byte)(pcrBase >> 25); p[pcr+1] = (byte)(pcrBase >> 17);
                    p[pcr+2] = (byte)(pcrBase >> 9);  p[pcr+3] = (byte)(pcrBase >> 1);
                    // This keeps the reserved bits and the extension's top bit that share this
                    // byte.
                    p[pcr+4] = (byte)((pcrBase & 1) << 7 | (p[pcr+4] & 0x7f));
                }
            }
            if (!pusi || (afc & 1) == 0) return true;
            int pes = o + 4 + ((afc & 2) != 0 ? 1 + (p[o + 4] & 0xff) : 0);
            if (pes + 14 > o + 188 || p[pes] != 0 || p[pes+1] != 0 || p[pes+2] != 1) return true;
            // PTS_DTS_flags: 2 is PTS only, 3 is PTS and DTS.
            int flags = (p[pes + 7] & 0xc0) >> 6;
            if ((flags & 0x2) == 0) return true;                    // no PTS in this packet
            /* PTS and DTS are 33-bit: offsets are added modulo 2^33. */
            long pts = (readTs(p, pes + 9) + offset) % WRAP;
            writeTs(p, pes + 9, pts, flags == 3 ? 0x3 : 0x2);
            // Worked example: with lastPts = 2^33 - 100, a rebased PTS of 50 is more than 2^32
            // behind, so it counts as a wrap and becomes the new watermark. A PTS 1,000 ticks
            // behind leaves lastPts where it is.
            if (pts > lastPts || (lastPts - pts) > (1L << 32)) lastPts = pts;  // a PTS wrap passes; a step backwards does not move the watermark
            // DTS follows the PTS at byte 14 and needs 19 bytes in the packet.
            if (flags == 3) { if (pes + 19 <= o + 188)
                writeTs(p, pes + 14, (readTs(p, pes + 14) + offset) % WRAP, 0x1); }
            return true;
        }

        private static long readTs(byte[] p, int at) {
            // 33 bits are spread as 3 + 15 + 15 across five bytes, skipping the marker bits.
            return ((long)(p[at] >> 1 & 7) << 30) | ((long)(p[at+1] & 0xff) << 22)
                 | ((long)(p[at+2] >> 1 & 0x7f) << 15) | ((long)(p[at+3] & 0xff) << 7)
                 |  (long)(p[at+4] >> 1 & 0x7f);
        }
        private static void writeTs(byte[] p, int at, long t, int marker) {
            p[at]   = (byte)((marker << 4) | ((t >> 30) & 7) << 1 | 1);
            p[at+1] = (byte)(t >> 22);
            p[at+2] = (byte)(((t >> 15) & 0x7f) << 1 | 1);
            p[at+3] = (byte)(t >> 7);
            p[at+4] = (byte)((t & 0x7f) << 1 | 1);
        }
    }
}
