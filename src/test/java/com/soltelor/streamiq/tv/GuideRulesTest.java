/*
 * Tests LocalGuide, LocalProbe and LineTest directly, without the screens, against XMLTV and
 * playlists served from a local HttpServer and the provider at Remote.PROVIDER. The guide test
 * places programmes relative to the current time, loads two guides for five channels that match in
 * different ways, and checks the status counts, now and next, schedules and the grouped sports
 * list. The probe test measures a TS stream, an HLS master playlist and a refused stream, then
 * shows that raising LocalProbe.gen stops a probe that is running. The line test checks that a
 * reply read in one go yields no speed.
 */
package com.soltelor.streamiq.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The guide's matching and sports rules on XMLTV served here, the quality test on the provider stand-in and the line test. */
@RunWith(RobolectricTestRunner.class)
public class GuideRulesTest {
    private static final String LIVE = Remote.PROVIDER + "/live/north/north-pass/";
    private static final long MIN = 60_000;
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which serve() reads back to build each address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @After
    public void stop() { server.stop(0); }

    private String serve(String path, byte[] body) {
        // Each path answers every request with status 200, the exact body length and the given
        // bytes; a path can be registered only once on a server.
        server.createContext(path, x -> {
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static String programme(String channel, long start, long stop, String title) {
        // Times are written in UTC with a numeric offset, so the guide reads the same instants
        // whatever the device's zone is.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "<programme start=\"" + f.format(new Date(start)) + "\" stop=\"" + f.format(new Date(stop))
                + "\" channel=\"" + channel + "\"><title>" + title + "</title></programme>\n";
    }

    private static String title(JSONObject nowNext, String which) throws Exception {
        return nowNext.getJSONObject(which).getString("title");
    }

    @Test
    public void guideChannelsMatchByIdNormalisedIdOrNameAndSportsAreGroupedOnce() throws Exception {
        // half is the half-hour mark 30 to 60 minutes ahead: now rounded down to a half hour, plus
        // one hour, so 10:10 gives 11:00 and 10:40 gives 11:30; the match therefore starts in the
        // future but well within 24 hours.
        long now = System.currentTimeMillis(), half = (now / 1_800_000 + 2) * 1_800_000;
        String plain = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n"
                + "<channel id=\"newsone.uk\"><display-name>News One</display-name></channel>\n"
                + "<channel id=\"Sport.Arena.de\"><display-name>SA</display-name></channel>\n"
                + "<channel id=\"kp-1\"><display-name>Kids Planet HD</display-name></channel>\n"
                + "<channel id=\"ff.alt\"><display-name>Film Four</display-name></channel>\n"
                + programme("newsone.uk", now - 10 * MIN, now + 20 * MIN, "Morning News")
                + programme("newsone.uk", now + 20 * MIN, now + 50 * MIN, "Weather")
                + programme("newsone.uk", half + 5 * MIN, half + 95 * MIN, "Premier League: Reds v Blues")
                + programme("Sport.Arena.de", half + 10 * MIN, half + 100 * MIN, "Premier League: Reds v Blues")
                + programme("Sport.Arena.de", half + 120 * MIN, half + 180 * MIN, "Premier League Highlights")
                + programme("Sport.Arena.de", half + 200 * MIN, half + 215 * MIN, "Boxing: Title Fight")
                + programme("Sport.Arena.de", now + 25 * 60 * MIN, now + 27 * 60 * MIN, "Tennis: Final")
                + programme("kp-1", now - 5 * MIN, now + 25 * MIN, "Cartoon Hour")
                + "</tv>\n";
        // Gzipped, with no channel list: programmes match by their exact guide id only.
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(gz)) {
            z.write(("<tv>\n" + programme("film.four", now - 30 * MIN, now + 60 * MIN, "Night Film")
                    + programme("newsone.uk", now - 10 * MIN, now + 20 * MIN, "Other News") + "</tv>\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        Map<String, String[]> channels = new LinkedHashMap<>();
        channels.put("k1", new String[]{"newsone.uk", "UK: News One HD"});    // exact guide id
        channels.put("k2", new String[]{"sportarena.uk", "Arena Sport"});     // normalised id
        channels.put("k3", new String[]{"", "Kids Planet"});                  // display name
        channels.put("k4", new String[]{"ghost.uk", "Ghost TV"});             // nothing
        channels.put("k5", new String[]{"film.four", "Film Four"});           // exact id, gzipped guide

        // A TV with 2 GB keeps 48 hours of guide (Robolectric reports no memory at all).
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 2L << 30 is 2,147,483,648 bytes, that is 2 GiB.
        memory.totalMem = 2L << 30;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        LocalGuide guide = new LocalGuide(RuntimeEnvironment.getApplication());
        guide.set("both_own", "");
        guide.load(channels, Arrays.asList(serve("/guide.xml", plain.getBytes(StandardCharsets.UTF_8)),
                serve("/guide.xml.gz", gz.toByteArray())));

        JSONObject status = new JSONObject(guide.status());
        assertEquals("ready", status.getString("status"));
        assertEquals(4, status.getInt("channels"));
        assertEquals(4, status.getInt("have"));
        assertEquals(2, status.getInt("by_name"));
        assertEquals(2, status.getInt("sources"));
        // Only the channel whose id and name match nothing is reported missing.
        assertEquals("[\"Ghost TV\"]", status.getJSONArray("missing").toString());
        assertEquals("Morning News", title(guide.nowNext("k1"), "now"));
        assertEquals("Weather", title(guide.nowNext("k1"), "next"));
        // Both guides list newsone.uk, and the second guide's title for it is not added to k1.
        assertFalse(guide.titles("k1").contains("other news"));   // a channel keeps its first guide's rows
        assertEquals("Cartoon Hour", title(guide.nowNext("k3"), "now"));
        assertEquals("Night Film", title(guide.nowNext("k5"), "now"));
        // The tennis final is more than 24 hours away but inside the 48-hour schedule kept with 2
        // GB, so it shows here while the sports list below leaves it out.
        assertTrue(guide.schedule("k2", 48).contains("Tennis: Final"));

        // One live match on two channels; highlights, 15 minutes and beyond 24 hours are left out.
        JSONArray sports = new JSONArray(guide.sportEvents(channels));
        assertEquals(1, sports.length());
        JSONObject match = sports.getJSONObject(0);
        assertEquals("Premier League: Reds v Blues", match.getString("title"));
        assertEquals(2, match.getInt("channels"));
        JSONArray keys = match.getJSONArray("listed_keys");
        // The keys are compared as sets because the two channels may come in either order.
        assertEquals(new HashSet<>(Arrays.asList("=newsone", "=arenasport")),
                new HashSet<>(Arrays.asList(keys.getString(0), keys.getString(1))));
    }

    @Test
    public void theQualityTestTimesWhatArrivesAndANewerOneStopsIt() throws Exception {
        // The probe returns its result as JSON text, and each check prints that text when it
        // fails.
        JSONObject ts = new JSONObject(LocalProbe.probe(LIVE + "101.ts"));
        int score = ts.getInt("score");
        assertTrue(ts.toString(), score >= 1 && score <= 100);
        assertTrue(ts.toString(), ts.getLong("kbps") > 300 && ts.getLong("kbps") < 520);
        assertTrue(ts.toString(), ts.getLong("first_ms") < 2000);
        assertEquals(0, ts.getInt("stalls"));
        assertTrue(ts.toString(), ts.getJSONArray("samples").length() >= 8);

        // The refused variant comes first but has the lower bandwidth.
        String master = serve("/master.m3u8", ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=100000\n" + LIVE + "106.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000\n" + LIVE + "101.m3u8\n").getBytes(StandardCharsets.UTF_8));
        // Two samples with no stalls show that the higher-bandwidth 101 variant was measured, not
        // the refused 106 listed before it.
        JSONObject hls = new JSONObject(LocalProbe.probe(master));
        assertEquals(hls.toString(), 2, hls.getJSONArray("samples").length());
        assertTrue(hls.toString(), hls.getLong("kbps") > 300 && hls.getLong("kbps") < 420);
        assertEquals(0, hls.getInt("stalls"));

        // A refused stream yields only an error object, with no score.
        assertEquals("{\"error\":\"Answered 403\"}", LocalProbe.probe(LIVE + "106.ts"));

        // A newer test stops the running one.
        String[] got = new String[1];
        Thread running = new Thread(() -> got[0] = LocalProbe.probe(LIVE + "101.ts"));
        running.start();
        // The second of waiting lets the probe get going before gen is raised; the join then waits
        // at most 10 s for the probe to notice and return.
        Thread.sleep(1000);
        LocalProbe.gen++;
        running.join(10_000);
        assertEquals("{\"stopped\":true}", got[0]);

        // It stays stopped when the newer one, carrying the new gen, starts.
        Thread older = new Thread(() -> got[0] = LocalProbe.probe(LIVE + "101.ts"));
        older.start();
        Thread.sleep(1000);
        // Passing the raised gen makes this probe the current one, so it runs on to a score while
        // the older probe, started under the old gen, stops.
        JSONObject newer = new JSONObject(LocalProbe.probe(LIVE + "101.ts", ++LocalProbe.gen));
        older.join(10_000);
        assertEquals("{\"stopped\":true}", got[0]);
        assertTrue(newer.toString(), newer.has("score"));
    }

    @Test
    public void theLineTestCountsOnlyTheBytesThatCameInItsWindow() throws Exception {
        // A short answer comes in one read, which opens the window: no speed is made of it.
        String[] last = new String[1];
        // The 2000-byte list arrives in one read, which only opens the timing window, so no bytes
        // fall inside the window.
        LineTest.run(serve("/list.m3u", new byte[2000]), "List", report -> last[0] = report);
        // LineTest works on its own thread and reports through the callback; this waits up to 200
        // × 50 ms = 10 s for it to finish.
        for (int i = 0; i < 200 && LineTest.running; i++) Thread.sleep(50);
        JSONObject main = new JSONObject(last[0]).getJSONArray("rows").getJSONObject(0);
        assertTrue(main.toString(), main.getBoolean("ok"));
        assertEquals(main.toString(), 0.0, main.getDouble("mbps"), 0);
    }
}
