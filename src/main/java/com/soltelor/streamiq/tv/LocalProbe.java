package com.soltelor.streamiq.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The channel quality test, run on the device. It only downloads bytes and times them:
 * for HLS it reads the playlist, picks the highest bandwidth variant and fetches the last
 * pieces; for a direct stream it pulls a short burst of data. The result is a JSON score
 * block built from what actually arrived.
 */
final class LocalProbe {

    private LocalProbe() {}

    // A newer probe bumps the generation so that a running one stops early.
    static volatile int gen;
    private static final ThreadLocal<Integer> current = new ThreadLocal<>();
    /**
     * Compares the version this thread's probe started with to gen. Bumping gen makes this true
     * for every probe that started before, whether or not a newer one has started since.
     */
    private static boolean stopped() { return current.get() != gen; }

    /** Runs the test. Returns a JSON score block, an error block or a stopped marker. */
    static String probe(String streamUrl) {
        // Passes the current gen, so this call cancels nothing by itself.
        return probe(streamUrl, gen);
    }

    static String probe(String streamUrl, int ver) {
        long t0 = System.currentTimeMillis();
        current.set(ver);
        if (stopped()) return "{\"stopped\":true}"; // already superseded
        try {
            // ".m3u8" anywhere in the URL, including the query, selects the HLS path.
            String out = streamUrl.toLowerCase(Locale.ROOT).contains(".m3u8")
                ? hls(streamUrl, t0) : ts(streamUrl, t0);
            if (stopped()) return "{\"stopped\":true}"; // a newer one started meanwhile
            return out;
        }
        catch (Exception e) {
            // A failure seen after being superseded is reported as stopped, not as an error.
            if (stopped()) return "{\"stopped\":true}";
            // No stack, no URL, only what a person reading the panel would understand.
            String raw = e instanceof java.net.SocketTimeoutException ? "No answer"
                : e instanceof java.net.UnknownHostException ? "Server not found"
                : e.getMessage();
            try {
                return new org.json.JSONObject()
                    .put("error", raw == null ? "Not responding" : raw).toString();
            }
            catch (Exception inner) { return "{\"error\":\"Not responding\"}"; }
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        java.net.URL u = new java.net.URL(url);
        // Redirects are followed here so every hop gets the same User-Agent and timeouts. Location
        // is resolved against the current URL. A sixth redirect is an error.
        for (int hop = 0; hop < 5; hop++) { // follow up to 5 redirects by hand
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(6000);
            c.setReadTimeout(6000);
            c.setRequestProperty("User-Agent", LocalPlaylists.providerUA());
            int code = c.getResponseCode();
            if (code >= 300 && code < 400 && c.getHeaderField("Location") != null) {
                u = new java.net.URL(u, c.getHeaderField("Location"));
                c.disconnect();
                continue;
            }
            if (code != 200) { c.disconnect(); throw new IOException("Answered " + code); }
            return c;
        }
        throw new IOException("Too many redirects");
    }

    /** Direct TS: read a burst, measure throughput in chunks and when data first arrives. */
    private static String ts(String url, long t0) throws Exception {
        HttpURLConnection c = open(url);
        long first = -1;
        List<Double> chunks = new ArrayList<>();
        byte[] buf = new byte[16384];
        long window = System.currentTimeMillis();
        long got = 0;
        try (InputStream in = c.getInputStream()) {
            // The 4.5 second window starts after the connection opens. A blocked read can still
            // run up to the 6 second read timeout past it.
            long until = System.currentTimeMillis() + 4500;
            int n;
            while (System.currentTimeMillis() < until && !stopped() && (n = in.read(buf)) >= 0) {
                long now = System.currentTimeMillis();
                if (first < 0) first = now - t0;
                got += n;
                long elapsed = now - window;
                if (elapsed >= 400) {
                    // For example, 20,000 bytes in 400 ms is 160,000 / 400 = 400 kbps. A last
                    // window shorter than 400 ms is never added.
                    chunks.add((got * 8.0) / elapsed); // bits per millisecond = kbps
                    got = 0; window = now;
                }
            }
        } finally { c.disconnect(); }
        if (first < 0) throw new IOException("No picture data");
        // With more than three windows, the first two are left out of the median and the stall
        // count. The samples still include every window.
        List<Double> stabilised = chunks.size() > 3 ? chunks.subList(2, chunks.size()) : chunks;
        return result(first, median(stabilised), chunks, stalls(stabilised), true);
    }

    /** HLS: take the highest bandwidth variant, fetch the last two pieces, time each. */
    private static String hls(String url, long t0) throws Exception {
        // A master playlist: pick the variant with the highest bandwidth.
        String playlist = read(url, 200_000);
        String follow = url;
        if (playlist.contains("#EXT-X-STREAM-INF")) {
            String best = null; long bestBw = -1;
            String[] lines = playlist.split("\r?\n");
            for (int i = 0; i < lines.length - 1; i++) {
                if (lines[i].startsWith("#EXT-X-STREAM-INF")) {
                    long bw = attribute(lines[i], "BANDWIDTH");
                    String next = lines[i + 1].trim();
                    // Only a variant followed by a URI line counts, and ties keep the first one. A
                    // missing BANDWIDTH reads as 0, which still beats -1.
                    if (!next.isEmpty() && !next.startsWith("#") && bw > bestBw) { bestBw = bw; best = next; }
                }
            }
            if (best == null) throw new IOException("Empty playlist");
            follow = new java.net.URL(new java.net.URL(url), best).toString();
            playlist = read(follow, 200_000);
        }
        List<String> pieces = new ArrayList<>();
        List<Double> durations = new ArrayList<>();
        double duration = 0.0;
        for (String raw : playlist.split("\r?\n")) {
            String line = raw.trim();
            if (line.startsWith("#EXTINF:")) {
                duration = 0.0;
                // An unparsable duration stays 0, and 6 seconds is assumed later.
                try { duration = Double.parseDouble(line.substring(8).split(",")[0]); }
                catch (Exception e) {}
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                pieces.add(line);
                durations.add(duration);
                duration = 0.0;
            }
        }
        if (pieces.isEmpty()) throw new IOException("No pieces in the playlist");
        // Here the start time covers only the playlist fetches, not media data.
        long first = System.currentTimeMillis() - t0;
        List<Double> rates = new ArrayList<>();
        int stalls = 0;
        // The last two pieces of the playlist.
        int start = Math.max(0, pieces.size() - 2);
        double worstRatio = 99;
        for (int i = start; i < pieces.size() && !stopped(); i++) {
            long s = System.currentTimeMillis();
            int bytes = readCount(new java.net.URL(new java.net.URL(follow), pieces.get(i)).toString());
            long ms = Math.max(1, System.currentTimeMillis() - s);
            double pieceDuration = durations.get(i) > 0 ? durations.get(i) : 6.0;
            // This is the piece's encoded bitrate, not download speed. For example, 1,500,000
            // bytes of a 6 s piece gives 2000 kbps.
            double kbps = (bytes * 8.0 / pieceDuration) / 1000.0; // the piece's bitrate
            rates.add(kbps);
            // Playback length over download time. A 6 s piece fetched in 4000 ms gives 1.5, and
            // under 1.2 counts as one stall.
            worstRatio = Math.min(worstRatio, (pieceDuration * 1000.0) / ms);
        }
        if (worstRatio < 1.2) stalls = 1;
        return result(first, median(rates), rates, stalls, false);
    }

    private static String result(long first, double kbps, List<Double> series, int stalls, boolean direct) throws Exception {
        double score = scoreOf(kbps);
        if (first > 3000) score -= 15; else if (first > 1500) score -= 7;
        // Each stall costs 10 points, and the final score is clamped to 1..100.
        score = Math.max(1, Math.min(100, score - stalls * 10));
        org.json.JSONArray samples = new org.json.JSONArray();
        for (double s : series) samples.put(Math.round(Math.max(1, Math.min(100, scoreOf(s)))));
        // Locale.UK keeps a dot as the decimal separator.
        String speed = kbps >= 1000 ? String.format(Locale.UK, "%.1f Mbps", kbps / 1000.0) : (Math.round(kbps) + " kbps");
        return new org.json.JSONObject()
            .put("score", Math.round(score)).put("kbps", Math.round(kbps))
            .put("first_ms", first).put("stalls", stalls).put("samples", samples)
            .put("label", speed).toString();
    }

    // A piecewise-linear curve from throughput in kbps to a score.
    private static double scoreOf(double kbps) {
        // Linear between neighbouring points. For example, 2000 kbps lies halfway from 1500 (55)
        // to 2500 (70), which gives 62.5.
        double[][] curve = {{0, 5}, {400, 15}, {800, 35}, {1500, 55}, {2500, 70}, {3500, 80}, {5000, 90}, {8000, 100}};
        if (kbps >= 8000) return 100;
        for (int i = 1; i < curve.length; i++) {
            if (kbps <= curve[i][0]) {
                double f = (kbps - curve[i - 1][0]) / (curve[i][0] - curve[i - 1][0]);
                return curve[i - 1][1] + f * (curve[i][1] - curve[i - 1][1]);
            }
        }
        return 100;
    }

    private static int stalls(List<Double> chunks) {
        int drops = 0;
        for (double c : chunks) if (c < 100) drops++; // under 100 bits per millisecond is a stutter
        // Capped at 3, so stutters cost at most 30 points.
        return Math.min(drops, 3);
    }

    private static double median(List<Double> values) {
        if (values.isEmpty()) return 0;
        Double[] sorted = values.toArray(new Double[0]);
        Arrays.sort(sorted);
        // For an even count this takes the upper middle value: [1,2,3,4] gives 3.
        return sorted[sorted.length / 2];
    }

    private static long attribute(String line, String name) {
        int i = line.indexOf(name + "=");
        if (i < 0) return 0;
        // Only the digits right after the first "name=" are read. A missing attribute gives 0.
        int start = i + name.length() + 1, end = start;
        while (end < line.length() && Character.isDigit(line.charAt(end))) end++;
        try { return Long.parseLong(line.substring(start, end)); } catch (Exception e) { return 0; }
    }

    private static String read(String url, int max) throws IOException {
        HttpURLConnection c = open(url);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) != -1 && bos.size() < max) bos.write(buf, 0, n);
            return bos.toString("UTF-8");
        } finally { c.disconnect(); }
    }

    private static int readCount(String url) throws IOException {
        HttpURLConnection c = open(url);
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[16384]; int total = 0, n;
            while (!stopped() && (n = in.read(buf)) != -1 && total < 40_000_000) total += n;
            return total;
        } finally { c.disconnect(); }
    }
}
