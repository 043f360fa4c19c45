/*
 * Robolectric tests of the TV guide screens. They add an own XMLTV address and load it, show now,
 * next and a schedule for a channel, set a recording, and rename and remove the guide. They also
 * cover a guide address that fails and a sports event carried by two channels. The first test
 * starts the app a second time to check that the stored guide address is read back on a fresh
 * start.
 */
package com.soltelor.streamiq.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TV guide: own guides, now and next, a channel's schedule, sports. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    private static final String NORTH_GUIDE = Remote.PROVIDER + "/xmltv.php?username=north&password=north-pass";

    @Test
    public void anOwnGuideGivesAChannelItsNowNextAndScheduleAndIsKeptSealed() throws Exception {
        // Programmes change on the half hour; the next one has to be over a minute away when it
        // is recorded below, or it starts at once.
        long toHalfHour = 1_800_000 - System.currentTimeMillis() % 1_800_000;
        if (toHalfHour < 120_000) Thread.sleep(toHalfHour + 1_000);
        Remote.playlists(Remote.portal());
        Remote tv = Remote.start();
        tv.settled();
        tv.press("TV guide");
        tv.type("Guide name", "Mine");
        tv.type("Guide (XMLTV) address", NORTH_GUIDE);
        tv.press("Add");
        tv.see("Mine");
        tv.press("Load now");
        tv.see("ready · 3 channels", 60_000);
        tv.key(KeyEvent.KEYCODE_BACK);
        tv.press("Channels");
        tv.see("Portal News  ·  Portal\nNow: ");
        tv.press("Portal Kids");
        tv.see("Now: ");
        tv.see("Next: ");
        tv.press("Schedule");
        tv.see("Schedule · Portal Kids");
        tv.press("Record", 1);                   // the next programme: it waits for its time
        tv.notice("Recording set: ");
        // The job is still waiting rather than recording, because its programme starts later.
        assertEquals("scheduled", Recorder.jobs(tv.activity).getJSONObject(0).getString("status"));

        tv.key(KeyEvent.KEYCODE_BACK);
        tv.press("TV guide");
        tv.type("Guide name", "Renamed");
        tv.press("Edit");
        tv.see("Renamed");
        // Closing ends this app instance, so the next start works only from what was stored.
        tv.close();

        // A later start opens the sealed address again.
        Remote later = Remote.start();
        LocalGuide guide = Remote.field(later.activity, "guide");
        // The address comes back unchanged, so the stored value could be opened again.
        assertEquals(Collections.singletonList(NORTH_GUIDE), guide.ownUrls());
        later.press("TV guide");
        later.press("Remove");
        later.see("Load now");
        assertNull(later.text("Renamed"));
        // Remove empties the guide list both on screen and in LocalGuide.
        assertEquals(0, guide.guides().length());
    }

    @Test
    public void aGuideAddressThatAnswers404LeavesTheStatusFailed() throws Exception {
        Remote.playlists(Remote.portal());
        Remote tv = Remote.start();
        tv.settled();
        tv.press("TV guide");
        tv.type("Guide (XMLTV) address", Remote.PROVIDER + "/guides/none.xml");
        tv.press("Add");
        tv.press("Load now");
        tv.see("failed · 0 channels", 60_000);
        tv.see("A guide address answered HTTP 404");
    }

    @Test
    public void aSportsEventOnTwoChannelsIsListedOnceWithBoth() throws Exception {
        Remote.playlists(Remote.xtream("North", "north", "north-pass"));
        Remote tv = Remote.start();
        LocalGuide guide = Remote.field(tv.activity, "guide");
        // The start loads the provider's guide, as it is older than half a day.
        assertTrue(tv.until(() -> guide.status().contains("\"status\":\"ready\""), 60_000));
        tv.press("Sports");
        String first = tv.see("Premier League: Reds v Blues").getText().toString();
        assertTrue(first, first.endsWith("  Premier League: Reds v Blues  ·  2 channels"));
        // Listed once at its time, with both channels' keys.
        JSONArray events = new JSONArray(LocalGuide.sportsJson);
        JSONObject event = null;
        int same = 0;
        // Counts the events with this title that share the first one's start; exactly one means
        // both channels were merged into a single entry.
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            if (!e.getString("title").equals("Premier League: Reds v Blues")) continue;
            if (event == null) event = e;
            if (e.getString("start_utc").equals(event.getString("start_utc"))) same++;
        }
        assertEquals(1, same);
        String keys = event.getJSONArray("listed_keys").toString();
        assertEquals(2, event.getJSONArray("listed_keys").length());
        assertTrue(keys, keys.contains("\"=sportarena\"") && keys.contains("\"=sportextra\""));
        tv.press(first);
        tv.see("North  ·  Sports");
    }
}
