package com.soltelor.streamiq.tv;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Line test for a channel. Every address known for the channel is tried in turn, the main
 * line first and then the backups from the resolver, and each one is measured for start
 * time, download speed and gaps in the data. Progress and results go to the report as JSON.
 * Only one test runs at a time.
 */
final class LineTest {
    interface Report { void send(String json); }
    static volatile boolean running;

    static void run(String channelUrl, String channelId, Report report) {
        // A second call while a test runs, or a call with no URL, returns without reporting
        // anything.
        if (running || channelUrl == null) return;
        // Set before the thread starts, so a call made straight after this one is already turned
        // away.
        running = true;
        new Thread(() -> {
            JSONArray rows = new JSONArray();
            try {
                List<String> lines = new ArrayList<>();
                lines.add(channelUrl);
                BiFunction<String, String, List<String>> resolver = SteadyRelay.resolver;
                if (resolver != null) {
                    try {
                        // The main line stays first. Nulls and addresses already in the list are
                        // dropped, so each address is measured once.
                        for (String b : resolver.apply(channelUrl, channelId))
                            if (b != null && !lines.contains(b)) lines.add(b);
                    } catch (Throwable t) { /* resolver failed, the main line still tests */ }
                }
                String mainHost = host(channelUrl);
                // Measure each address in turn, reporting progress before each one.
                for (int i = 0; i < lines.size(); i++) {
                    // Suppliers are compared by URL authority, host and port, so the same host on
                    // another port counts as another supplier.
                    String label = i == 0 ? "Main line"
                        : ("Backup " + i + (host(lines.get(i)).equalsIgnoreCase(mainHost)
                            ? " (same supplier)" : " (other supplier)"));
                    // Each progress message carries the rows finished so far, so the report can
                    // show partial results.
                    report.send(new JSONObject().put("busy", true)
                        .put("at", i + 1).put("of", lines.size())
                        .put("label", label).put("rows", rows).toString());
                    rows.put(measure(lines.get(i), label));
                }
                report.send(new JSONObject().put("busy", false)
                    .put("channel", channelId == null ? "" : channelId)
                    .put("rows", rows).toString());
            } catch (Throwable t) {
                // On failure the rows measured before the error are still sent.
                try {
                    report.send(new JSONObject().put("busy", false)
                        .put("error", t.getClass().getSimpleName()).put("rows", rows).toString());
                } catch (Exception ig) { /* nothing more to report */ }
            } finally { running = false; }
        }, "line-test").start();
    }

    private static String host(String url) {
        try { return new java.net.URL(url).getAuthority(); } catch (Exception e) { return ""; }
    }

    private static JSONObject measure(String url, String label) throws Exception {
        JSONObject row = new JSONObject().put("label", label);
        java.net.HttpURLConnection c = null;
        long t0 = System.currentTimeMillis();
        try {
            c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(6000);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", LocalPlaylists.providerUA());
            int code = c.getResponseCode();
            // Redirects are left to HttpURLConnection here, so a redirect it does not follow
            // arrives as a 3xx and is reported as refused.
            if (code != 200) return row.put("ok", false).put("why", "refused (" + code + ")");
            long firstByte = -1, lastT = 0, longestGap = 0, windowStart = 0;
            int gaps = 0;
            long total = 0;
            java.io.InputStream in = c.getInputStream();
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                long now = System.currentTimeMillis();
                // The start time counts from before the connection opened, so connect time and
                // redirects are included. The first read opens the window; its bytes came in
                // before it, so only the bytes read after it count towards the speed.
                boolean opens = firstByte < 0;
                if (opens) { firstByte = now - t0; lastT = now; windowStart = lastT; }
                long gap = now - lastT;
                if (gap > longestGap) longestGap = gap;
                if (gap > 1500) gaps++;
                if (!opens) total += n;
                lastT = now;
                // The ten seconds count from the first byte, not from the connection.
                if (now - windowStart >= 10_000) break; // sample at most ten seconds of data
            }
            // At least 1 ms, so the division below never divides by zero. For example, 10,000,000
            // bytes over 10,000 ms is 8000 bits per ms, which gives 8.0 Mbps, rounded to one
            // decimal.
            long span = Math.max(1, lastT - windowStart);
            return row.put("ok", firstByte >= 0).put("start_ms", firstByte)
                .put("mbps", Math.round(total * 8.0 / span / 1000.0 * 10.0) / 10.0)
                .put("gaps", gaps).put("longest_gap_ms", longestGap)
                .put("why", firstByte < 0 ? "no data" : "");
        } catch (java.net.SocketTimeoutException e) {
            return row.put("ok", false).put("why", "too slow (timed out)");
        } catch (Exception e) {
            return row.put("ok", false).put("why", "could not connect");
        } finally {
            if (c != null) try { c.disconnect(); } catch (Throwable ig) { /* closing */ }
        }
    }
}
