/*
 * Checks four rules of the app through their static entry points, each test running under
 * Robolectric with the application as context. MaqLog.clean must blank addresses and login values
 * in a log line while leaving exception and stack-frame text alone. SubSearch.clean must cut a
 * player title down to a name and a year. SubSearch.download must pick one subtitle out of a zip,
 * keep only the newest file and refuse other hosts. Recorder must merge, cap, cancel, delete and
 * fail recording jobs, as read back through Recorder.jobs.
 */
package com.soltelor.streamiq.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The log's cleaning, subtitle titles and downloads, and the recorder's job rules. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Serves as context for the downloads and for the recorder's job list, which job() reads back.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theLogBlanksAddressesAndLoginsButKeepsClassNames() {
        // A whole URL with scheme, host, port and path becomes one [address], not just its host.
        assertEquals("GET [address] failed", MaqLog.clean("GET https://provider.example:8080/live/u/p/1.ts failed"));
        assertEquals("connect to [address] timed out", MaqLog.clean("connect to 10.0.0.5:8080 timed out"));
        // A bare host name with a port and path counts as an address too, not only dotted names
        // and IPs.
        assertEquals("read [address] ended", MaqLog.clean("read tvbox:8000/stream/1 ended"));
        // The colon after the host goes with it: "provider.example: No address" becomes "[address]
        // No address", keeping only the space.
        assertEquals("Unable to resolve host [address] No address", MaqLog.clean("Unable to resolve host provider.example: No address"));
        // A path on its own, starting with '/', is an address; its query "?username=bob" goes with
        // it, and so does the second path holding a user and password.
        assertEquals("GET [address] and [address]", MaqLog.clean("GET /player_api.php?username=bob and /live/bob/pw/101.ts"));
        // The forms "key=value", "key: value" and "key = value" all come out as "key=[hidden]":
        // "pass: hunter2" gives "pass=[hidden]" and "token = abc" gives "token=[hidden]".
        assertEquals("login user=[hidden] pass=[hidden] token=[hidden] key=[hidden]",
                MaqLog.clean("login user=bob pass: hunter2 token = abc key=k1"));
        // Dotted class names and "Handler.java:12" have the shape name.ext:number, like host:port,
        // yet must come through unchanged.
        String trace = "java.lang.IllegalStateException: bad at android.os.Handler.dispatch(Handler.java:12)";
        assertEquals(trace, MaqLog.clean(trace));
        // The app's own package and file:line frames are kept as well.
        String own = "at com.soltelor.streamiq.tv.SteadyRelay.start(SteadyRelay.java:120)";
        assertEquals(own, MaqLog.clean(own));
        // Each \r and each \n becomes one space, so "two\r\nthree" gives "two  three" with two
        // spaces.
        assertEquals("one two  three", MaqLog.clean("one\ntwo\r\nthree"));
        // The limit is 400 characters: 401 x's keep the first 400 and gain an ellipsis, giving 401
        // characters in all.
        assertEquals("x".repeat(400) + "\u2026", MaqLog.clean("x".repeat(401)));
    }

    @Test
    public void aPlayerTitleIsCutToTheFilmNameAndYear() {
        // The quality tag before " | " is dropped, and the year leaves the name to become the
        // second element.
        assertArrayEquals(new String[]{"The Expendables", "2026"}, SubSearch.clean("4K | The Expendables (2026)"));
        // The language prefix, the bracket tag and "MULTI" all go, and the first year, 2021, wins
        // over the later 2022.
        assertArrayEquals(new String[]{"The Long Voyage", "2021"}, SubSearch.clean("NL - [HD]The Long Voyage MULTI (2021) (2022)"));
        // Everything from " · " on is dropped; with no year the second element is an empty string,
        // not null.
        assertArrayEquals(new String[]{"Harbour Lights", ""}, SubSearch.clean("Harbour Lights · Episode 2 (season 2)"));
        assertArrayEquals(new String[]{"Hard Subway", ""}, SubSearch.clean("Hard Subway"));
        // A colon inside the name is kept, unlike the " | " and " - " separators.
        assertArrayEquals(new String[]{"Outpost: Seven Nights", "2004"}, SubSearch.clean("Outpost: Seven Nights (2004)"));
    }

    /**
     * Every download uses the podnapisi address with a numeric id; what each id's zip holds is
     * noted at its call.
     */
    private File download(int id) throws Exception {
        return SubSearch.download(context, "https://www.podnapisi.net/subtitles/" + id + "/download");
    }

    @Test
    public void aDownloadedZipGivesItsSrtFirstElseTheFirstOtherSubtitle() throws Exception {
        File srt = download(1005);                            // .nfo, .vtt, then .srt
        assertTrue(srt.getName().endsWith(".srt"));
        // The saved .srt keeps its CRLF line ends.
        assertTrue(Files.readString(srt.toPath()).startsWith("1\r\n00:00:01,000 --> 00:00:03,500\r\nThe lake"));
        // With no .srt, the first other subtitle in zip order wins: here .ass comes before .vtt.
        File ass = download(1006);                            // .nfo, .ass, then .vtt
        assertTrue(ass.getName().endsWith(".ass"));
        assertTrue(Files.readString(ass.toPath()).startsWith("[Script Info]"));
        assertEquals(1, ass.getParentFile().list().length);  // only the newest is kept
        // Not UTF-8: read as windows-1252, saved as UTF-8.
        String french = new String(Files.readAllBytes(download(1008).toPath()), StandardCharsets.UTF_8);
        assertTrue(french, french.contains("Le lac était calme ce matin-là."));
        // A zip holding no subtitle must fail with an IOException carrying this exact message,
        // rather than saving the .nfo.
        try { download(1007); fail("a zip with only an .nfo"); }
        catch (IOException e) { assertEquals("No subtitle file in the download", e.getMessage()); }
        // The host is checked as a whole name: dl.subdl.com.evil.example begins like a subtitle
        // host but must be refused with "Unexpected address".
        try { SubSearch.download(context, "https://dl.subdl.com.evil.example/subtitle/1001.zip"); fail("another host"); }
        catch (IOException e) { assertEquals("Unexpected address", e.getMessage()); }
    }

    /**
     * Linear search of Recorder.jobs by string id; gives null when the id is absent, as after
     * delete.
     */
    private JSONObject job(String id) throws Exception {
        JSONArray jobs = Recorder.jobs(context);
        for (int i = 0; i < jobs.length(); i++) if (jobs.getJSONObject(i).getString("id").equals(id)) return jobs.getJSONObject(i);
        return null;
    }

    @Test
    public void oneJobPerProgrammeOfAtMostEightHoursAndAScheduledOneIsCancelledOrDeleted() throws Exception {
        // Registers the in-memory AndroidKeyStore provider; a later call returns at once because
        // the provider is already there.
        host.KeyStoreStandIn.install();
        // start is one hour ahead; hours8 is 28,800,000 ms, the cap on a job's length.
        long now = System.currentTimeMillis(), start = now + 3_600_000, hours8 = 8 * 3_600_000L;
        // A programme that ended an hour ago gets no job, and add returns the empty string.
        assertEquals("", Recorder.add(context, "news", "Old News", "News One", now - 7_200_000, now - 3_600_000));
        String a = Recorder.add(context, "news", "Evening News", "News One", start, start + 10 * 3_600_000L);
        // Same channel and title, starting 59 s later: add returns the existing id a instead of
        // making a second job.
        assertEquals(a, Recorder.add(context, "news", "Evening News", "News One", start + 59_000, start + 3_600_000));
        assertEquals("scheduled", job(a).getString("status"));
        // Ten hours were asked for, so end is cut to start + 28,800,000 instead of start +
        // 36,000,000.
        assertEquals(start + hours8, job(a).getLong("end"));   // eight hours from its start
        Thread.sleep(2);                                        // ids are the creation millisecond
        // A different title on the same channel, overlapping a, still gets a job of its own.
        String b = Recorder.add(context, "news", "Late News", "News One", start + 60_000, start + 3_600_000);
        assertNotEquals(a, b);
        // Stopping a job that has not begun marks it cancelled but keeps it listed; delete then
        // removes it, and b is left scheduled.
        Recorder.stop(context, a);
        assertEquals("cancelled", job(a).getString("status"));
        Recorder.delete(context, a);
        assertNull(job(a));
        assertEquals("scheduled", job(b).getString("status"));

        // Begun ten minutes ago: eight hours from now. The channel is gone, so the job fails,
        // and a failed job does not block the same programme.
        long before = System.currentTimeMillis();
        String c = Recorder.add(context, "gone", "Gone", "Gone TV", before - 600_000, before + 10 * 3_600_000L);
        long end = job(c).getLong("end");
        // The bounds allow for the clock moving during the add: end must lie between before +
        // 28,800,000 and the current time + 28,800,000.
        assertTrue(end >= before + hours8 && end <= System.currentTimeMillis() + hours8);
        // Polls every 100 ms, for at most 100 tries (about 10 s), until the job is marked failed.
        for (int i = 0; i < 100 && !"failed".equals(job(c).getString("status")); i++) Thread.sleep(100);
        assertEquals("failed", job(c).getString("status"));
        // Once c has failed, adding the same programme again gives a new id rather than c.
        assertNotEquals(c, Recorder.add(context, "gone", "Gone", "Gone TV", before - 600_000, before + 3_600_000));
    }
}
