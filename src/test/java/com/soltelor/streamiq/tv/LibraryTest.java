/*
 * Exercises the app's non-screen helpers by direct calls under Robolectric: DeviceApi against a
 * running server that echoes each request back as JSON, TokenVault over the app's "device"
 * preferences, and MessageQueue's order, sounding and expiry. It also checks CatalogueLinks
 * address building and MaqBackup's id set. Each test builds its own objects and shares only the
 * application context, and the vault test needs KeyStoreStandIn.install() to run before any
 * TokenVault is made.
 */
package com.soltelor.streamiq.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library calls no screen makes, each by a direct call, run for real. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Robolectric's application context; the vault and backup tests keep their preferences in it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void deviceApiReachesTheServerAndReadsItsAnswers() throws Exception {
        // The server answers with what it received, so these asserts read back the method, path,
        // headers and body the client actually sent: the token becomes a Bearer authorization
        // header and the second string becomes x-poll-secret.
        JSONObject echo = DeviceApi.call("POST", "/tv/poll?n=1", "tok-1", "poll-9",
                new JSONObject().put("a", 1)).json();
        assertTrue(echo.getBoolean("echo"));
        assertEquals("POST", echo.getString("method"));
        assertEquals("/tv/poll?n=1", echo.getString("path"));
        JSONObject headers = echo.getJSONObject("headers");
        assertEquals("Bearer tok-1", headers.getString("authorization"));
        assertEquals("poll-9", headers.getString("x-poll-secret"));
        assertEquals("application/json", headers.getString("content-type"));
        assertEquals(1, new JSONObject(echo.getString("body")).getInt("a"));

        // raw sends bytes under the given content type; with both strings empty, neither auth
        // header is sent.
        JSONObject raw = DeviceApi.raw("PUT", "/tv/logo", "", "png".getBytes("UTF-8"), "image/png").json();
        assertEquals("image/png", raw.getJSONObject("headers").getString("content-type"));
        assertFalse(raw.getJSONObject("headers").has("authorization"));
        assertFalse(raw.getJSONObject("headers").has("x-poll-secret"));
        assertEquals("png", raw.getString("body"));

        // A 403 does not throw: the Reply still carries the status and a body that parses.
        DeviceApi.Reply refused = DeviceApi.call("GET", "/status/403", "", "", null);
        assertEquals(403, refused.status);
        assertEquals(403, refused.json().getInt("status"));

        // A path without a leading slash, or one starting with two slashes, is refused with an
        // IOException and no reply.
        for (String path : new String[]{"tv/poll", "//other.example/x"}) {
            try { DeviceApi.call("GET", path, "", "", null); fail(path); }
            catch (IOException e) { assertEquals("Invalid API path", e.getMessage()); }
        }
        // The read of /large stops with "Response too large" once the reply passes the client's
        // size limit.
        try { DeviceApi.call("GET", "/large", "", "", null); fail("over 2 MiB"); }
        catch (IOException e) { assertEquals("Response too large", e.getMessage()); }
    }

    @Test
    public void tokenVaultSavesLoadsAndClears() throws Exception {
        host.KeyStoreStandIn.install();
        TokenVault vault = new TokenVault(context);
        // Nothing saved yet loads as the empty string, not null.
        assertEquals("", vault.load());
        vault.save("device-token");
        // A second vault on the same context reads the token, so it is kept in preferences, not in
        // the instance.
        assertEquals("device-token", new TokenVault(context).load());
        // A damaged body does not open: it reads as nothing and is wiped.
        context.getSharedPreferences("device", 0).edit().putString("body", "AAAA").commit();
        assertEquals("", vault.load());
        assertFalse(context.getSharedPreferences("device", 0).contains("iv"));
        // Saving works again after the wipe, and clear leaves load returning the empty string.
        vault.save("again");
        vault.clear();
        assertEquals("", vault.load());
    }

    @Test
    public void messageQueueShowsUrgentFirstAndForgetsConfirmedAndExpired() {
        MessageQueue q = new MessageQueue();
        // Arguments are id, text, urgent flag, an ordering time and an expiry time; "old" with
        // expiry 40 is gone by 50.
        MessageQueue.Item info = new MessageQueue.Item(1, "info", false, 10, 100);
        MessageQueue.Item urgent = new MessageQueue.Item(2, "urgent", true, 20, 100);
        MessageQueue.Item old = new MessageQueue.Item(3, "old", false, 5, 40);
        q.replace(Arrays.asList(info, urgent, old), 30);
        // Urgent comes first, although "old" has the earliest ordering time.
        assertEquals(2, q.next(30).id);
        // soundOnce is true only the first time for an urgent item and never for info.
        assertTrue(q.soundOnce(urgent));
        assertFalse(q.soundOnce(urgent));
        assertFalse(q.soundOnce(info));
        // OK hides the item and puts its id in pending until the server confirms it.
        q.pressOk(2);
        assertEquals(Collections.singleton(2L), q.pending());
        assertEquals(3, q.next(30).id);                  // then the oldest info
        assertEquals(1, q.next(50).id);                  // "old" has expired by 50
        q.confirmed(2);
        q.replace(Arrays.asList(info, urgent), 60);      // still in the feed, but confirmed
        // A confirmed id stays hidden even when a later feed brings it back.
        assertEquals(1, q.next(60).id);
        q.pressOk(1);
        assertNull(q.next(60));
        q.replace(Arrays.asList(info, urgent), 100);     // both expired
        assertNull(q.next(100));
    }

    @Test
    public void catalogueLinks() {
        // tmdb returns null for a "person" type and for a zero id.
        assertEquals("https://www.themoviedb.org/movie/603", CatalogueLinks.tmdb("movie", 603));
        assertNull(CatalogueLinks.tmdb("person", 5));
        assertNull(CatalogueLinks.tmdb("tv", 0));
        // trakt maps "tv" to shows and "movie" to movies, and gives null when the flag is false.
        assertEquals("https://trakt.tv/shows/1399", CatalogueLinks.trakt("tv", 1399, true));
        assertEquals("https://trakt.tv/movies/603", CatalogueLinks.trakt("movie", 603, true));
        assertNull(CatalogueLinks.trakt("movie", 603, false));
    }

    @Test
    public void maqBackupKeepsTheChosenIds() {
        // Setting false removes an id; ids then iterates a before c.
        MaqBackup.set(context, "b", true);
        MaqBackup.set(context, "a", true);
        MaqBackup.set(context, "c", true);
        MaqBackup.set(context, "b", false);
        assertEquals(Arrays.asList("a", "c"), new java.util.ArrayList<>(MaqBackup.ids(context)));
    }
}
